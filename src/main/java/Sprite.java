import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture: an image, or a region of one, drawn at an offset (x, y) from where it is placed.
 */
public class Sprite {
    public Image image;
    public int regionX;
    public int regionY;
    public int width;
    public int height;
    public int x;
    public int y;
    public int transform;

    public Sprite(Image image, int regionX, int regionY, int width, int height) {
        this.image = image;
        this.regionX = regionX;
        this.regionY = regionY;
        this.width = width;
        this.height = height;
    }

    /**
     * A copy; t 1 mirrors it horizontally.
     */
    public Sprite(Sprite source, int t) {
        this(source.image, source.regionX, source.regionY, source.width, source.height);
        x = source.x;
        y = source.y;
        transform = source.transform;
        if (t == 1) {
            // XOR, so mirroring a mirrored copy shows it unmirrored.
            transform ^= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
    }

    /**
     * The image /name.png, whose width holds frames equal frames side by side; this is the first.
     */
    public Sprite(String name, int frames) throws Exception {
        this(Image.createImage("/" + name + ".png"), 0, 0, 0, 0);
        // A 64-pixel-wide image with 4 frames gives 16-pixel frames; the region stays at 0, 0, the
        // first frame.
        width = image.getWidth() / frames;
        height = image.getHeight();
    }

    /**
     * The whole image /name.png.
     */
    public Sprite(String name, boolean whole) throws Exception {
        // whole is not read; this is one frame of the whole width.
        this(name, 1);
    }

    public final void draw(Graphics g, int x, int y) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Odd widths round the shift down: width 15 moves left by 7.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // The offset is added after the anchor is applied, and the region is always drawn from its
        // top left.
        g.drawRegion(image, regionX, regionY, width, height, transform, x + this.x, y + this.y, Graphics.TOP | Graphics.LEFT);
    }

    public final void move(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Places the picture in a w by h box by the anchor's sides.
     */
    public final void applyAnchor(int anchor, int w, int h) {
        // In a 20-wide box a 12-wide picture gets x 4 centred, 8 at the right, 0 otherwise.
        x = (anchor & Graphics.HCENTER) != 0 ? (w - width) >> 1 : (anchor & Graphics.RIGHT) != 0 ? w - width : 0;
        y = (anchor & Graphics.VCENTER) != 0 ? (h - height) >> 1 : (anchor & Graphics.BOTTOM) != 0 ? h - height : 0;
    }
}
