/*
 * Sets the game up on each start and tears it down on destroy. startApp resets the statics and
 * makes the canvas, which it shares through TextScreen.screen. It then sizes the text, loads the
 * strings and fills Unit's card, stat, growth and tier tables, in that order, because the
 * GameScreen built next reads all of them while it places its units. Only then is the screen shown
 * and the canvas started. destroyApp stops the canvas and clears the statics, and StringTable
 * turns a key mask into the digit of its key for the hints.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The game's start: sets the game up in the order its classes need and shows the map screen on
 * the game's canvas.
 */
public class GameMIDlet extends lib.MIDlet {
    /** Per card 1 to 69: power, hit, crit, min range, max range, weight, uses. */
    private static final byte[][] CARDS = {
            { 3, 90, 0, 1, 1, 2, 40 },
            { 4, 89, 0, 1, 1, 2, 39 },
            { 5, 88, 0, 1, 1, 3, 38 },
            { 6, 87, 10, 1, 1, 3, 37 },
            { 7, 86, 0, 1, 1, 4, 36 },
            { 8, 85, 0, 1, 1, 4, 35 },
            { 9, 84, 0, 1, 1, 5, 34 },
            { 10, 83, 10, 1, 1, 5, 33 },
            { 11, 82, 0, 1, 1, 6, 32 },
            { 12, 81, 0, 1, 1, 6, 31 },
            { 13, 80, 0, 1, 1, 7, 30 },
            { 14, 79, 10, 1, 1, 7, 29 },
            { 15, 78, 0, 1, 1, 8, 28 },
            { 16, 77, 0, 1, 1, 8, 27 },
            { 5, 80, 0, 1, 1, 4, 35 },
            { 6, 79, 0, 1, 1, 4, 34 },
            { 7, 78, 0, 1, 1, 5, 33 },
            { 8, 77, 10, 1, 1, 5, 32 },
            { 9, 76, 0, 1, 1, 6, 31 },
            { 10, 75, 0, 1, 1, 6, 30 },
            { 11, 74, 0, 1, 1, 7, 29 },
            { 12, 73, 10, 1, 1, 7, 28 },
            { 13, 72, 0, 1, 1, 8, 27 },
            { 14, 71, 0, 1, 1, 8, 26 },
            { 7, 70, 0, 1, 1, 6, 35 },
            { 8, 69, 0, 1, 1, 6, 34 },
            { 9, 68, 0, 1, 1, 7, 33 },
            { 10, 67, 10, 1, 1, 7, 32 },
            { 11, 66, 0, 1, 1, 8, 31 },
            { 12, 65, 0, 1, 1, 8, 30 },
            { 13, 64, 0, 1, 1, 9, 29 },
            { 14, 63, 10, 1, 1, 9, 28 },
            { 15, 62, 0, 1, 1, 10, 27 },
            { 16, 61, 0, 1, 1, 10, 26 },
            { 17, 60, 0, 1, 1, 11, 25 },
            { 18, 59, 10, 1, 1, 11, 24 },
            { 19, 58, 0, 1, 1, 12, 23 },
            { 5, 85, 0, 2, 2, 3, 35 },
            { 6, 84, 0, 2, 2, 3, 34 },
            { 7, 83, 0, 2, 3, 4, 33 },
            { 8, 82, 10, 2, 2, 4, 32 },
            { 9, 81, 0, 2, 2, 5, 31 },
            { 10, 80, 0, 2, 3, 5, 30 },
            { 11, 79, 0, 2, 2, 6, 29 },
            { 12, 78, 10, 2, 2, 6, 28 },
            { 13, 77, 0, 2, 3, 7, 27 },
            { 14, 76, 0, 2, 2, 7, 26 },
            { 15, 75, 0, 2, 2, 8, 25 },
            { 4, 85, 0, 1, 2, 2, 30 },
            { 5, 84, 0, 1, 2, 2, 29 },
            { 6, 83, 0, 1, 2, 2, 28 },
            { 7, 82, 5, 1, 2, 3, 27 },
            { 8, 81, 0, 1, 2, 3, 26 },
            { 9, 80, 0, 1, 2, 3, 25 },
            { 10, 79, 0, 1, 2, 4, 24 },
            { 11, 78, 5, 1, 2, 4, 23 },
            { 12, 77, 0, 1, 2, 4, 22 },
            { 13, 76, 0, 1, 2, 5, 21 },
            { 14, 75, 0, 1, 2, 5, 20 },
            { 15, 74, 5, 1, 2, 5, 19 },
            { 16, 73, 0, 1, 2, 6, 18 },
            { 17, 72, 0, 1, 2, 6, 17 },
            { 10, 100, 0, 1, 1, 1, 15 },
            { 15, 100, 0, 1, 1, 1, 14 },
            { 20, 100, 0, 1, 1, 1, 13 },
            { 25, 100, 0, 1, 1, 1, 12 },
            { 30, 100, 0, 1, 1, 1, 11 },
            { 35, 100, 0, 1, 1, 1, 10 },
            { 40, 100, 0, 1, 1, 1, 9 }
    };
    /** Per class: attack, defense, agility, accuracy, evasion, morale, max HP, move range. */
    private static final byte[][] CLASS_BASE = {
            { 6, 6, 9, 4, 1, 5, 20, 5 }, { 1, 4, 6, 2, 6, 6, 17, 5 }, { 8, 4, 5, 4, 0, 3, 26, 5 },
            { 1, 4, 6, 2, 8, 4, 17, 5 }, { 6, 5, 6, 6, 1, 4, 22, 7 }, { 6, 6, 6, 4, 1, 4, 20, 5 },
            { 8, 5, 6, 7, 2, 3, 24, 6 }, { 9, 4, 5, 5, 1, 2, 28, 5 }, { 7, 5, 8, 4, 3, 3, 22, 7 },
            { 2, 4, 5, 3, 9, 2, 22, 5 }, { 10, 3, 3, 7, 0, 1, 32, 4 }, { 12, 6, 4, 8, 4, 5, 40, 4 } };
    /** Per class, the growth of each stat in percent per level, in the same order. */
    private static final byte[][] CLASS_GROWTH = {
            { 45, 55, 60, 30, 20, 40, 80, 0 }, { 10, 40, 45, 20, 60, 60, 60, 0 },
            { 65, 35, 35, 30, 5, 30, 95, 0 }, { 10, 45, 45, 15, 70, 30, 55, 0 },
            { 45, 45, 45, 40, 15, 30, 80, 0 }, { 45, 55, 45, 30, 15, 30, 75, 0 },
            { 60, 40, 40, 55, 15, 25, 90, 0 }, { 65, 30, 35, 40, 10, 15, 100, 0 },
            { 50, 40, 60, 30, 25, 25, 80, 0 }, { 15, 40, 35, 25, 65, 20, 85, 0 },
            { 75, 25, 20, 50, 5, 10, 110, 0 }, { 80, 40, 30, 60, 30, 30, 120, 0 } };

    /**
     * Made anew by each startApp. destroyApp stops it, so it expects startApp to have run first.
     */
    private ResourceLoader canvas;

    public void startApp() throws Exception {
        // A class's static block runs only on its first load: later starts set it up here.
        Static.cinitclone();
        // Shared through TextScreen.screen, which GameScreen reads in its tick and menus to show
        // panels and test keys.
        TextScreen.screen = canvas = new ResourceLoader();
        // Comes before any screen is built: GameScreen's constructor derives minInfoHeight and
        // mapViewHeight from TextRenderer.lineHeight.
        TextRenderer.init(canvas.getHeight());
        // Must come before GameScreen: its texts field takes TextScreen.strings as it is built,
        // and makeArt reads the stat names from strings 28 to 35.
        TextScreen.loadStrings("/strings.dat", false);
        TextScreen.initSinTable();
        // Must also come before GameScreen, whose loadMap calls Unit.computeStats on table entries
        // 10 + typeId.
        setUpUnitTables();
        GameScreen game = new GameScreen();
        // The map screen is made current on the canvas before the canvas goes on the display and
        // starts ticking, so the first tick already finds it.
        canvas.show(game);
        lib.Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    /**
     * Unit's tables, and its statics back at a new game's values.
     */
    private static void setUpUnitTables() {
        Unit.cardTable = CARDS;
        Unit.moveCosts = new short[100];
        // Card n costs 100 + 20n, at index n - 1: card 1 costs 120 and card 100 costs 2100.
        for (int card = 1; card <= 100; card++) {
            Unit.moveCosts[card - 1] = (short) (100 + card * 20);
        }
        // Only some rows are filled: baseStatTable 10 to 57 (48 types), growthTable 10 to 21 (12
        // classes) and tierTable 0 to 35 (12 classes times 3). Lower rows stay null.
        Unit.baseStatTable = new byte[58][];
        Unit.growthTable = new byte[22][];
        Unit.tierTable = new byte[36][];
        for (int typeId = 0; typeId < 48; typeId++) {
            byte[] base = new byte[8];
            // Four type ids to a class: typeId / 4 picks the CLASS_BASE row and typeId % 4 the
            // tier, 0 to 3.
            int tier = typeId % 4;
            for (int stat = 0; stat < 8; stat++) {
                // Max HP gains 3 a tier, move range nothing, each other stat 1. For typeId 9
                // (class 2, tier 1): attack 8 + 1 = 9, max HP 26 + 3 = 29, move range stays 5.
                base[stat] = (byte) (CLASS_BASE[typeId / 4][stat] + (stat == 6 ? 3 * tier : stat == 7 ? 0 : tier));
            }
            Unit.baseStatTable[10 + typeId] = base;
        }
        for (int unitClass = 0; unitClass < 12; unitClass++) {
            // The growth rows are the CLASS_GROWTH arrays themselves, not copies, so a write
            // through growthTable changes the constant too.
            Unit.growthTable[10 + unitClass] = CLASS_GROWTH[unitClass];
            for (int tier = 0; tier < 3; tier++) {
                // Each tier gets its own array with the same values.
                Unit.tierTable[unitClass * 3 + tier] = new byte[] { 2, 2, 2, 2, 2, 2, 3, 0 };
            }
        }
        // These statics outlive a destroyApp and startApp, so each start puts them back: no
        // selection, no pending fight or orders, 5000 gold, 2200 for the next unit, no bonus and
        // no uses spent.
        Unit.teamStats = null;
        Unit.selectedUnit = null;
        Unit.pendingAttacker = null;
        Unit.pendingTarget = null;
        Unit.pendingOrders.removeAllElements();
        Unit.gold = 5000;
        Unit.nextUnitCost = 2200;
        Unit.bonusGranted = false;
        GameServerClient.usesSpent = 0;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The canvas stops before the statics are cleared.
        canvas.stop();
        Static.clears();
    }

    /**
     * Key names for the hints, by key mask.
     */
    public static class StringTable {
        /**
         * MASKS and KEYS run in parallel: the mask at i names the key at i.
         */
        private static final int[] MASKS = { 1, 2, 4, 8, 16, 32, 256, 512 };
        private static final int[] KEYS = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6,
                Canvas.KEY_NUM5, Canvas.KEY_NUM0, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };

        public static String getKeyName(int mask) {
            for (int i = 0; i < MASKS.length; i++) {
                if (MASKS[i] == mask) {
                    // A KEY_NUM constant is the character code of its digit, so mask 4 gives "4"
                    // and mask 256 gives "7".
                    return String.valueOf((char) KEYS[i]);
                }
            }
            // A mask matching no entry, including two masks added together such as 3, gives an
            // empty name.
            return "";
        }
    }
}
