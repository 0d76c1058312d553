import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text and the number font (font 0, drawn here with the system font in white).
 */
public class TextRenderer {
    public static Font font;
    public static int lineHeight;
    public static int textHeight;
    /** Text colours by side: the player, the player's allies, the enemy, others. */
    public static int[] colors = { 0x8cc8ff, 0x8cff8c, 0xff8c8c, 0xffffff };
    /** The canvas height; over 143 the panels use scale 2. */
    public static int screenHeight;

    public static void init(int canvasHeight) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textHeight = font.getHeight();
        // Lines are 2 pixels apart.
        lineHeight = textHeight + 2;
        screenHeight = canvasHeight;
    }

    public static int numberHeight(byte numberFont) {
        // numberFont is not read; numbers use the one system font.
        return textHeight;
    }

    public static int numberWidth(byte numberFont, String text) {
        return font.stringWidth(text);
    }

    /**
     * The width of count digits with their spacing.
     */
    public static int glyphWidth(byte numberFont, int count) {
        // Three digits with a 5-pixel '0' take 18 pixels.
        return count * (font.charWidth('0') + 1);
    }

    public static void drawNumber(Graphics g, String text, int x, int y, int numberFont, int anchor) {
        g.setColor(0xffffff);
        drawString(g, text, x, y, anchor);
    }

    /**
     * Like Graphics.drawString, with 0 meaning top left and VCENTER allowed.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP refuses VCENTER for text, so it becomes TOP with y raised half a text height.
            y -= textHeight >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            // MIDP wants one horizontal and one vertical anchor when any is given, so HCENTER
            // alone gets TOP added.
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }
}
