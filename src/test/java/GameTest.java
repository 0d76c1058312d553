/*
 * Drives the game on the emulated device through the canvas's own key handlers, checking map,
 * menu, battle, item and turn rules. Tests run in name order in one JVM and share the canvas that
 * startGame gets once from the launcher, while newGame swaps in a new GameScreen before each.
 * Every key goes through press, which waits two ticks of the game loop's frame counter, and
 * results that appear later on the game thread are awaited by polling for a panel kind or an idle
 * map. Several helpers set unit stats or cards directly, so that exchanges and choices come out
 * the same on every run.
 */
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
    /**
     * Set once in startGame and used by every test; show, stop and start on it change what the
     * loop runs.
     */
    static ResourceLoader canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        // Emulator.start boots the headless device only while lib.Display.mc is unset, so other
        // test classes in the same JVM reuse the same launcher.
        Emulator.start();
        LauncherTest.menu = LauncherTest.mainMenu();
        canvas = LauncherTest.runGame();
    }

    @Before
    public void newGame() throws Exception {
        // Each test plays on a map set up afresh, between two ticks of the game's loop.
        canvas.stop();
        // stop only clears the thread field, which the loop checks at the top of each round after
        // a sleep of 10 to 50 ms, so this pause lets the old loop leave before the screen is
        // replaced.
        Thread.sleep(120);
        // show sets a non-null screen as current directly, while game() reads MenuPanel.screen;
        // test a checks that the two end up as one object.
        canvas.show(new GameScreen());
        canvas.start();
        // Waiting for two counts guarantees that at least one whole tick, with its update and
        // draw, has run on the new screen.
        ticks(2);
    }

    /**
     * Read from MenuPanel's static field and not from canvas.current, so the map stays reachable
     * while a panel is the current screen.
     */
    static GameScreen game() {
        return (GameScreen) MenuPanel.screen;
    }

    /**
     * frame is bumped once per tick, after the update and before the draw, so this waits count
     * ticks of about 50 ms each and fails after waitFor's 10 s.
     */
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
            // Calls lib.Canvas's keyPressed and keyReleased by reflection; ResourceLoader
            // overrides only leyPressed, so the key's mask stays set until a tick takes it in its
            // snapshot and clears it.
            Emulator.key(canvas, true, keys[i]);
            Emulator.key(canvas, false, keys[i]);
            // A key that lands after a tick has taken its snapshot is only seen by the next tick,
            // and two counts cover that case.
            ticks(2);
        }
    }

    /**
     * The number keys give the same masks as the game actions: 2 up (1), 8 down (2), 4 left (4), 6
     * right (8), 5 fire (16).
     */
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;
    /**
     * -7 and -6 are neither menukey nor jiekey, so they reach the game as masks 2048 and 1024.
     */
    static final int BACK = -7;
    static final int MENU = -6;

    static Unit unit(int x, int y) {
        return game().unitAt(x, y);
    }

    @Test
    public void a_theGameStartsFromTheLauncherWithAllThreeSides() throws Exception {
        // getUnits is called with -1, -1 and each of the sides 0, 1 and 2, and every call must
        // return units.
        assertSame(game(), canvas.current);
        assertTrue(game().getUnits(-1, -1, (byte) 0).length > 0);
        assertTrue(game().getUnits(-1, -1, (byte) 1).length > 0);
        assertTrue(game().getUnits(-1, -1, (byte) 2).length > 0);
        // The unit at (2, 7) starts at full hp holding card 3.
        Unit unit = unit(2, 7);
        assertEquals("An", unit.displayName);
        assertEquals(unit.maxHp, unit.hp);
        assertEquals(3, unit.currentCard);
    }

    @Test
    public void b_stringsFillInKeyNamesAndWrap() throws Exception {
        // With true, string 41 must come back with the key names 2, 8, 4, 6, 5, 0, 7 and 9 filled
        // in, which are the keys maskOf handles.
        String hint = TextScreen.lookupString(41, true);
        assertTrue(hint, hint.startsWith("2,8,4,6/ph\u00edm m\u0169i t\u00ean/c\u1ea7n \u0111i\u1ec1u khi\u1ec3n: "));
        assertTrue(hint, hint.indexOf("ph\u00edm 5: ch\u1ecdn. 0: menu. 7/9:") > 0);
        // Only the first argument shows up in the result; the second one is not used by string 20.
        assertEquals("L\u01b0\u1ee3t 3", TextScreen.formatArgs(20, new String[] { "3", "4" }));
        Font font = TextRenderer.font;
        // The width fits "aaa bbb" exactly, so both words stay on line one, ccc wraps to line two,
        // and the \n starts line three with d.
        String[] lines = TextScreen.wrapText("aaa bbb ccc\nd", font.stringWidth("aaa bbb"), font);
        assertEquals(3, lines.length);
        assertEquals("aaa bbb", lines[0]);
        assertEquals("ccc", lines[1]);
        assertEquals("d", lines[2]);
        // A word wider than the width is cut by width: the eight b's give two lines, the second
        // being bbbb.
        lines = TextScreen.wrapText(" bbbbbbbb", font.stringWidth("bbbb"), font);
        assertEquals(2, lines.length);
        assertEquals("bbbb", lines[1]);
    }

    @Test
    public void c_unitsStepTheirIdleAnimationEvery300Ms() throws Exception {
        // The idle frame is polled every 10 ms until two changes of lastMoveTick are seen, each at
        // least 300 after the one before and each with a new phase.
        Unit unit = unit(2, 7);
        long step = unit.lastMoveTick;
        int frame = unit.phase;
        for (int steps = 0; steps < 2;) {
            Thread.sleep(10);
            if (unit.lastMoveTick != step) {
                assertTrue(unit.lastMoveTick - step >= 300);
                assertTrue(unit.phase != frame);
                step = unit.lastMoveTick;
                frame = unit.phase;
                steps++;
            }
        }
    }

    @Test
    public void d_theCursorMovesAndTheViewScrolls() throws Exception {
        // The cursor starts on (2, 7): two rights and an up give (4, 6).
        press(RIGHT, RIGHT, UP);
        assertEquals(4, game().cursorX);
        assertEquals(6, game().cursorY);
        // Eight more rights would reach column 12, but the cursor stops at 11, and one further
        // right leaves it there.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(11, game().cursorX);
        press(RIGHT);
        assertEquals(11, game().cursorX);
    }

    /**
     * Null whenever the current screen is not a panel, such as the map.
     */
    static MenuPanel panel() {
        return canvas.current instanceof MenuPanel ? (MenuPanel) canvas.current : null;
    }

    /**
     * Panels are told apart by kind, and the game thread opens them after the tick that took the
     * key, so this polls.
     */
    static void waitForPanel(final int kind) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return panel() != null && panel().kind == kind;
            }
        });
    }

    /**
     * The map counts as idle when it is current, in MAP mode, with an empty effectQueue; tests
     * wait on this until moves, battles and item effects are over.
     */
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
        // Fire selects the unit under the cursor, the keys move the cursor and fire moves the unit
        // there; with no keys the unit confirms its own cell, as item() relies on.
        press(FIRE);
        press(keys);
        press(FIRE);
        waitForPanel(11);
    }

    /**
     * Compares by equal text, so callers pass TextScreen.getString for the entry they mean.
     */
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
        // Selecting the unit at (2, 7) enters MOVE mode and marks boardState, indexed
        // [row][column].
        press(FIRE);
        assertSame(an, game().actor);
        assertEquals(GameScreen.MOVE, game().mode);
        // (3, 6) is marked as reachable and (10, 1) is not.
        assertTrue(game().boardState[6][3] > 0);
        assertEquals(0, game().boardState[1][10]);
        // Fire on an unmarked cell keeps the unit selected in MOVE mode.
        game().moveCursor(10, 1);
        press(FIRE);
        assertEquals(GameScreen.MOVE, game().mode);
        game().moveCursor(3, 6);
        press(FIRE);
        waitForPanel(11);
        assertEquals(3, an.gridX);
        assertEquals(6, an.gridY);
        // The first back undoes the walk, putting the unit back on (2, 7) in MOVE mode; the second
        // back returns to MAP.
        press(BACK);
        assertEquals(GameScreen.MOVE, game().mode);
        assertEquals(2, an.gridX);
        assertEquals(7, an.gridY);
        press(BACK);
        assertEquals(GameScreen.MAP, game().mode);
    }

    @Test
    public void f_theCommandMenuOffersAttackOnlyWithATargetInRange() throws Exception {
        // After one step right no target is in reach: entry 0 is absent while entries 1 and 2 are
        // offered.
        walk(RIGHT);
        MenuPanel menu = panel();
        assertFalse(offers(menu, TextScreen.getString(0)));
        assertTrue(offers(menu, TextScreen.getString(1)));
        assertTrue(offers(menu, TextScreen.getString(2)));
        // The two backs close the menu and undo the step, as in test e.
        press(BACK, BACK);
        // Next to the enemy across the bridge.
        game().moveCursor(2, 7);
        walk(RIGHT, RIGHT, UP, UP, UP);
        assertTrue(offers(panel(), TextScreen.getString(0)));
        // Wait ends the unit's action for this turn.
        press(DOWN, DOWN, FIRE);
        waitForMap();
        // Fire on the unit at (4, 4), which has ended its action, does not select it: the mode
        // stays MAP and panel 16 opens instead.
        game().moveCursor(4, 4);
        press(FIRE);
        assertEquals(GameScreen.MAP, game().mode);
        waitForPanel(16);
    }

    @Test
    public void g_menusReachOnMenuEventWithTheirEvents() throws Exception {
        // The menu key on the map opens panel 11, and fire on its first entry opens the roster,
        // kind 3.
        press(MENU);
        waitForPanel(11);
        press(FIRE);
        waitForPanel(3);
        MenuPanel roster = panel();
        // The roster's focus wraps: from cell 1, two lefts land on cell itemCount - 1, whose
        // status page then focuses the same cell.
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
        // Three downs bring the page's activeColumn to 1, and right then moves status.activeChild
        // to 1.
        press(DOWN, DOWN, DOWN);
        assertEquals(1, page.activeColumn);
        press(RIGHT);
        assertEquals(1, status.activeChild);
        // Back from the inventory page, once it is on screen, leaves the status too.
        final MenuPanel inventory = (MenuPanel) status.subItems.elementAt(1);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return inventory.state == 2;
            }
        });
        press(BACK);
        assertSame(roster, panel());
        press(BACK);
        assertSame(game(), canvas.current);
    }

    /**
     * An, next to the enemy fighter, always hits and strikes twice; the enemy always misses and
     * no blow is critical.
     */
    static Unit[] sureExchange() {
        Unit an = unit(2, 7);
        Unit foe = unit(4, 3);
        // Set straight on the units so that the exchange does not depend on the game's random
        // rolls.
        an.defense = 40;
        an.agility = 99;
        an.morale = 99;
        foe.defense = 0;
        foe.addCard((byte) 95, (byte) 5);
        // 60 hp leaves room for two blows; tests h and i expect 60 - 2 * damage, e.g. 40 for a
        // damage of 10.
        foe.maxHp = foe.hp = 60;
        return new Unit[] { an, foe };
    }

    /**
     * A card is a byte record with its id at index 0 and its uses at index 1; this reads the first
     * card.
     */
    static int uses(Unit unit) {
        return ((byte[]) unit.inventory.elementAt(0))[1];
    }

    static void attack() throws Exception {
        // From (2, 7), right, right and three ups lead to (4, 4) beside the enemy at (4, 3); fire
        // picks the menu's selected entry and fire again confirms at panel 12.
        walk(RIGHT, RIGHT, UP, UP, UP);
        press(FIRE);
        waitForPanel(12);
        press(FIRE);
    }

    @Test
    public void h_anExchangeFollowsUnitsRules() throws Exception {
        Unit[] units = sureExchange();
        Unit an = units[0];
        Unit foe = units[1];
        an.setPosition(4, 4);
        // damage is taken from attackScore before the exchange, to compare with what the queue
        // records.
        int damage = Unit.attackScore(an, an.currentCard, foe, false);
        int anUses = uses(an);
        int foeUses = uses(foe);
        Hero.resetActions();
        GameScreen.computeExchange(an, foe);
        // computeExchange is called directly, without keys; it must queue three byte records: a
        // blow for the full damage, a counter of 0 damage and a second blow.
        assertEquals(3, GameScreen.actionQueue.size());
        byte[] first = (byte[]) GameScreen.actionQueue.elementAt(0);
        byte[] counter = (byte[]) GameScreen.actionQueue.elementAt(1);
        byte[] second = (byte[]) GameScreen.actionQueue.elementAt(2);
        assertEquals(0, first[0]);
        assertEquals(0, first[1]);
        assertEquals(1, first[2]);
        assertEquals(damage, first[5]);
        assertEquals(1, counter[0]);
        assertEquals(1, counter[1]);
        assertEquals(0, counter[5]);
        assertEquals(0, second[0]);
        // Both of the unit's blows land: from 60 hp the enemy drops by 2 * damage, the unit spends
        // 2 uses and the enemy spends 1.
        assertEquals(60 - 2 * damage, foe.hp);
        assertEquals(anUses - 2, uses(an));
        assertEquals(foeUses - 1, uses(foe));
    }

    @Test
    public void i_theBattleScenePlaysTheQueueToItsEndAndAppliesIt() throws Exception {
        Unit[] units = sureExchange();
        int damage = Unit.attackScore(units[0], units[0].currentCard, units[1], false);
        attack();
        // While the battle plays the enemy still has 60 hp; the damage is applied once all three
        // queued actions have run and actionIndex is 3.
        assertEquals(GameScreen.BATTLE, game().mode);
        assertEquals(60, units[1].hp);
        waitForMap();
        assertEquals(3, GameScreen.actionQueue.size());
        assertEquals(3, GameScreen.actionIndex);
        assertEquals(60 - 2 * damage, units[1].hp);
    }

    @Test
    public void j_aDefeatedUnitLeavesTheMap() throws Exception {
        Unit[] units = sureExchange();
        // With 1 hp the enemy falls to the first blow and is gone from units once panel 30 shows.
        units[1].hp = 1;
        attack();
        waitForPanel(30);
        assertFalse(game().units.contains(units[1]));
        // From where it fell comes its child, a unit of its side.
        Unit child = game().findUnitById((byte) 70);
        // The unit with id 70 is on side 2, and its target cell lies at Manhattan distance 1 from
        // (4, 3).
        assertEquals(2, child.side);
        assertEquals(1, Math.abs(child.targetX - 4) + Math.abs(child.targetY - 3));
    }

    @Test
    public void k_experienceCountsUpAndALevelShowsWhatRose() throws Exception {
        Unit an = sureExchange()[0];
        // From 99, experience ends at 101 and the level rises by one.
        an.experience = 99;
        int level = an.level;
        attack();
        waitForPanel(30);
        assertEquals(101, an.experience);
        assertEquals(level + 1, an.level);
        // Panel 31 lists the stats as strings in order: attack, defense, agility, accuracy,
        // evasion, morale, max hp, range.
        waitForPanel(31);
        MenuPanel rewards = panel();
        int[] stats = { an.attack, an.defense, an.agility, an.accuracy, an.evasion, an.morale, an.maxHp, an.range };
        for (int i = 0; i < stats.length; i++) {
            assertEquals(String.valueOf(stats[i]), rewards.wrappedLines[i]);
        }
        assertEquals(String.valueOf(an.maxHp), rewards.wrappedLines[6]);
        waitForMap();
    }

    static void choose(String line) throws Exception {
        MenuPanel menu = panel();
        // Presses down until the wanted line is selected, then picks it with fire.
        while (!menu.lines[menu.selected].equals(line)) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * The unit, staying where it stands, opens its items and takes the card at that index with
     * the action: 0 equip, 1 use, 2 discard.
     */
    static void item(Unit unit, int index, int action) throws Exception {
        // Walking with no steps confirms the unit's own cell, which opens the command menu without
        // moving it.
        game().moveCursor(unit.gridX, unit.gridY);
        walk();
        item(index, action);
    }

    /**
     * From the command menu: the card at that index, with the action.
     */
    static void item(int index, int action) throws Exception {
        // Entry 1 opens the unit's items as another kind 11 panel, and index downs reach the card.
        choose(TextScreen.getString(1));
        waitForPanel(11);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForPanel(11);
        // The action strings are entries 5, 6 and 7: equip, use and discard.
        choose(TextScreen.getString(5 + action));
    }

    /**
     * Null once the card has left the inventory.
     */
    static byte[] card(Unit unit, int id) {
        for (int i = 0; i < unit.inventory.size(); i++) {
            byte[] card = (byte[]) unit.inventory.elementAt(i);
            if (card[0] == id) {
                return card;
            }
        }
        return null;
    }

    @Test
    public void l_aHealIsRefusedAtFullHpAndFillsHpOtherwise() throws Exception {
        Unit an = unit(2, 7);
        // The heal is card 71, with 4 uses.
        assertEquals(4, card(an, 71)[1]);
        item(an, 1, 1);
        waitForPanel(10);
        assertEquals(TextScreen.getString(53), panel().lines[0]);
        waitForPanel(11);
        assertEquals(4, card(an, 71)[1]);
        // At full hp the use was refused with string 53 and the uses stayed at 4; with hp 5 the
        // card is used.
        an.hp = 5;
        item(1, 1);
        waitForMap();
        ticks(35);
        // After 35 ticks hp is min(35, maxHp): a maxHp of 20 ends at 20, one of 40 ends at 35.
        assertEquals(Math.min(35, an.maxHp), an.hp);
        assertEquals(3, card(an, 71)[1]);
    }

    @Test
    public void m_aStatItemAClassChangeAndAnItemThatCannotBeUsed() throws Exception {
        // Chi's weapon is no item to use; its book raises its attack once.
        Unit chi = unit(1, 8);
        int attack = chi.attack;
        // Card 0 cannot be used: message 21 shows and attack is unchanged, while card 1, id 79,
        // adds 2 attack and is gone afterwards.
        item(chi, 0, 1);
        waitForPanel(10);
        assertEquals(TextScreen.getString(21), panel().lines[0]);
        waitForPanel(11);
        assertEquals(attack, chi.attack);
        item(1, 1);
        waitForMap();
        assertEquals(attack + 2, chi.attack);
        assertEquals(null, card(chi, 79));

        // Using card 1 of the unit at (3, 8) opens panel 7 and raises typeId by one, with the
        // description becoming string 206 + the new typeId.
        Unit binh = unit(3, 8);
        int typeId = binh.typeId;
        item(binh, 1, 1);
        waitForPanel(7);
        waitForMap();
        assertEquals(typeId + 1, binh.typeId);
        assertEquals(TextScreen.getString(206 + typeId + 1), binh.description);
    }

    @Test
    public void n_equippingFollowsTheCardRules() throws Exception {
        // An's heal is no weapon.
        Unit an = unit(2, 7);
        // Equipping the heal is refused with panel 10, and card 3 stays current.
        item(an, 1, 0);
        waitForPanel(10);
        assertEquals(3, an.currentCard);
        waitForPanel(11);
        press(BACK, BACK);
        Unit dung = unit(2, 6);
        // The unit at (2, 6) equips card 41, which is then current and first in its inventory.
        item(dung, 1, 0);
        waitForPanel(11);
        assertEquals(41, dung.currentCard);
        assertEquals(41, ((byte[]) dung.inventory.elementAt(0))[0]);
        // Discarding that first card leaves card 40 current.
        item(0, 2);
        // The weapon is gone; the first usable card left is taken up.
        waitForPanel(10);
        assertEquals(null, card(dung, 41));
        assertEquals(40, dung.currentCard);
    }

    @Test
    public void o_aUsedItemIsGoneWithItsMessageAtNoUsesLeft() throws Exception {
        Unit an = unit(2, 7);
        // With one use left and hp below max, using the heal removes the card.
        card(an, 71)[1] = 1;
        an.hp = 5;
        item(an, 1, 1);
        waitForPanel(10);
        assertEquals(null, card(an, 71));
        // The message starts with string 276 + 71, that is 347.
        assertTrue(panel().lines[0].startsWith(TextScreen.getString(276 + 71)));
        waitForMap();
    }

    @Test
    public void p_aTurnCycleMovesTheEnemyToStrikeAndCountsTheTurn() throws Exception {
        Unit foe = unit(4, 3);
        int foeUses = uses(foe);
        // The enemy fighter alone faces the player's units.
        for (int i = game().units.size() - 1; i >= 0; i--) {
            Unit other = (Unit) game().units.elementAt(i);
            if (other.side != 0 && other != foe) {
                other.remove();
            }
        }
        // After the others are removed, menu entry 3 ends the turn, and turn 2 is awaited for up
        // to 60 s while the other sides act.
        press(MENU);
        waitForPanel(11);
        choose(TextScreen.getString(3));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game().turn == 2;
            }
        }, 60000);
        waitForMap();
        // The enemy must have left (4, 3), spent a use and ended next to a unit that is not on
        // side 2.
        assertTrue(foe.gridX != 4 || foe.gridY != 3);
        assertTrue(uses(foe) < foeUses);
        boolean nextToOpponent = false;
        for (int i = 0; i < game().units.size(); i++) {
            Unit other = (Unit) game().units.elementAt(i);
            nextToOpponent |= other.side != 2 && Math.abs(other.gridX - foe.gridX) + Math.abs(other.gridY - foe.gridY) == 1;
        }
        assertTrue(nextToOpponent);
    }

    @Test
    public void q_theOtherSidesStrikeTheTargetThatCostsLeast() throws Exception {
        Unit foe = unit(4, 3);
        Unit an = unit(2, 7);
        Unit binh = unit(3, 8);
        // Two player units stand at (3, 2) and (5, 2); the three others are moved to row 8.
        an.setPosition(3, 2);
        binh.setPosition(5, 2);
        // The other opposing units stand out of its reach.
        unit(1, 8).setPosition(8, 8);
        unit(2, 6).setPosition(9, 8);
        unit(4, 7).setPosition(10, 8);
        binh.attack = binh.defense = binh.agility = binh.accuracy = 90;
        // Raising the stats of the unit at (5, 2) must make the enemy's pathCost to it higher than
        // to the unit at (3, 2).
        assertTrue(foe.pathCost(binh, true, true, false) > foe.pathCost(an, true, true, false));
        // boardState is cleared so that markMoveArea starts from an empty board.
        for (int y = 0; y < game().mapRows; y++) {
            java.util.Arrays.fill(game().boardState[y], (byte) 0);
        }
        foe.markMoveArea(game().boardState);
        // chooseMove must give a cell next to (3, 2) and not next to (5, 2).
        int[] cell = game().chooseMove(foe);
        assertEquals(1, Math.abs(cell[0] - 3) + Math.abs(cell[1] - 2));
        assertTrue(Math.abs(cell[0] - 5) + Math.abs(cell[1] - 2) > 1);
    }

    @Test
    public void r_enemiesCatchUpUnlessTheLevelIsHigh() throws Exception {
        // computeTeamStats fills teamStats, which refresh uses to lift the enemy at (7, 2): from
        // attack 0 it rises to teamStats[0] >> 2, e.g. 48 gives 12.
        Unit.computeTeamStats();
        Unit foe = unit(7, 2);
        foe.attack = 0;
        Unit.refresh(foe);
        int caughtUp = foe.attack;
        assertEquals(Unit.teamStats[0] >> 2, caughtUp);
        foe.attack = 0;
        // Level 10 counts as high in isHighLevel, so refresh leaves the attack at 0.
        game().levelId = 10;
        Unit.refresh(foe);
        assertEquals(0, foe.attack);
    }

    @Test
    public void s_aCharmIsSpentAtEachBattle() throws Exception {
        Unit foe = sureExchange()[1];
        // After one battle, card 74 goes from 3 uses to 2.
        foe.addCard((byte) 74, (byte) 3);
        attack();
        waitForMap();
        assertEquals(2, card(foe, 74)[1]);
    }

    @Test
    public void t_aUnitWithoutAWeaponIsOfferedNoAttack() throws Exception {
        Unit an = unit(2, 7);
        walk(RIGHT, RIGHT, UP, UP, UP);
        assertTrue(offers(panel(), TextScreen.getString(0)));
        // Discarding card 0 leaves currentCard at 0, and attack is no longer offered although the
        // enemy is still in reach.
        item(0, 2);
        waitForPanel(10);
        assertEquals(0, an.currentCard);
        waitForPanel(11);
        assertFalse(offers(panel(), TextScreen.getString(0)));
    }
}
