import javax.microedition.lcdui.Graphics;

/**
 * A small effect inside a panel: one frame of a sprite group (mode 0), or a number that rises
 * and stops (mode 1).
 */
public class FloatingEffect extends Sprite2 {
    public int frame;
    public int mode;
    public int offsetY;
    private String text;
    private int speed;

    public FloatingEffect(Sprite2 source) {
        super(source);
    }

    /**
     * A rising text in the number font, speed pixels a tick (negative is up), for 8 ticks.
     */
    public static FloatingEffect createText(String text, int color, int speed, byte font) {
        // Text effects have no sprite parts; draw never reads them in mode 1.
        FloatingEffect effect = new FloatingEffect(new Sprite2((Sprite[]) null));
        effect.mode = 1;
        effect.text = text;
        effect.speed = speed;
        return effect;
    }

    public void update() {
        // Moves until offsetY reaches 8 either way. Speed -2 stops at -8 after 4 ticks, speed 3
        // stops at 9 after 3 ticks, and speed 0 never moves.
        if (mode == 1 && Math.abs(offsetY) < 8) {
            offsetY += speed;
        }
    }

    public void draw(Graphics g, int dx, int dy) {
        if (mode == 1) {
            TextRenderer.drawNumber(g, text, pixelX + dx, pixelY + dy, (byte) 0, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            // frame must index the source's parts.
            parts[frame].draw(g, pixelX + dx, pixelY + dy);
        }
    }
}
