import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A group of pictures (parts) shown one at a time: a unit on the map, a fighter, a background
 * strip or a short-lived effect. Animations are sequences of part indices; animIndex counts the
 * plays left (-1 endless), and when it runs out an effect dies (alive false) while a playMode 0
 * sprite holds its last frame.
 */
public class Sprite2 {
    public Sprite[] parts;
    public int width = 16;
    public int height = 16;
    public int pixelX;
    public int pixelY;
    public int swayX;
    public boolean swaying;
    public int ticks;
    /**
     * A count of plays left; -1 never reaches 0, so it loops forever.
     */
    public int animIndex = -1;
    public boolean stopped;
    public int playMode = 1;
    public boolean foreground;
    public boolean alive = true;
    /** The horizontal speed, in pixels per tick. */
    public int horizontalSpeed;
    public int phase;
    public int pose;
    public Sprite2 headPart;
    public Sprite2 extraPart;
    public byte[][] anims;
    public byte[] sequence;
    public int frameTime = 100;
    private int elapsed;
    private int ySpeed;
    private int yAcceleration;
    private byte render;

    /**
     * The image /image.png cut by the layout /layout.dat: a byte count of parts, each as shorts
     * x, y, w, h (its region) and ox, oy (its offset); then a byte count of animations, each a
     * byte length and that many part indices. The flag names the palette; one palette is
     * shipped.
     */
    public Sprite2(String image, String layout, byte flag) throws Exception {
        Image picture = Image.createImage("/" + image + ".png");
        // The absolute path finds the layout at the resource root.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/" + layout + ".dat"));
        // Counts are signed bytes, so a layout holds at most 127 parts and 127 animations.
        parts = new Sprite[in.readByte()];
        // Starts from 0, not 16, so the size is the furthest edge of any part: a part at offset 4
        // and width 12 makes width at least 16.
        width = height = 0;
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new Sprite(picture, in.readShort(), in.readShort(), in.readShort(), in.readShort());
            parts[i].move(in.readShort(), in.readShort());
            width = Math.max(width, parts[i].x + parts[i].width);
            height = Math.max(height, parts[i].y + parts[i].height);
        }
        anims = new byte[in.readByte()][];
        for (int i = 0; i < anims.length; i++) {
            in.readFully(anims[i] = new byte[in.readByte()]);
        }
        in.close();
        setAnim(0, false);
    }

    /**
     * The whole image /image.png as one part.
     */
    public Sprite2(String image) throws Exception {
        this(new Sprite[] { new Sprite(image, 1) });
    }

    public Sprite2(Sprite[] parts) {
        this.parts = parts;
        if (parts != null) {
            // A non-null array must hold at least one part; the first sets the size.
            width = parts[0].width;
            height = parts[0].height;
        }
        setAnim(0, false);
    }

    public Sprite2(Sprite2 source) {
        // Parts, animations and layers are shared with the source; position, speeds and timing
        // start fresh.
        parts = source.parts;
        anims = source.anims;
        width = source.width;
        height = source.height;
        frameTime = source.frameTime;
        headPart = source.headPart;
        extraPart = source.extraPart;
        render = source.render;
        setAnim(0, false);
    }

    /**
     * A new effect, not yet added anywhere: a copy of tpl, or with tpl null a shape drawn by style
     * render. It moves dx, dy pixels a tick (dy changing by ddy each tick), shows each frame for
     * time ms and dies after the given plays.
     */
    public static Sprite2 spawn(Sprite2 tpl, int dx, int dy, int ddy, int loops, int time, byte render) {
        // With no parts the size stays 16 by 16, which drawShape uses.
        Sprite2 effect = tpl != null ? new Sprite2(tpl) : new Sprite2((Sprite[]) null);
        effect.horizontalSpeed = dx;
        effect.ySpeed = dy;
        effect.yAcceleration = ddy;
        effect.animIndex = loops;
        effect.frameTime = time;
        effect.render = render;
        return effect;
    }

    /**
     * 0 idle, 1 wind-up, 2 attack, 3 recoil, 4 to 8 extras; a layout without that animation
     * plays its first. once plays it one time, otherwise it repeats.
     */
    public void setAnim(int anim, boolean once) {
        if (anims != null && anims.length > 0) {
            // A missing animation falls back to 0; anim must not be negative.
            sequence = anims[anim < anims.length ? anim : 0];
        } else {
            // Without animations all parts play in order; a shape with no parts still gets one
            // frame so phase and plays work.
            int count = parts == null ? 1 : parts.length;
            sequence = new byte[count];
            for (int i = 0; i < count; i++) {
                sequence[i] = (byte) i;
            }
        }
        phase = 0;
        elapsed = 0;
        animIndex = once ? 1 : -1;
    }

    public void setFrames(byte[] frames) {
        sequence = frames;
        // The play count and the frame clock are kept.
        phase = 0;
    }

    public void advanceFrame() {
        // With loops 2: the first end makes it 1 and restarts, the second makes it 0 and stays on
        // the last frame.
        if (++phase >= sequence.length) {
            if (animIndex > 0) {
                animIndex--;
            }
            if (animIndex == 0) {
                phase = sequence.length - 1;
                if (playMode != 0) {
                    alive = false;
                }
            } else {
                phase = 0;
            }
        }
    }

    /**
     * One tick of an effect: it moves unless stopped, its frame steps on its clock and a hit
     * recoil dies down.
     */
    public void update(int tickMs) {
        if (!stopped) {
            pixelX += horizontalSpeed;
            pixelY += ySpeed;
            // Speed changes after the move: dy -4 and ddy 1 move -4, then -3, then -2.
            ySpeed += yAcceleration;
        }
        if (pose > 0) {
            pose -= 2;
        }
        // A long tick can step several frames; a dead effect steps no more.
        for (elapsed += tickMs; elapsed >= frameTime && alive; elapsed -= frameTime) {
            advanceFrame();
            // Without this, a frameTime of 0 or below would never bring elapsed under it.
            if (frameTime <= 0) {
                break;
            }
        }
    }

    public void setPos(int x, int y) {
        pixelX = x;
        pixelY = y;
    }

    /**
     * x, y is the camera's offset. A recoiling sprite shakes sideways by its pose.
     */
    public void draw(Graphics g, int x, int y) {
        // The shake alternates sides as pose falls by 2: 6 goes right 6, 4 left 4, 2 right 2.
        x += pixelX + swayX + ((pose & 2) != 0 ? pose : -pose);
        y += pixelY;
        if (parts == null) {
            drawShape(g, x, y);
            return;
        }
        int frame = sequence[phase];
        parts[frame].draw(g, x, y);
        // The head and extra layers show the same frame index, and only when they have that many
        // parts.
        if (headPart != null && frame < headPart.parts.length) {
            headPart.parts[frame].draw(g, x, y);
        }
        if (extraPart != null && frame < extraPart.parts.length) {
            extraPart.parts[frame].draw(g, x, y);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        parts[frame].draw(g, x, y, anchor);
    }

    private void drawShape(Graphics g, int x, int y) {
        // Grows 2 pixels per finished frame plus up to 4 within one: phase 1, 50 of 100 ms gives
        // 4.
        int grow = phase * 2 + (frameTime > 0 ? elapsed * 4 / frameTime : 0);
        switch (render) {
        case 3:
            g.setColor(0xffffff);
            g.drawArc(x - grow, y - grow, width + 2 * grow, height + 2 * grow, 0, 360);
            break;
        case 6:
            g.setColor(0xffff00);
            // The tip points the way the effect moves.
            int tip = horizontalSpeed < 0 ? x - 6 : x + 6;
            g.fillTriangle(tip, y, x, y - 4, x, y + 4);
            break;
        case 7:
            g.setColor(0xdc0028);
            g.drawLine(x - width / 2, y - height / 2 + grow, x + width / 2, y + height / 2 - grow);
            break;
        default:
            g.setColor(0xc0e0ff);
            g.fillArc(x - 4, y - 4 - grow, 8, 8, 0, 360);
            break;
        }
    }
}
