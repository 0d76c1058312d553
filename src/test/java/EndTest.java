/*
 * Starts the launcher and the game, then runs the launcher's priority 2 screen command on its main
 * menu, and expects no hosted program display left in midlets and the launcher reported destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import DRAVINEX.DRAVINEX_2;

/**
 * Exit ends every running program and the launcher.
 */
public class EndTest {
    @Test
    public void exitEndsEveryProgramAndTheLauncher() throws Exception {
        DRAVINEX_2 launcher = Emulator.start();
        LauncherTest.menu = LauncherTest.mainMenu();
        LauncherTest.runGame();
        launcher.commandAction(new javax.microedition.lcdui.Command("", 1, 2), LauncherTest.menu);
        assertEquals(0, lib.Display.midlets.size());
        assertTrue(LauncherTest.destroyed(launcher));
    }
}
