package lib;

/**
 * What a hosted program asks of the launcher that hosts it.
 */
public interface MidControl {

	void showError(Throwable e, Object thrower);

	/**
	 * Called when a program ends itself through notifyDestroyed.
	 */
	void destroy(MIDlet midlet);

	void pause();

	void resume();
}
