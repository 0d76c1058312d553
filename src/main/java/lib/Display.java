package lib;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * A hosted program's display. Each running program has one, kept in midlets, and all of them
 * show their screens on the launcher's one real Display.
 */
public class Display {
	public static MidControl mc;
	public static javax.microedition.lcdui.Display d;
	public static Hashtable midlets = new Hashtable();

	private Displayable current;

	public static Display getDisplay(MIDlet midlet) {
		// Keyed by the program object; the first call makes its display.
		Display display = (Display) midlets.get(midlet);
		if (display == null) {
			display = new Display();
			midlets.put(midlet, display);
		}
		return display;
	}

	public void setCurrent(Displayable screen) {
		current = screen;
		// Shows it on the real display at once, even if another program is in front.
		d.setCurrent(screen);
	}

	public Displayable getCurrent() {
		return current;
	}
}
