package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device control API (no such jar is served): this machine has no
 * backlight, so it only keeps the level it is given.
 */
public class DeviceControl {
	public static int lights;

	/**
	 * Ignores num and changes no light, unlike the real call.
	 */
	public static void setLights(int num, int level) {
		lights = level;
	}
}
