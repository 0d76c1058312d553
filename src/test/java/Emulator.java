import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import DRAVINEX.DRAVINEX_2;

/**
 * Starts the suite's launcher once per test JVM in MicroEmulator's headless device, with record
 * stores in memory and file:///E:/ in a fresh folder, and drives it as the device would.
 */
public class Emulator {
    /**
     * The time in the name gives each test JVM its own folder.
     */
    public static final File ROOT = new File("target/emulator-" + System.nanoTime());
    public static final File E = new File(ROOT, ".microemulator/filesystem/E:");

    public static DRAVINEX_2 start() throws Exception {
        // mc is set once the launcher runs, so later calls reuse the running one.
        if (lib.Display.mc == null) {
            E.mkdirs();
            // Set before the emulator starts, so it keeps its filesystem under ROOT.
            System.setProperty("user.home", ROOT.getAbsolutePath());
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "DRAVINEX.DRAVINEX_2",
                    "--propertiesjad", "src/test/resources/test.jad" });
            // The launcher is ready once its List menu is shown.
            waitFor(new Condition() {
                public boolean holds() {
                    return lib.Display.d != null && lib.Display.d.getCurrent() instanceof List;
                }
            });
        }
        return launcher();
    }

    public static DRAVINEX_2 launcher() {
        return (DRAVINEX_2) lib.Display.mc;
    }

    public static Displayable current() throws Exception {
        settle();
        return lib.Display.d.getCurrent();
    }

    /**
     * Runs the launcher's command of that priority on the screen, as its soft keys would.
     */
    public static void command(int priority, Displayable screen) throws Exception {
        launcher().commandAction(new Command("", Command.SCREEN, priority), screen);
        settle();
    }

    /**
     * Waits until the display has handled what was asked of it before, such as a new screen.
     */
    public static void settle() throws Exception {
        // Serial calls run after display events asked for before them, so this flag means those
        // are done; an array, since the inner class needs a final variable.
        final boolean[] done = new boolean[1];
        lib.Display.d.callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    /**
     * A key pressed (or released) on a canvas, as the device reports it.
     */
    public static void key(javax.microedition.lcdui.Canvas canvas, boolean press, int keyCode) throws Exception {
        // These are protected and final in lib.Canvas, so reflection calls them, and keys pass
        // through the launcher's key handling as on a device.
        java.lang.reflect.Method method = lib.Canvas.class.getDeclaredMethod(press ? "keyPressed" : "keyReleased", int.class);
        method.setAccessible(true);
        method.invoke(canvas, new Integer(keyCode));
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition) throws Exception {
        waitFor(condition, 10000);
    }

    public static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Polls every 20 ms until the condition holds or time runs out.
            Thread.sleep(20);
        }
    }
}
