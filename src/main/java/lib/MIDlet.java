package lib;

/**
 * A program hosted by the launcher. It is not a javax MIDlet, since MIDP refuses MIDlets that the
 * device did not create; the launcher's own MIDlet (mid) answers for it.
 */
public abstract class MIDlet {
	public static javax.microedition.midlet.MIDlet mid;

	public void start() throws Exception {
		// The display exists before startApp, so showDisplay works even if startApp sets no
		// screen.
		Display.getDisplay(this);
		startApp();
	}

	public void showDisplay() {
		// Shows this program's last screen, which may be null.
		Display.d.setCurrent(Display.getDisplay(this).getCurrent());
	}

	public final void notifyDestroyed() {
		Display.mc.destroy(this);
	}

	public abstract void startApp() throws Exception;

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);
}
