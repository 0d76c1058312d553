package DRAVINEX;

import javax.microedition.lcdui.Image;

/**
 * One program of the suite, named by its start class in an app property. The class is loaded
 * only when the program runs.
 */
public class MidletInfo {
	public static int iconwidth = 20;
	public static int iconheight = 20;

	public String name;
	public Image icon;
	private String className;

	/**
	 * Starts with the class name as its shown name and a placeholder icon at the current icon
	 * size.
	 */
	public static MidletInfo getInstance(String className) {
		MidletInfo info = new MidletInfo();
		info.className = className;
		info.name = className;
		info.updateIcon();
		return info;
	}

	/**
	 * The class must be a lib.MIDlet with a public no-argument constructor. A missing class or one
	 * of another type throws.
	 */
	public lib.MIDlet newInstance() throws Exception {
		return (lib.MIDlet) Class.forName(className).newInstance();
	}

	/**
	 * The icon with the running mark, a green square in its lower right corner. Choice lists take
	 * immutable images only, so both are made from pixels.
	 */
	public static Image runimg(Image icon) {
		int[] rgb = new int[iconwidth * iconheight];
		if (icon != null) {
			// Only the overlap of icon and square is copied. The rest stays 0, which is fully
			// transparent in the alpha image made below.
			icon.getRGB(rgb, 0, iconwidth, 0, 0, Math.min(iconwidth, icon.getWidth()), Math.min(iconheight, icon.getHeight()));
		}
		// At 20 by 20 this fills rows and columns 10 to 19, a 10 by 10 square.
		for (int y = iconheight / 2; y < iconheight; y++) {
			for (int x = iconwidth / 2; x < iconwidth; x++) {
				rgb[y * iconwidth + x] = 0xff00c000;
			}
		}
		return Image.createRGBImage(rgb, iconwidth, iconheight, true);
	}

	/**
	 * A plain one-colour placeholder at the current icon size.
	 */
	public void updateIcon() {
		int[] rgb = new int[iconwidth * iconheight];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = 0xff3b5d97;
		}
		// Without alpha the placeholder is fully opaque.
		icon = Image.createRGBImage(rgb, iconwidth, iconheight, false);
	}

	/**
	 * Ends a stopped program as the device would: its destroyApp clears the statics it set up, so
	 * the next newInstance starts it fresh.
	 */
	public void destroy(lib.MIDlet midlet) {
		midlet.destroyApp(true);
	}
}
