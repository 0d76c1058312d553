/*
 * Starts its own launcher, sets settings field 2 to 1, runs a program, then fires command 25 from
 * the memory screen. It waits until the launcher is destroyed and checks that no programs remain.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import DRAVINEX.DRAVINEX_2;

/**
 * The sleep timer, when it runs out, ends every program and the launcher.
 */
public class SleepTimerTest {
    @Test
    public void sleepTimerEndsEverything() throws Exception {
        final DRAVINEX_2 launcher = Emulator.start();
        LauncherTest.menu = LauncherTest.mainMenu();
        Form form = LauncherTest.open(3);
        LauncherTest.set(form, 2, "1");
        Emulator.command(9, form);
        LauncherTest.runGame();
        lib.Display.d.setCurrent(LauncherTest.menu);
        Emulator.command(4, Emulator.current());
        Emulator.command(25, Emulator.current());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return LauncherTest.destroyed(launcher);
            }
        });
        assertEquals(0, lib.Display.midlets.size());
    }
}
