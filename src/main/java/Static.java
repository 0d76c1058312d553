/**
 * The game's class registry. A class is loaded once, so its static block never runs again: the
 * launcher ends a program through its destroyApp, which empties the statics of every class loaded
 * so far (clears), and its next start sets them up again (cinitclone).
 */
public class Static {
    private static int loaded;

    public static void regClass(int id) {
        // Ids must be 0 to 31 to fit the mask.
        loaded |= 1 << id;
    }

    public static void clears() {
        // Only ids 2, 4 and 5 have statics to empty here.
        if ((loaded & 1 << 2) != 0) {
            MenuPanel.clears();
        }
        if ((loaded & 1 << 4) != 0) {
            TextScreen.clearStatics();
        }
        if ((loaded & 1 << 5) != 0) {
            Hero.clears();
        }
    }

    /**
     * Uses the same ids as clears.
     */
    public static void cinitclone() {
        if ((loaded & 1 << 2) != 0) {
            MenuPanel.cinitclone();
        }
        if ((loaded & 1 << 4) != 0) {
            TextScreen.initStatics();
        }
        if ((loaded & 1 << 5) != 0) {
            Hero.cinitclone();
        }
    }
}
