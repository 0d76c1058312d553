import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game, started from the launcher's menu, driven by its keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static ResourceLoader canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        LauncherTest.menu = LauncherTest.mainMenu();
        canvas = LauncherTest.runGame();
    }

    @Before
    public void newGame() throws Exception {
        // Each test plays on a map set up afresh, between two ticks of the game's loop.
        canvas.stop();
        Thread.sleep(120);
        canvas.show(new GameScreen());
        canvas.start();
        ticks(2);
    }

    static GameScreen game() {
        return (GameScreen) MenuPanel.screen;
    }

    static void ticks(int count) throws Exception {
        final int end = ResourceLoader.frameTick() + count;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ResourceLoader.frameTick() >= end;
            }
        });
    }

    /**
     * Presses and releases keys, one tick apart.
     */
    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Emulator.key(canvas, true, keys[i]);
            Emulator.key(canvas, false, keys[i]);
            ticks(2);
        }
    }

    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int BACK = -7;
    static final int MENU = -6;

    static Unit unit(int x, int y) {
        return game().unitAt(x, y);
    }

    @Test
    public void a_theGameStartsFromTheLauncherWithAllThreeSides() throws Exception {
        assertSame(game(), canvas.current);
        assertTrue(game().getUnits(-1, -1, (byte) 0).length > 0);
        assertTrue(game().getUnits(-1, -1, (byte) 1).length > 0);
        assertTrue(game().getUnits(-1, -1, (byte) 2).length > 0);
        Unit unit = unit(2, 7);
        assertEquals("An", unit.displayName);
        assertEquals(unit.maxHp, unit.hp);
        assertEquals(3, unit.currentCard);
    }

    @Test
    public void b_stringsFillInKeyNamesAndWrap() throws Exception {
        String hint = TextScreen.lookupString(41, true);
        assertTrue(hint, hint.startsWith("2,8,4,6/ph\u00edm m\u0169i t\u00ean/c\u1ea7n \u0111i\u1ec1u khi\u1ec3n: "));
        assertTrue(hint, hint.indexOf("ph\u00edm 5: ch\u1ecdn. 0: menu. 7/9:") > 0);
        assertEquals("L\u01b0\u1ee3t 3", TextScreen.formatArgs(20, new String[] { "3", "4" }));
        Font font = TextRenderer.font;
        String[] lines = TextScreen.wrapText("aaa bbb ccc\nd", font.stringWidth("aaa bbb"), font);
        assertEquals(3, lines.length);
        assertEquals("aaa bbb", lines[0]);
        assertEquals("ccc", lines[1]);
        assertEquals("d", lines[2]);
    }

    @Test
    public void c_unitsStepTheirIdleAnimationEvery300Ms() throws Exception {
        Unit unit = unit(2, 7);
        int steps = 0;
        int frame = unit.phase;
        for (int i = 0; i < 14; i++) {
            ticks(1);
            if (unit.phase != frame) {
                steps++;
                frame = unit.phase;
            }
        }
        assertTrue(String.valueOf(steps), steps >= 2 && steps <= 3);
    }

    @Test
    public void d_theCursorMovesAndTheViewScrolls() throws Exception {
        press(RIGHT, RIGHT, UP);
        assertEquals(4, game().cursorX);
        assertEquals(6, game().cursorY);
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(11, game().cursorX);
        press(RIGHT);
        assertEquals(11, game().cursorX);
    }

    static MenuPanel panel() {
        return canvas.current instanceof MenuPanel ? (MenuPanel) canvas.current : null;
    }

    static void waitForPanel(final int kind) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return panel() != null && panel().kind == kind;
            }
        });
    }

    static void waitForMap() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.current == game() && game().mode == GameScreen.MAP && game().effectQueue.size() == 0;
            }
        });
    }

    /**
     * From the cursor's cell: select the unit there and walk it by the given steps.
     */
    static void walk(int... keys) throws Exception {
        press(FIRE);
        press(keys);
        press(FIRE);
        waitForPanel(11);
    }

    static boolean offers(MenuPanel menu, String line) {
        for (int i = 0; i < menu.lines.length; i++) {
            if (menu.lines[i].equals(line)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void e_aSelectedUnitWalksOnlyToAMarkedCell() throws Exception {
        Unit an = unit(2, 7);
        press(FIRE);
        assertSame(an, game().actorB);
        assertEquals(GameScreen.MOVE, game().mode);
        assertTrue(game().boardState[6][3] > 0);
        assertEquals(0, game().boardState[1][10]);
        game().moveCursor(10, 1);
        press(FIRE);
        assertEquals(GameScreen.MOVE, game().mode);
        game().moveCursor(3, 6);
        press(FIRE);
        waitForPanel(11);
        assertEquals(3, an.gridX);
        assertEquals(6, an.gridY);
        press(BACK);
        assertEquals(GameScreen.MOVE, game().mode);
        assertEquals(2, an.gridX);
        assertEquals(7, an.gridY);
        press(BACK);
        assertEquals(GameScreen.MAP, game().mode);
    }

    @Test
    public void f_theCommandMenuOffersAttackOnlyWithATargetInRange() throws Exception {
        walk(RIGHT);
        MenuPanel menu = panel();
        assertFalse(offers(menu, TextScreen.getString(0)));
        assertTrue(offers(menu, TextScreen.getString(1)));
        assertTrue(offers(menu, TextScreen.getString(2)));
        press(BACK, BACK);
        // Next to the enemy across the bridge.
        game().moveCursor(2, 7);
        walk(RIGHT, RIGHT, UP, UP, UP);
        assertTrue(offers(panel(), TextScreen.getString(0)));
        // Wait ends the unit's action for this turn.
        press(DOWN, DOWN, FIRE);
        waitForMap();
        game().moveCursor(4, 4);
        press(FIRE);
        assertEquals(GameScreen.MAP, game().mode);
        waitForPanel(16);
    }

    @Test
    public void g_menusReachOnMenuEventWithTheirEvents() throws Exception {
        press(MENU);
        waitForPanel(11);
        press(FIRE);
        waitForPanel(3);
        MenuPanel roster = panel();
        assertSame(roster.cells[0], roster.subMenu.focusItem);
        press(RIGHT);
        assertSame(roster.cells[1], roster.subMenu.focusItem);
        press(LEFT, LEFT);
        assertSame(roster.cells[roster.itemCount - 1], roster.subMenu.focusItem);
        press(FIRE);
        waitForPanel(16);
        MenuPanel status = panel();
        MenuPanel page = (MenuPanel) status.subItems.elementAt(0);
        assertSame(roster.cells[roster.itemCount - 1], ((MenuPanel) page.subItems.elementAt(0)).focusItem);
        press(DOWN, DOWN, DOWN);
        assertEquals(1, page.activeColumn);
        press(RIGHT);
        assertEquals(1, status.activeChild);
        press(BACK);
        assertSame(roster, panel());
        press(BACK);
        assertSame(game(), canvas.current);
    }
}
