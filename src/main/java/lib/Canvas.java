package lib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A hosted program's canvas. The program draws in PAINT and takes keys in leyPressed and
 * leyReleased; this class keeps two keys for the launcher. The menu key held for waittime ms
 * pauses the program back to the launcher's menu, and the screenshot key held for jietime ms saves
 * the screen as a PNG under savepath. Shorter presses of either reach the program as a press and a
 * release. The launcher's background image is drawn over every program's screen.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
	public static int menukey = 42;
	public static long waittime = 500;
	public static int jiekey = -10;
	public static long jietime = 200;
	public static int savelevel = 1;
	public static String savepath = "file:///E:/DRAVINEX/";
	public static Image buff;
	public static Image image;

	public boolean capturing;
	private long menuPressTime;
	private long capturePressTime;
	private PngSaveThread saveThread;

	protected abstract void PAINT(Graphics g);

	protected void leyPressed(int keyCode) {
	}

	protected void leyReleased(int keyCode) {
	}

	/**
	 * Final, so every program draws through PAINT and the launcher's image is always drawn over
	 * it.
	 */
	protected final void paint(Graphics g) {
		PAINT(g);
		if (image != null) {
			// Undoes the translation and clip the program left, so the image covers the whole
			// screen from 0, 0.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (keyCode == menukey) {
			menuPressTime = System.currentTimeMillis();
		} else if (keyCode == jiekey) {
			// A second press while capturing is ignored.
			if (capturing) {
				return;
			}
			capturing = true;
			capturePressTime = System.currentTimeMillis();
			// The shot goes through paint, so it includes the launcher's image.
			Image shot = Image.createImage(getWidth(), getHeight());
			paint(shot.getGraphics());
			saveThread = new PngSaveThread(shot, this, keyCode);
			saveThread.start();
		} else {
			leyPressed(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode == menukey) {
			// Measured at release: a long hold pauses only once the key is let go.
			if (System.currentTimeMillis() - menuPressTime >= waittime) {
				Display.mc.pause();
			} else {
				// A short press reaches the program only at release, as a press then a release.
				leyPressed(keyCode);
				leyReleased(keyCode);
			}
		} else if (keyCode == jiekey) {
			// Released before jietime: the save thread is still asleep, and on the interrupt it
			// hands the key to the program instead.
			if (saveThread != null && System.currentTimeMillis() - capturePressTime < jietime) {
				saveThread.interrupt();
			}
			saveThread = null;
		} else {
			leyReleased(keyCode);
		}
	}
}
