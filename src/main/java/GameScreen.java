/*
 * The battle map, its units and the fights between them, driven by tick and draw on the shared
 * canvas. The constructor hooks itself into MenuPanel.screen and Unit.world, makes its art and
 * places the units. Each tick updates units and effects, then plays the battle, or shows one
 * queued message panel, or acts on the mode. On the player's turn the flow is: choose a unit
 * (MOVE), walk (WALK), pick a command (COMMAND), pick a target (TARGET), then fight (BATTLE). Menu
 * choices come back through onMenuEvent. When every player unit has acted, endTurn runs the allies
 * and then the enemy through sideQueue with aiMove before the turn count rises.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle map and everything on it: the tiles, the units of the three sides (0 the player, 1
 * the player's allies, 2 the enemy), the cursor, the turns, the menus the player acts through
 * (all answered in onMenuEvent) and the battle scene of two fighters.
 */
public class GameScreen extends TextScreen {
    /**
     * The size in pixels of one map cell. Grid positions, the camera and all map drawing are
     * measured in it.
     */
    public static final int CELL = 24;
    // Modes of the map screen.
    public static final int MAP = 0;
    /**
     * MAP: the cursor roams. MOVE: a unit is chosen and its move area is marked. WALK: a unit is
     * walking. COMMAND: the command menu is open. TARGET: the forecast is open. BATTLE: tick and
     * draw are handed to the battle scene. OTHER_SIDES: the allies' and enemy's units act one by
     * one.
     */
    public static final int MOVE = 1;
    public static final int WALK = 2;
    public static final int COMMAND = 3;
    public static final int TARGET = 4;
    public static final int BATTLE = 5;
    public static final int OTHER_SIDES = 6;

    /** Tile types: sand, plain, road, forest, hill, river, fort, village, bridge, cracked wall, sea. */
    private static final String[] MAP_ROWS = {
            "aaaaaaaaaaaa",
            "a1131111341a",
            "a1122222111a",
            "a3121111213a",
            "a111216121aa",
            "a5558555555a",
            "a1131112111a",
            "a1311192131a",
            "a1172111311a",
            "aaaaaaaaaaaa" };
    /**
     * Indexed by tile type, which loadMap reads from each MAP_ROWS character as a hex digit, so
     * '1' is a plain, '5' a river and 'a' (10) the sea that rings the map.
     */
    private static final int[] TILE_COLORS = { 0xd8c878, 0x78b050, 0xc8a870, 0x307830, 0x907858, 0x4070d0, 0x909090,
            0xb06040, 0xa08050, 0x686868, 0x2040a0 };
    /** Per tile type: the defence it adds. */
    public static byte[] tileDefense = { 0, 0, 0, 1, 2, 0, 3, 1, 0, 0, 0 };
    /** Per tile type: the avoid it adds. */
    public static byte[] tileAvoid = { 5, 0, 0, 20, 30, 0, 20, 10, 0, 0, 0 };
    /** Per tile type: the cost of moving onto it. */
    public static byte[] tileMoveCost = { 2, 1, 1, 2, 3, 4, 1, 1, 1, 100, 100 };
    /**
     * Set by the constructor to the text line height plus 18.
     */
    public static byte minInfoHeight;

    // The battle scene.
    /** One byte[7] per blow: [0] 0 the first fighter acts, [1] 0 it hits, [2] 0 a critical, [5] the damage, [6] the HP the actor gains. */
    public static Vector actionQueue = new Vector();
    /**
     * The blow being played. battleTick moves it on when Hero reports a blow done, and drawBattle
     * reads its entry for the miss and critical text.
     */
    public static int actionIndex;
    /**
     * The attacker's and defender's fighters. Both are null outside a battle and are cleared by
     * the constructor, since statics outlive a screen.
     */
    public static Hero firstHero;
    public static Hero secondHero;

    // The map.
    public Vector units = new Vector();
    public int mapCols;
    public int mapRows;
    public byte[][] tiles;
    /**
     * Marks per cell, indexed [y][x] like tiles. A value above 0 is a cell that can be moved to or
     * reached, and drawBackground outlines Byte.MAX_VALUE in red and other marks in blue.
     * clearBoard sets every cell back to 0.
     */
    public byte[][] boardState;
    /**
     * The team of each side: sides 0 and 1 share team 0, and side 2 is team 1. nearestOpponent
     * counts only units of another team.
     */
    public byte[] sideTeam = { 0, 0, 1 };
    public Unit[][] sideUnits = new Unit[3][128];
    public byte[] sideCounts = new byte[3];
    /**
     * The unit of the current action. aiMove sets it, and endAction and cancelMove clear it.
     */
    public Unit actor;
    /**
     * A heal in progress: tick raises the unit's HP one point a tick until it reaches healedHp,
     * then drops the unit.
     */
    public Unit healedUnit;
    public byte healedHp;
    public byte dropPenalty;
    /** The turn count. */
    public int turn = 1;
    /** Bit 8: enemies catch up with the player's team. */
    public int flags = 8;
    public int levelId;
    public boolean encounterPending;
    /**
     * Refreshed at the start of every tick. battleEnd and shakeEnd are compared against it.
     */
    public long now = System.currentTimeMillis();
    /**
     * The width of the map view. moveCursor uses it to scroll.
     */
    public int screenWidth = canvasWidth;
    /** The height of the map's view, above the bottom bar. */
    public int mapViewHeight;
    public Sprite2 cardIcons;
    public Sprite2 dustSprite;
    public Sprite2[][] iconAnims;
    public Vector effectQueue = new Vector();
    /**
     * Animations on the map, placed in map pixels and drawn shifted by the camera. updateEffects
     * drops each one once it is no longer alive.
     */
    private Vector mapEffects = new Vector();
    /**
     * Unit pictures made by getTile, keyed by side * 1000 + typeId.
     */
    private Hashtable tileSprites = new Hashtable();
    /**
     * The player's units done this turn. fire opens their status instead of selecting them,
     * drawBackground strikes them through, and nextSide empties the list at a new turn.
     */
    private Vector acted = new Vector();
    /**
     * Starts on the cell of the player's first unit, which loadMap places at 2, 7.
     */
    public int cursorX = 2;
    public int cursorY = 7;
    private int cameraX;
    private int cameraY;
    /**
     * Where the selected unit stood before it moved. Back in the command menu returns it there.
     */
    private int startX;
    private int startY;
    /**
     * The side whose turn nextSide is running: 1 the allies, 2 the enemy, and past 2 a new turn.
     */
    private int side;
    /**
     * The units of that side still to act. nextOtherUnit takes one per tick.
     */
    private Vector sideQueue = new Vector();

    // The battle.
    public int viewWidth = canvasWidth;
    public int viewHeight = canvasHeight;
    public int panelX = canvasWidth / 2;
    public Sprite[] digits = new Sprite[2];
    public Sprite gauge;
    public Sprite2 bannerSprite;
    public Sprite2 burstSprite;
    public Sprite2 groundSprite;
    public Sprite2 kind3Weapon;
    public Sprite2 kind5Weapon;
    public Sprite2 kind7Weapon;
    /**
     * Effects of the battle scene, kept apart from mapEffects. drawBattle paints the background
     * ones first, then the foreground ones.
     */
    private Vector effects = new Vector();
    /**
     * While now is before shakeEnd, drawBattle shifts the scene by a random amount of up to shake
     * pixels each way.
     */
    private long shakeEnd;
    private int shake;
    /**
     * Frames of full-screen flash still to draw. drawBattle counts it down as it paints.
     */
    private int flashTicks;
    private int flashColor;
    private Unit attacker;
    private Unit defender;
    /**
     * The HP each fighter will have after the exchange, worked out in startBattle and written back
     * to the units by endBattle.
     */
    private int[] battleHp = new int[2];
    /**
     * Experience before the battle, where the EXP panel starts counting.
     */
    private int[] battleExperience = new int[2];
    /**
     * 0 while blows remain, then the time at which the battle scene closes.
     */
    private long battleEnd;

    // The menus.
    public int mode;
    public long delay;
    public Unit activeUnit;
    public Unit[] targetUnits;
    public int targetIndex;
    /**
     * The string table as it stood when the screen was built.
     */
    public String[] texts = TextScreen.strings;
    public Sprite2 frameCorners;
    public Sprite2 titleBar;
    public Sprite2 sideArrows;
    public Sprite2 scrollArrows;
    public Sprite2 arrows;
    public Sprite2 statusIcons;
    public Sprite cursorSprite;
    public Sprite coinSprite;
    public Sprite[] statIcons;
    private MenuPanel infoPanel;
    private MenuPanel hintPanel;
    private MenuPanel mapMenu;
    private MenuPanel commandMenu;
    private MenuPanel forecast;
    private MenuPanel roster;
    private MenuPanel status;
    private MenuPanel itemMenu;
    private MenuPanel itemActions;
    /**
     * The card picked in the item list, on which the equip, use and discard choices act.
     */
    private byte[] chosenItem;

    public GameScreen() throws Exception {
        // Both statics point at this screen before any panel or unit is made, since panels and
        // units reach the screen through them.
        MenuPanel.screen = this;
        Unit.world = this;
        // The battle statics are reset because they outlive an earlier game's screen.
        actionQueue.removeAllElements();
        actionIndex = 0;
        firstHero = secondHero = null;
        minInfoHeight = (byte) (TextRenderer.lineHeight + 18);
        // The map view ends above the bottom bar: with a 12-pixel line, it is the canvas height
        // less 43.
        mapViewHeight = canvasHeight - (31 + TextRenderer.lineHeight);
        makeArt();
        loadMap();
        infoPanel = new MenuPanel((byte) 2, 0, 0);
        infoPanel.setPosition(0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
        hintPanel = new MenuPanel((byte) 9, 0, 0);
        // The hint panel scrolls string 41 as a ticker beneath the map view.
        hintPanel.setTicker(TextScreen.lookupString(41, true), 3, 40);
        hintPanel.setPosition(0, mapViewHeight, Graphics.TOP | Graphics.LEFT);
        // Comes after loadMap, since moveCursor bounds the camera by the map's size.
        centerCamera();
    }

    // ---------------------------------------------------------------- set-up

    /**
     * The pictures the screens draw, made here: plain shapes and short labels.
     */
    private void makeArt() {
        // One label per card slot, each a shade further along: index i is 0x405080 plus i *
        // 0x0a0400. cardIcons and statusIcons share these same sprites.
        String[] slots = { "K", "G", "T", "R", "C", "P", "H", "$", "B", "D", "+", "N", "*" };
        Sprite[] slotIcons = new Sprite[slots.length];
        for (int i = 0; i < slots.length; i++) {
            slotIcons[i] = label(slots[i], 0x405080 + i * 0x0a0400);
        }
        cardIcons = new Sprite2(slotIcons);
        statusIcons = new Sprite2(slotIcons);
        String[] stats = statNames();
        statIcons = new Sprite[stats.length];
        for (int i = 0; i < stats.length; i++) {
            // Each stat name must have at least two characters, since its label is the first two.
            statIcons[i] = label(stats[i].substring(0, 2), 0x305070);
        }
        arrows = new Sprite2(new Sprite[] { triangle(8, 6, 0, 0x60ff60), triangle(8, 6, 1, 0xff6060) });
        scrollArrows = new Sprite2(new Sprite[] { triangle(8, 6, 0, 0xffffff), triangle(8, 6, 1, 0xffffff) });
        sideArrows = new Sprite2(new Sprite[] { triangle(6, 8, 2, 0xffffff), triangle(6, 8, 3, 0xffffff) });
        titleBar = new Sprite2(new Sprite[] { box(viewWidth, 8, 0x243c6e) });
        Sprite corner = box(7, 7, 0xb0c0f0);
        frameCorners = new Sprite2(new Sprite[] { corner, corner, corner, corner });
        cursorSprite = triangle(6, 6, 1, 0xffff00);
        coinSprite = label("E", 0xc09020);
        digits[0] = box(16, 4, 0x40e040);
        digits[1] = box(16, 4, 0x404040);
        gauge = box(2, 4, 0xffffff);
        dustSprite = new Sprite2(new Sprite[] { box(6, 6, 0xe0d0a0), box(8, 8, 0xc0b090), box(10, 10, 0xa09070) });
        bannerSprite = new Sprite2(new Sprite[] { box(16, 16, 0xffffff), box(20, 20, 0xffe080) });
        burstSprite = new Sprite2(new Sprite[] { box(12, 12, 0xff8000), box(18, 18, 0xff4000) });
        groundSprite = new Sprite2(new Sprite[] { box(24, 6, 0x806040), box(30, 8, 0x604020) });
        kind3Weapon = new Sprite2(new Sprite[] { box(10, 10, 0xff40ff), box(12, 12, 0xc020c0) });
        kind5Weapon = new Sprite2(new Sprite[] { box(8, 4, 0xe0e0e0), box(10, 4, 0xffffff) });
        kind7Weapon = new Sprite2(new Sprite[] { box(10, 10, 0x40ffff), box(12, 12, 0x20c0c0) });
        // Blinking icons for side 0 (row 0) and side 2 (row 1), one per class, each using type id
        // class * 4. The second frame is a white cell, and tick advances the frames every sixth
        // frame.
        iconAnims = new Sprite2[2][12];
        for (int row = 0; row < 2; row++) {
            for (int unitClass = 0; unitClass < 12; unitClass++) {
                Sprite2 tile = getTile((byte) (row * 2), (byte) unitClass, (byte) (unitClass * 4));
                Sprite lit = box(CELL, CELL, 0xffffff);
                iconAnims[row][unitClass] = new Sprite2(new Sprite[] { tile.parts[0], lit });
            }
        }
    }

    /**
     * A mutable image filled with one colour, so callers can draw on it further.
     */
    private static Sprite box(int w, int h, int color) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return new Sprite(image, 0, 0, w, h);
    }

    private static Sprite label(String text, int color) {
        int w = TextRenderer.font.stringWidth(text) + 4;
        // The label is at least 12 pixels wide and one text line high, with its text centred.
        Sprite icon = box(w < 12 ? 12 : w, TextRenderer.textHeight, color);
        Graphics g = icon.image.getGraphics();
        g.setColor(0xffffff);
        TextRenderer.drawString(g, text, icon.width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        return icon;
    }

    /**
     * A triangle pointing up (0), down (1), left (2) or right (3).
     */
    private static Sprite triangle(int w, int h, int direction, int color) {
        // Drawn on a black box, so the corners outside the triangle are black.
        Sprite sprite = box(w, h, 0);
        Graphics g = sprite.image.getGraphics();
        g.setColor(color);
        switch (direction) {
        case 0:
            g.fillTriangle(w / 2, 0, 0, h, w, h);
            break;
        case 1:
            g.fillTriangle(0, 0, w, 0, w / 2, h);
            break;
        case 2:
            g.fillTriangle(0, h / 2, w, 0, w, h);
            break;
        default:
            g.fillTriangle(0, 0, w, h / 2, 0, h);
            break;
        }
        return sprite;
    }

    private void loadMap() {
        mapRows = MAP_ROWS.length;
        mapCols = MAP_ROWS[0].length();
        tiles = new byte[mapRows][mapCols];
        boardState = new byte[mapRows][mapCols];
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                // Each character is read as a hex digit, so a map row can hold only the digits 0
                // to 9 and 'a', the tile types that TILE_COLORS and the tile tables index.
                tiles[y][x] = (byte) Character.digit(MAP_ROWS[y].charAt(x), 16);
            }
        }
        // The player's units first: the enemy's catch-up reads their best stats.
        // Each of the player's units holds a second card: a heal, a class change (at the level
        // Unit.canSwitch asks for), a stat item, a second bow.
        addUnit(0, 0, 0, 2, 7, 1, 3, 71);
        addUnit(8, 0, 1, 3, 8, 9, 26, 87);
        addUnit(12, 0, 2, 1, 8, 1, 49, 79);
        addUnit(20, 0, 3, 2, 6, 1, 40, 41);
        addUnit(16, 1, 10, 4, 7, 2, 17, 0);
        // Comes after the player's units and the ally are placed, and before any enemy exists.
        Unit.computeTeamStats();
        addUnit(8, 2, 20, 4, 3, 1, 25, 0);
        addUnit(0, 2, 21, 7, 2, 1, 2, 0);
        addUnit(20, 2, 22, 9, 3, 1, 38, 0);
        addUnit(16, 2, 23, 9, 6, 1, 17, 0);
        addUnit(9, 2, 80, 6, 4, 3, 27, 0);
    }

    /**
     * Places a unit and works out its stats from level and card. typeId selects its base stats row
     * and the class row through Unit.classOf.
     */
    private Unit addUnit(int typeId, int side, int unitType, int x, int y, int level, int card, int secondCard) {
        Unit unit = Unit.create((byte) typeId, (byte) side, x, y);
        unit.unitType = (byte) unitType;
        unit.level = (byte) level;
        unit.currentCard = (byte) card;
        unit.secondaryCard = (byte) secondCard;
        // The offsets of 10 match the rows that GameMIDlet's setUpUnitTables fills:
        // baseStatTable[10 + typeId] and growthTable[10 + class].
        Unit.computeStats(unit, 10 + typeId, 10 + Unit.classOf((byte) typeId), null);
        Unit.refresh(unit);
        return unit;
    }

    // ---------------------------------------------------------------- the map's parts

    /**
     * The picture of a unit on the map: two frames, the second a pixel lower, in its side's
     * colour. -1, -1, -1 gives the grey of a cell that is no unit.
     */
    public Sprite2 getTile(byte side, byte unitClass, byte typeId) {
        // The key leaves out the class, so a later call with the same side and type id gets the
        // picture made first. Side 2 and type 8 give 2008, and -1, -1 gives -1001.
        Integer key = new Integer(side * 1000 + typeId);
        Sprite2 tile = (Sprite2) tileSprites.get(key);
        if (tile == null) {
            // Negative sides are grey, side 0 blue, side 1 green, and any other side red.
            int color = side < 0 ? 0x808080 : side == 0 ? 0x3060e0 : side == 1 ? 0x30b030 : 0xd03030;
            Sprite body = box(CELL - 4, CELL - 4, color);
            Graphics g = body.image.getGraphics();
            g.setColor(0xffffff);
            g.drawRect(0, 0, CELL - 5, CELL - 5);
            // A white bar 4 + class pixels wide: class 5 gives 9. A negative class gives 4.
            g.fillRect(4, 4, 4 + (unitClass < 0 ? 0 : unitClass), 4);
            Sprite up = new Sprite(body, 0);
            // The body is 4 pixels smaller than a cell, so 2 pixels of x offset centre it. The two
            // frames sit 1 and 3 pixels down, which makes the unit bob.
            up.move(2, 1);
            Sprite down = new Sprite(body, 0);
            down.move(2, 3);
            tile = new Sprite2(new Sprite[] { up, down });
            // The group counts as one full cell in size, whatever its frames measure.
            tile.width = tile.height = CELL;
            tileSprites.put(key, tile);
        }
        return tile;
    }

    /**
     * A linear search over units. The first unit on the cell wins, and an empty cell gives null.
     */
    public Unit unitAt(int x, int y) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.gridX == x && unit.gridY == y) {
                return unit;
            }
        }
        return null;
    }

    public byte tileTypeAt(int x, int y) {
        if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            // Any cell off the map counts as sea, type 10, whose move cost is 100.
            return 10;
        }
        return tiles[y][x];
    }

    /**
     * The first unit whose unitType equals the id, or null.
     */
    public Unit findUnitById(byte id) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.unitType == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The group of card hands a level draws from, 0 to 12.
     */
    public int levelGroupOf(byte id) {
        // Clamped into 0 to 12: -3 gives 0 and 20 gives 12.
        return Math.max(0, Math.min(12, id));
    }

    public static int toTileIndex(byte unitClass, byte typeId) {
        // The type id plays no part, and a negative class gives 0.
        return unitClass < 0 ? 0 : unitClass;
    }

    public Sprite2 addAnimation(Sprite2 tpl, int x, int y, int dx, int dy, int loops, int time) {
        // The animation is placed in map pixels and lives in mapEffects until it dies.
        Sprite2 effect = Sprite2.spawn(tpl, dx, dy, 0, loops, time, (byte) 0);
        effect.setPos(x, y);
        mapEffects.addElement(effect);
        return effect;
    }

    // ---------------------------------------------------------------- messages

    /**
     * A message panel shown in turn after the ones before it, for time ms (-1: 1500).
     */
    public void addTextEntry(String title, String text, Unit unit, Sprite icon, int color, int time) {
        // Queued rather than shown: tick shows one queued panel per tick, and only while this
        // screen is current, so messages appear one after another.
        MenuPanel message = message(icon, title, text, -1, time);
        message.focusItem = unit;
        message.textColor = color;
        effectQueue.addElement(message);
    }

    /**
     * A message panel, not yet queued; maxHeight -1 sizes it to its text.
     */
    public MenuPanel createTextSprite(String title, String text, int maxHeight, int time) {
        return message(null, title, text, maxHeight, time);
    }

    private MenuPanel message(Sprite icon, String title, String text, int maxHeight, int time) {
        MenuPanel message = new MenuPanel((byte) 10, 0, 0);
        // A height between 1 and the map view's height is passed on negated. Any other height
        // gives -1, so with a 200-pixel view, 60 gives -60 while 0 or 300 give -1.
        message.setText(icon, title, text, viewWidth - 16, maxHeight > 0 && maxHeight < mapViewHeight ? -maxHeight : -1,
                (byte) 3);
        message.setPosition(viewWidth / 2, mapViewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        // A negative time means 1500 ms.
        message.pauseTimer = time < 0 ? 1500 : time;
        message.linkedWidget = this;
        return message;
    }

    /**
     * A panel of the unit's stats after a change; withClass titles it with the unit's class.
     */
    public void addSummaryRows(Unit unit, boolean withClass) {
        MenuPanel summary = new MenuPanel((byte) 1, 0, 0);
        // The stat panel takes the same eight names and values, in order, as the status screen's
        // stat rows.
        summary.setValueList(statNames(), statIcons, statValues(unit), true, 120, -1);
        summary.setPosition(viewWidth / 2, mapViewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        if (withClass) {
            summary.hint = unit.description;
        }
        summary.kind = 7;
        // Shown for 2000 ms once tick takes it from the queue.
        summary.pauseTimer = 2000;
        summary.linkedWidget = this;
        effectQueue.addElement(summary);
    }

    private String[] statNames() {
        String[] names = new String[8];
        // Strings 28 to 35 name the stats in the order that statValues lists them.
        System.arraycopy(strings, 28, names, 0, 8);
        return names;
    }

    private static String[] statValues(Unit unit) {
        // The eighth value is the unit's range, the move stat.
        int[] stats = { unit.attack, unit.defense, unit.agility, unit.accuracy, unit.evasion, unit.morale, unit.maxHp,
                unit.range };
        String[] values = new String[stats.length];
        for (int i = 0; i < stats.length; i++) {
            values[i] = String.valueOf(stats[i]);
        }
        return values;
    }

    // ---------------------------------------------------------------- the tick

    public void tick() {
        // now is set first, so every time test in the tick uses the same moment.
        now = System.currentTimeMillis();
        // Units and map effects update in every mode, the battle included.
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).update();
        }
        updateEffects(mapEffects);
        // A heal staged by Unit.applyItem fills the unit's HP a point a tick.
        if (healedUnit != null) {
            if (healedUnit.hp < healedHp) {
                healedUnit.hp++;
            } else {
                healedUnit = null;
            }
        }
        // The blinking icons change frame every sixth frame.
        if (ResourceLoader.frameTick() % 6 == 0) {
            for (int i = 0; i < iconAnims.length; i++) {
                for (int j = 0; j < iconAnims[i].length; j++) {
                    iconAnims[i][j].advanceFrame();
                }
            }
        }
        ResourceLoader canvas = TextScreen.screen;
        // In battle, the tick is wholly the battle's: no keys, queued messages or mode steps.
        if (mode == BATTLE) {
            battleTick();
            return;
        }
        // When a panel is in front, the map screen acts only for the target forecast, whose arrow
        // keys it reads to switch targets.
        if (canvas.current != this) {
            if (mode == TARGET && forecast == canvas.current) {
                targetKeys(canvas);
            }
            return;
        }
        // One queued panel a tick, and the mode waits while any remain. So COMMAND, WALK and
        // OTHER_SIDES go on only once every message is closed.
        if (effectQueue.size() > 0) {
            MenuPanel next = (MenuPanel) effectQueue.elementAt(0);
            effectQueue.removeElementAt(0);
            canvas.show(next);
            return;
        }
        switch (mode) {
        case MAP:
        case MOVE:
            mapKeys(canvas);
            break;
        case COMMAND:
            // Back to the command menu after the messages an action gave.
            canvas.show(commandMenu);
            break;
        case WALK:
            // Waits until the walk is done (moveState 0). The player then gets the command menu,
            // while another side's unit strikes at once if it can.
            if (actor.moveState == 0) {
                actor.select();
                if (actor.side == 0) {
                    openCommandMenu();
                } else {
                    aiAttack();
                }
            }
            break;
        case OTHER_SIDES:
            nextOtherUnit();
            break;
        }
    }

    private void mapKeys(ResourceLoader canvas) {
        // Masks 4 and 8 move left and right, and 1 and 2 up and down. Only one kind of action is
        // taken a tick: cursor, then fire, cancel, map menu, and unit cycling.
        int dx = canvas.isPressed(4) ? -1 : canvas.isPressed(8) ? 1 : 0;
        int dy = canvas.isPressed(1) ? -1 : canvas.isPressed(2) ? 1 : 0;
        if (dx != 0 || dy != 0) {
            moveCursor(cursorX + dx, cursorY + dy);
        } else if (canvas.isPressed(16)) {
            fire();
        } else if (canvas.isPressed(2048) && mode == MOVE) {
            cancelMove();
        } else if (canvas.isPressed(1024) || canvas.isPressed(32)) {
            openMapMenu();
        } else if (canvas.isPressed(256) || canvas.isPressed(512)) {
            nextOwnUnit(canvas.isPressed(256) ? -1 : 1);
        }
    }

    public void moveCursor(int x, int y) {
        // A cell off the map leaves both the cursor and the camera as they are.
        if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            return;
        }
        cursorX = x;
        cursorY = y;
        // The view scrolls to keep the cursor a cell away from its edges.
        int left = (cursorX - 1) * CELL;
        int right = (cursorX + 2) * CELL - screenWidth;
        // The camera stays at or below left and at or above right. With a 240-pixel view, a camera
        // at 0 and cursorX 10 give right = 12 * 24 - 240 = 48, so the camera moves to 48.
        cameraX = Math.max(right, Math.min(cameraX, left));
        int top = (cursorY - 1) * CELL;
        int bottom = (cursorY + 2) * CELL - mapViewHeight;
        cameraY = Math.max(bottom, Math.min(cameraY, top));
        // Then the camera is held inside the map. If the map is narrower than the view, the upper
        // bound is negative and the camera sits at 0.
        cameraX = Math.max(0, Math.min(cameraX, mapCols * CELL - screenWidth));
        cameraY = Math.max(0, Math.min(cameraY, mapRows * CELL - mapViewHeight));
    }

    private void centerCamera() {
        // Centres on the cursor, then lets moveCursor's clamping pull the camera back inside the
        // map.
        cameraX = cursorX * CELL - screenWidth / 2;
        cameraY = cursorY * CELL - mapViewHeight / 2;
        moveCursor(cursorX, cursorY);
    }

    private void nextOwnUnit(int step) {
        Unit[] own = getUnits(-1, -1, (byte) 0);
        // The list is in the order of units. With no own unit under the cursor, at stays 0 and the
        // first unit is chosen. Otherwise it steps from that unit and wraps: -1 with 4 units gives
        // the fourth.
        int at = 0;
        for (int i = 0; i < own.length; i++) {
            if (own[i].gridX == cursorX && own[i].gridY == cursorY) {
                at = i + step;
            }
        }
        Unit next = own[(at + own.length) % own.length];
        moveCursor(next.gridX, next.gridY);
    }

    private void fire() {
        Unit unit = unitAt(cursorX, cursorY);
        if (mode == MOVE) {
            // In MOVE, only a marked cell that is free, or holds the actor itself, starts a walk.
            if (boardState[cursorY][cursorX] > 0 && (unit == null || unit == actor)) {
                actor.moveTo(cursorX, cursorY, true);
                mode = WALK;
            }
            return;
        }
        // An empty cell opens the map menu, an own unit that has not acted is selected, and any
        // other unit shows its status.
        if (unit == null) {
            openMapMenu();
        } else if (unit.side == 0 && !acted.contains(unit)) {
            select(unit);
        } else {
            openStatus(unit, this);
        }
    }

    /**
     * Selects the player's unit and marks where it can move.
     */
    public void select(Unit unit) {
        unit.select();
        Unit.selectedUnit = unit;
        // The starting cell is kept so the command menu's back can undo the move.
        startX = unit.gridX;
        startY = unit.gridY;
        // Old marks are cleared before the new move area is marked.
        clearBoard();
        unit.markMoveArea(boardState);
        mode = MOVE;
    }

    private void cancelMove() {
        // The walk is stopped, the actor is dropped and the marks are cleared.
        actor.moveState = 0;
        actor = null;
        clearBoard();
        mode = MAP;
    }

    private void clearBoard() {
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                boardState[y][x] = 0;
            }
        }
    }

    private void updateEffects(Vector list) {
        // Walks backwards, so removing a dead effect does not skip the next one.
        for (int i = list.size() - 1; i >= 0; i--) {
            Sprite2 effect = (Sprite2) list.elementAt(i);
            effect.update(ResourceLoader.TICK);
            if (!effect.alive) {
                list.removeElementAt(i);
            }
        }
    }

    // ---------------------------------------------------------------- drawing

    public void draw(Graphics g) {
        drawBackground(g);
        if (mode == BATTLE) {
            return;
        }
        // Under the cursor is either a unit, whose info panel is shown, or a cell, which gets the
        // scrolling hint and its tile name, string 42 + tile type.
        Unit unit = unitAt(cursorX, cursorY);
        if (unit != null) {
            infoPanel.setFocusItem(unit);
            infoPanel.dirty = true;
            infoPanel.paint(g);
        } else {
            try {
                hintPanel.update(false);
            } catch (Exception e) {
                // A ticker's update only scrolls.
            }
            hintPanel.dirty = true;
            hintPanel.paint(g);
            g.setColor(0xffffff);
            TextRenderer.drawString(g, strings[42 + tileTypeAt(cursorX, cursorY)], 4, canvasHeight - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        // Soft key label 2 is drawn only while the cursor is free, in MAP and MOVE.
        if (mode == MAP || mode == MOVE) {
            drawSoftKey(g, 0, 2, canvasHeight);
        }
    }

    /**
     * The scene under any panel: the map with its units and effects, or the battle.
     */
    public void drawBackground(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (mode == BATTLE) {
            drawBattle(g);
            return;
        }
        // The map is clipped to its view, so cells partly off the view are cut off at its edge.
        g.setClip(0, 0, screenWidth, mapViewHeight);
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                int px = x * CELL - cameraX;
                int py = y * CELL - cameraY;
                g.setColor(TILE_COLORS[tiles[y][x]]);
                g.fillRect(px, py, CELL, CELL);
                if (boardState[y][x] > 0) {
                    // Cells marked Byte.MAX_VALUE are outlined in red, and all other marks in
                    // blue, with a double line.
                    g.setColor(boardState[y][x] == Byte.MAX_VALUE ? 0xff3030 : 0x3050ff);
                    g.drawRect(px + 1, py + 1, CELL - 3, CELL - 3);
                    g.drawRect(px + 2, py + 2, CELL - 5, CELL - 5);
                }
            }
        }
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            unit.draw(g, -cameraX, -cameraY);
            // A unit that has acted this turn is struck through corner to corner.
            if (acted.contains(unit)) {
                g.setColor(0x202020);
                g.drawLine(unit.pixelX - cameraX + 2, unit.pixelY - cameraY + 2, unit.pixelX - cameraX + CELL - 3,
                        unit.pixelY - cameraY + CELL - 3);
            }
        }
        for (int i = 0; i < mapEffects.size(); i++) {
            ((Sprite2) mapEffects.elementAt(i)).draw(g, -cameraX, -cameraY);
        }
        if (mode != WALK && mode != OTHER_SIDES) {
            // Bit 4 of the frame count flips every four frames, so the cursor alternates between
            // white and yellow.
            g.setColor((ResourceLoader.frameTick() & 4) != 0 ? 0xffffff : 0xffff00);
            g.drawRect(cursorX * CELL - cameraX, cursorY * CELL - cameraY, CELL - 1, CELL - 1);
        }
        // The bottom bar is filled after the map, clipped to the strip below the view.
        g.setClip(0, mapViewHeight, canvasWidth, canvasHeight - mapViewHeight);
        g.setColor(0x1c2d55);
        g.fillRect(0, mapViewHeight, canvasWidth, canvasHeight - mapViewHeight);
    }

    /**
     * A 5-pixel frame around the rectangle; panels clip it to the edges they need.
     */
    public void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x243c6e);
        g.fillRect(x, y, w, h);
        g.setColor(0xb0c0f0);
        // Two inner outlines, at 1 and 3 pixels in, so the frame's edge is 5 pixels deep.
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(0x101830);
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
    }

    /**
     * A soft key's label: key 0 left, 1 right; label 0 select, 1 back, 2 menu.
     */
    public void drawSoftKey(Graphics g, int key, int label, int y) {
        // Label 0 is string 26, label 1 string 25, and any other label string 54.
        String text = strings[label == 0 ? 26 : label == 1 ? 25 : 54];
        int w = TextRenderer.font.stringWidth(text) + 4;
        // Key 0 is drawn flush left, and any other key flush right, with a width 4 pixels more
        // than its text.
        int x = key == 0 ? 0 : canvasWidth - w;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x101830);
        g.fillRect(x, y - TextRenderer.textHeight, w, TextRenderer.textHeight);
        g.setColor(0xffffff);
        TextRenderer.drawString(g, text, x + 2, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * A small label icon: 0 HP, 13 level.
     */
    public void drawIcon(Graphics g, int icon, int x, int y, int anchor) {
        g.setColor(0xffd040);
        // Icon 13 draws string 24 and any other icon string 23. Anchor 0 means top left.
        TextRenderer.drawString(g, icon == 13 ? strings[24] : strings[23], x, y, anchor == 0 ? Graphics.TOP
                | Graphics.LEFT : anchor);
    }

    public void drawHealthBar(Graphics g, Unit unit, int hp, int x, int y, int w) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, 4);
        // Green while HP is above a third of max: with max 30, 11 HP is green and 10 is red.
        g.setColor(hp * 3 > unit.maxHp ? 0x40e040 : 0xe04040);
        // The fill is w * hp / max wide, so 15 of 30 HP on a 40-pixel bar gives 20. A max of 0
        // gives no fill.
        g.fillRect(x, y, unit.maxHp > 0 ? w * hp / unit.maxHp : 0, 4);
    }

    /**
     * One line of a fighter's numbers: its name, then damage, hit and critical chance.
     */
    public void drawBattleInfo(Graphics g, String[] lines, Unit unit, Unit opponent, int x, int y) {
        // The name is in its side's colour, from a table of four.
        g.setColor(TextRenderer.colors[unit.side % 4]);
        TextRenderer.drawString(g, lines[0], x, y, Graphics.TOP | Graphics.LEFT);
        x += TextRenderer.font.stringWidth(lines[0]) + 4;
        for (int i = 1; i < 4; i++) {
            g.setColor(0xb0c0f0);
            // Labels 8, 9 and 11 head the three numbers.
            String label = strings[i == 1 ? 8 : i == 2 ? 9 : 11];
            TextRenderer.drawString(g, label, x, y, Graphics.TOP | Graphics.LEFT);
            x += TextRenderer.font.stringWidth(label) + 2;
            TextRenderer.drawNumber(g, lines[i], x, y, (byte) 0, Graphics.TOP | Graphics.LEFT);
            x += TextRenderer.font.stringWidth(lines[i]) + 4;
        }
    }

    /**
     * The unit's name and its damage, hit and critical chance against the opponent by Unit's
     * rules; "--" where it cannot strike back.
     */
    public String[] getBattleLines(Unit unit, Unit opponent, boolean canCounter) {
        // A unit that cannot strike back, or holds no card, shows "--" for all three numbers.
        if (!canCounter || unit.currentCard == 0) {
            return new String[] { unit.displayName, "--", "--", "--" };
        }
        return new String[] { unit.displayName, String.valueOf(Unit.attackScore(unit, unit.currentCard, opponent, false)),
                String.valueOf(Unit.hitChance(unit, unit.currentCard, opponent)),
                String.valueOf(Unit.critChance(unit, unit.currentCard, opponent)) };
    }

    public void invalidate() {
        TextScreen.screen.repaint();
    }

    /**
     * Mixes k parts of b into n - k parts of a, per channel. With a = 0x000000, b = 0xff0000, k =
     * 1 and n = 2, the result is 0x7f0000. If n is 0 or less, the result is b.
     */
    public static int blendColor(int a, int b, int k, int n) {
        if (n <= 0) {
            return b;
        }
        int red = ((a >> 16 & 0xff) * (n - k) + (b >> 16 & 0xff) * k) / n;
        int green = ((a >> 8 & 0xff) * (n - k) + (b >> 8 & 0xff) * k) / n;
        int blue = ((a & 0xff) * (n - k) + (b & 0xff) * k) / n;
        return red << 16 | green << 8 | blue;
    }

    /**
     * The units of a side, or at a cell when x and y are not -1.
     */
    public Unit[] getUnits(int x, int y, byte side) {
        Vector found = new Vector();
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            // A negative x takes the whole side, and y is checked only when x is given.
            if (unit.side == side && (x < 0 || unit.gridX == x && unit.gridY == y)) {
                found.addElement(unit);
            }
        }
        Unit[] list = new Unit[found.size()];
        found.copyInto(list);
        return list;
    }

    /**
     * A face for a message: heads 0 to 19.
     */
    public Sprite getPortrait(byte index) {
        try {
            // The index is padded to two digits: 5 gives "heads_05" and 12 gives "heads_12". A
            // failed load gives null.
            return new Sprite(index < 10 ? "heads_0" + index : "heads_" + index, 1);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- menus

    private void openMapMenu() {
        // No map menu while a unit's move area is up.
        if (mode == MOVE) {
            return;
        }
        // Entry 0 opens the roster, and entry 1 ends the turn (see onMenuEvent).
        mapMenu = choices(new String[] { strings[4], strings[3] });
        TextScreen.screen.show(mapMenu);
    }

    private MenuPanel choices(String[] lines) {
        MenuPanel menu = new MenuPanel((byte) 11, 0, 0);
        // A choice list at the top right of the map view, linked to this screen.
        menu.setChoiceList(lines, viewWidth - 4, 4, 64, mapViewHeight - 8, Graphics.TOP | Graphics.RIGHT, 0, null);
        menu.setLinkedWidget(this);
        return menu;
    }

    private void openCommandMenu() {
        clearBoard();
        Vector lines = new Vector();
        // The attack line is offered only when targetsOf finds someone. onMenuEvent matches the
        // lines by text, so a missing line shifts nothing.
        if (hasTargets(actor)) {
            lines.addElement(strings[0]);
        }
        lines.addElement(strings[1]);
        lines.addElement(strings[2]);
        String[] list = new String[lines.size()];
        lines.copyInto(list);
        commandMenu = choices(list);
        mode = COMMAND;
        TextScreen.screen.show(commandMenu);
    }

    /**
     * The units the unit's weapon reaches from where it stands, by Unit's rules.
     */
    public Unit[] targetsOf(Unit unit) {
        Vector found = new Vector();
        // No card, or a card Unit.canAct refuses, gives no targets.
        if (unit.currentCard > 0 && Unit.canAct(unit, unit.currentCard)) {
            Unit[] inRange = unit.unitsInRange(unit.gridX, unit.gridY, (byte) 0);
            for (int i = 0; i < inRange.length; i++) {
                Unit target = inRange[i];
                // Units with moveState 4 are left out, and so is any unit the card cannot reach
                // from where the unit stands.
                if (target.moveState != 4 && unit.canReach(unit.currentCard, target, target.gridX, target.gridY, false)) {
                    found.addElement(target);
                }
            }
        }
        Unit[] targets = new Unit[found.size()];
        found.copyInto(targets);
        return targets;
    }

    public boolean hasTargets(Unit unit) {
        return targetsOf(unit).length > 0;
    }

    private void openTargets() {
        activeUnit = actor;
        targetUnits = targetsOf(actor);
        targetIndex = 0;
        clearBoard();
        // targetUnits[0] exists here, since the attack line, which leads here, is offered only
        // when there are targets.
        actor.markReachable(boardState, actor.gridX, actor.gridY, -1, -1,
                Unit.attackType(actor.currentCard, actor, targetUnits[0]));
        forecast = new MenuPanel((byte) 12, 0, 0);
        forecast.setLinkedWidget(this);
        mode = TARGET;
        showTarget();
    }

    private void showTarget() {
        // The cursor jumps to the target, which scrolls the view, and the forecast is shown again.
        Unit target = targetUnits[targetIndex];
        moveCursor(target.gridX, target.gridY);
        TextScreen.screen.show(forecast);
    }

    private void targetKeys(ResourceLoader canvas) {
        // Left or up goes back, right or down forward, with wrap-around: from 0 with 3 targets,
        // back gives 2.
        int step = canvas.isPressed(4) || canvas.isPressed(1) ? -1 : canvas.isPressed(8) || canvas.isPressed(2) ? 1 : 0;
        if (step != 0) {
            targetIndex = (targetIndex + step + targetUnits.length) % targetUnits.length;
            showTarget();
        }
    }

    private void openStatus(Unit unit, TextScreen back) {
        // Two pages. The first stacks the unit's info, six stats, its battle numbers and a last
        // list, each child placed below the heights of those before it.
        status = new MenuPanel((byte) 16, 15, 0);
        MenuPanel page = new MenuPanel((byte) 15, 15, 0);
        MenuPanel info = new MenuPanel((byte) 2, 0, 0);
        info.setFocusItem(unit);
        page.addChild(info, 0, 0, Graphics.TOP | Graphics.LEFT);
        MenuPanel grid = new MenuPanel((byte) 17, 0, 0);
        String[] names = new String[6];
        String[] values = new String[6];
        System.arraycopy(statNames(), 0, names, 0, 6);
        System.arraycopy(statValues(unit), 0, values, 0, 6);
        grid.setStatGrid(names, null, values, false, null, 0);
        page.addChild(grid, 0, info.height, Graphics.TOP | Graphics.LEFT);
        MenuPanel battle = new MenuPanel((byte) 17, 0, 0);
        battle.setStatGrid(new String[] { strings[8], strings[9], strings[10], strings[11] }, null, new String[] {
                String.valueOf(Unit.attackScore(unit, unit.currentCard, null, false)),
                String.valueOf(Unit.hitChance(unit, unit.currentCard, null)),
                String.valueOf(Unit.avoidChance(unit, unit.currentCard, null)),
                String.valueOf(Unit.critChance(unit, unit.currentCard, null)) }, false, null,
                0);
        battle.focusItem = unit;
        page.addChild(battle, 0, info.height + grid.height, Graphics.TOP | Graphics.LEFT);
        MenuPanel more = new MenuPanel((byte) 1, 0, 0);
        more.setValueList(new String[] { strings[24], strings[27], strings[23], strings[35] }, null, new String[] {
                String.valueOf(unit.level + 1), String.valueOf(unit.experience), unit.hp + "/" + unit.maxHp,
                String.valueOf(unit.range) }, true, viewWidth, -1);
        page.addChild(more, 0, info.height + grid.height + battle.height, Graphics.TOP | Graphics.LEFT);
        page.activeChild = 0;
        selectableChildren(page);
        status.addChild(page);
        status.addChild(inventoryList(unit, viewWidth, mapViewHeight));
        status.columnCount = 2;
        status.activeChild = 0;
        selectableChildren(status);
        ((MenuPanel) status.subItems.elementAt(1)).state = 3;
        status.setLinkedWidget(back);
        TextScreen.screen.show(status);
    }

    private static void selectableChildren(MenuPanel container) {
        for (int i = 0; i < container.subItems.size(); i++) {
            MenuPanel child = (MenuPanel) container.subItems.elementAt(i);
            child.selectable = true;
            // In a status container, each child takes the full view width.
            child.width = container.kind == 16 ? MenuPanel.screen.viewWidth : child.width;
        }
    }

    /**
     * The unit's cards: name, type icon and uses left, at most 6.
     */
    private MenuPanel inventoryList(Unit unit, int width, int height) {
        int count = unit.inventory.size();
        String[] names = new String[count];
        String[] uses = new String[count];
        Sprite[] icons = new Sprite[count];
        for (int i = 0; i < count; i++) {
            byte[] card = (byte[]) unit.inventory.elementAt(i);
            // The card id picks the name, string 276 + id, and its icon through Unit.mapCardSlot.
            // The second byte is the uses left.
            names[i] = strings[276 + card[0]];
            uses[i] = String.valueOf(card[1]);
            icons[i] = cardIcons.parts[Unit.mapCardSlot(card[0])];
        }
        MenuPanel list = new MenuPanel((byte) 11, 0, 0);
        // With no cards, a single line, string 36, shows without icons or counts.
        list.setChoiceList(count == 0 ? new String[] { strings[36] } : names, count == 0 ? null : icons,
                count == 0 ? null : uses, true, 0, 0, width, height, Graphics.TOP | Graphics.LEFT, 0, null, true);
        return list;
    }

    private void openRoster(TextScreen back) {
        roster = new MenuPanel((byte) 3, 0, 0);
        roster.setPosition(0, 0, Graphics.TOP | Graphics.LEFT);
        roster.subMenu = new MenuPanel((byte) 2, 0, 0);
        // The panel below the roster shows the first unit at first, and onMenuEvent moves it as
        // the selection moves.
        roster.subMenu.setFocusItem(roster.cells[0]);
        roster.subMenu.setPosition(0, roster.height, Graphics.TOP | Graphics.LEFT);
        roster.setSoftKey((byte) 0, true);
        roster.setLinkedWidget(back);
        TextScreen.screen.show(roster);
    }

    private void openItems() {
        itemMenu = inventoryList(actor, viewWidth - 8, mapViewHeight - 8);
        itemMenu.setPosition(4, 4, Graphics.TOP | Graphics.LEFT);
        // Linked to the command menu, so backing out returns there.
        itemMenu.setLinkedWidget(commandMenu);
        TextScreen.screen.show(itemMenu);
    }

    /**
     * The one menu callback. event 0 confirms, 1 goes back, 2 and 3 move to the previous and next
     * entry.
     */
    public void onMenuEvent(MenuPanel panel, int index, String text, byte event) {
        ResourceLoader canvas = TextScreen.screen;
        if (panel == mapMenu) {
            if (event == 0 && index == 0) {
                openRoster(this);
            } else if (event == 0) {
                canvas.show(this);
                endTurn();
            }
        } else if (panel == roster) {
            if (event == 0) {
                openStatus(roster.cells[index], roster);
            } else if (event > 1) {
                roster.subMenu.setFocusItem(roster.cells[index]);
                roster.invalidate();
            }
        } else if (panel == status && event == 0 || event == 1 && status != null && status.subItems.contains(panel)) {
            canvas.show(status.linkedWidget);
        } else if (panel == commandMenu) {
            if (event == 1) {
                // Back: the unit returns to where it stood and may move again.
                actor.setPosition(startX, startY);
                select(actor);
            } else if (event == 0 && text.equals(strings[0])) {
                openTargets();
            } else if (event == 0 && text.equals(strings[1])) {
                openItems();
            } else if (event == 0) {
                // The last command, string 2, ends the unit's action where it stands.
                endAction(actor);
            }
        } else if (panel == forecast) {
            if (event == 1) {
                // Backing out of the forecast clears the reach marks and reopens the command menu.
                clearBoard();
                mode = COMMAND;
                canvas.show(commandMenu);
            } else if (event == 0) {
                canvas.show(this);
                startBattle(actor, targetUnits[targetIndex]);
            }
        } else if (panel == itemMenu && event == 0 && actor.inventory.size() > 0) {
            chosenItem = (byte[]) actor.inventory.elementAt(index);
            itemActions = choices(new String[] { strings[5], strings[6], strings[7] });
            itemActions.setLinkedWidget(itemMenu);
            canvas.show(itemActions);
        } else if (panel == itemActions && event == 0) {
            itemAction(index);
        }
    }

    /**
     * Equip (0), use (1) or discard (2) the chosen card.
     */
    private void itemAction(int action) {
        ResourceLoader canvas = TextScreen.screen;
        Unit unit = actor;
        if (action == 0) {
            // A weapon of a group the unit's class can wield (Unit.hasFlag, as chooseCard asks).
            if (unit.hasFlag(Unit.cardGroupOf(chosenItem[0])) && unit.selectCard(chosenItem)) {
                // A weapon that is equipped sends the player back to the command menu, since the
                // action is not spent.
                openCommandMenu();
            } else {
                addTextEntry(null, strings[21], unit, null, 0xffffff, -1);
                canvas.show(this);
            }
            return;
        }
        if (action == 2) {
            // Discarding does not spend the action.
            unit.removeCard(chosenItem, true, true);
            openCommandMenu();
            canvas.show(this);
            return;
        }
        // Unit.isBlocked answers whether the card can be used now; a class change also needs
        // canSwitch.
        byte card = chosenItem[0];
        // Cards 87 to 89 (class changes) must also pass Unit.canSwitch. Card 88 needs both checks,
        // and card 50 only the first.
        boolean usable = Unit.isBlocked(card, unit) && (card < 87 || card > 89 || Unit.canSwitch(unit, unit.side == 0));
        if (usable && Unit.applyItem(unit, chosenItem)) {
            endAction(unit);
        } else {
            // A usable card that applyItem refuses returns to the map with no message and with the
            // action not spent.
            if (!usable) {
                addTextEntry(null, strings[21], unit, null, 0xffffff, -1);
            }
            canvas.show(this);
        }
    }

    /**
     * The unit is done for this turn; the turn ends when all the player's units are.
     */
    private void endAction(Unit unit) {
        // Back to the map screen first, so the next tick can show any queued messages.
        TextScreen.screen.show(this);
        unit.moveState = 0;
        acted.addElement(unit);
        actor = null;
        clearBoard();
        mode = MAP;
        // A player's unit ends the turn only once every one of the player's units has acted. A
        // unit of another side hands back to OTHER_SIDES so the queue goes on.
        if (unit.side == 0) {
            Unit[] own = getUnits(-1, -1, (byte) 0);
            for (int i = 0; i < own.length; i++) {
                if (!acted.contains(own[i])) {
                    return;
                }
            }
            endTurn();
        } else {
            mode = OTHER_SIDES;
        }
    }

    // ---------------------------------------------------------------- turns

    /**
     * The player's turn ends: the allies act, then the enemy, then a new turn begins.
     */
    public void endTurn() {
        // side starts at 0, so nextSide begins with side 1, the allies.
        side = 0;
        sideQueue.removeAllElements();
        mode = OTHER_SIDES;
        nextSide();
    }

    private void nextSide() {
        side++;
        // After side 2, the turn count rises, the acted list empties and a message names the new
        // turn.
        if (side > 2) {
            turn++;
            acted.removeAllElements();
            mode = MAP;
            addTextEntry(null, TextScreen.formatArgs(20, new String[] { String.valueOf(turn) }) + ": "
                    + strings[12], null, null, 0xffffff, 1000);
            return;
        }
        if (side == 2) {
            // The team stats are worked out again before the enemy moves, so it matches the
            // player's units as they stand now.
            Unit.computeTeamStats();
        }
        Unit[] list = getUnits(-1, -1, (byte) side);
        for (int i = 0; i < list.length; i++) {
            sideQueue.addElement(list[i]);
        }
        // A side with no units gets no message. Its empty queue moves on to the next side on the
        // following tick.
        if (list.length > 0) {
            addTextEntry(null, strings[12 + side], null, null, TextRenderer.colors[side], 1000);
        }
    }

    private void nextOtherUnit() {
        if (sideQueue.size() == 0) {
            nextSide();
            return;
        }
        Unit unit = (Unit) sideQueue.elementAt(0);
        sideQueue.removeElementAt(0);
        // Units removed from the map, or with status 1, are skipped, and the next one is taken on
        // the following tick.
        if (!units.contains(unit) || unit.hasStatus((byte) 1)) {
            return;
        }
        aiMove(unit);
    }

    /**
     * Another side's unit picks where to go and whom to strike by Unit's scores, then walks
     * there.
     */
    public void aiMove(Unit unit) {
        // A unit with no usable card and fewer than six cards is given one picked for it, then
        // chooses again.
        if (!unit.chooseCard() && unit.inventory.size() < 6) {
            unit.addCard(Unit.pickCardFor(unit), (byte) -1);
            unit.chooseCard();
        }
        actor = unit;
        clearBoard();
        unit.markMoveArea(boardState);
        int[] best = chooseMove(unit);
        moveCursor(best[0], best[1]);
        unit.moveTo(best[0], best[1], true);
        mode = WALK;
    }

    /**
     * The cell to move to: where a target can be struck at the lowest cost, or else the cell
     * nearest an opposing unit. Costs are Unit's: terrainPenaltyValue for the cell, pathCost and
     * isThreat for the target.
     */
    public int[] chooseMove(Unit unit) {
        int[] best = { unit.gridX, unit.gridY };
        int bestCost = Integer.MAX_VALUE;
        // hard: the unit's power, times the number of the player's units (at least 1), is below
        // the team's power.
        boolean hard = Unit.power(unit) * Math.max(1, getUnits(-1, -1, (byte) 0).length) < Unit.teamPower();
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                Unit there = unitAt(x, y);
                // Only marked cells count, and none held by another unit. The unit's own cell is
                // allowed.
                if (boardState[y][x] <= 0 || there != null && there != unit) {
                    continue;
                }
                Unit target = bestTarget(unit, x, y, hard);
                int cost = Unit.terrainPenaltyValue(unit, x, y, target);
                // A cell with no target costs 100000 plus 100 for each step to the nearest
                // opponent, so 3 steps add 100300. Ties keep the first cell found, row by row.
                cost += target != null ? targetCost(unit, target, hard) : 100000 + nearestOpponent(unit, x, y) * 100;
                if (cost < bestCost) {
                    bestCost = cost;
                    best[0] = x;
                    best[1] = y;
                }
            }
        }
        return best;
    }

    /**
     * The target the unit would strike from the cell at the lowest cost; Unit's rules are asked
     * as if it stood there.
     */
    private Unit bestTarget(Unit unit, int x, int y, boolean hard) {
        if (unit.currentCard <= 0) {
            return null;
        }
        byte standX = unit.gridX;
        byte standY = unit.gridY;
        // The grid position is moved for targetsOf, then set back before anything else reads it.
        // The pixel position is untouched.
        unit.gridX = (byte) x;
        unit.gridY = (byte) y;
        Unit[] targets = targetsOf(unit);
        unit.gridX = standX;
        unit.gridY = standY;
        Unit best = null;
        int bestCost = Integer.MAX_VALUE;
        for (int i = 0; i < targets.length; i++) {
            int cost = targetCost(unit, targets[i], hard);
            if (cost < bestCost) {
                bestCost = cost;
                best = targets[i];
            }
        }
        return best;
    }

    /**
     * What striking the target costs the unit: Unit's pathCost for it, less against a target its
     * weapon beats and more against one that beats it.
     */
    public int targetCost(Unit unit, Unit target, boolean hard) {
        int cost = unit.pathCost(target, true, true, hard);
        if (Unit.isThreat(unit, target)) {
            // A target the unit is a threat to costs 15 less, and one that is a threat to the unit
            // costs 15 more.
            cost -= 15;
        } else if (Unit.isThreat(target, unit)) {
            cost += 15;
        }
        return cost;
    }

    private int nearestOpponent(Unit unit, int x, int y) {
        // Manhattan distance to the nearest unit of another team, or 1000 when there is none.
        int nearest = 1000;
        for (int i = 0; i < units.size(); i++) {
            Unit other = (Unit) units.elementAt(i);
            if (sideTeam[other.side] != sideTeam[unit.side]) {
                nearest = Math.min(nearest, Math.abs(other.gridX - x) + Math.abs(other.gridY - y));
            }
        }
        return nearest;
    }

    private void aiAttack() {
        Unit unit = actor;
        // Strikes from where the unit stands now. With no target, its action simply ends.
        Unit target = bestTarget(unit, unit.gridX, unit.gridY, false);
        if (target == null) {
            endAction(unit);
        } else {
            startBattle(unit, target);
        }
    }

    // ---------------------------------------------------------------- the battle

    /**
     * Works out the exchange by Unit's rules into actionQueue, then plays it with two fighters.
     */
    public void startBattle(Unit attacker, Unit defender) {
        this.attacker = attacker;
        this.defender = defender;
        clearBoard();
        // The HP before the fight is kept. computeExchange applies its blows to the units, the
        // results are saved in battleHp, and the old HP goes back so the fighters start whole.
        // endBattle then applies the results.
        int hpA = attacker.hp;
        int hpD = defender.hp;
        battleExperience[0] = attacker.experience;
        battleExperience[1] = defender.experience;
        // Buffs are applied before the exchange is worked out, so they count in every blow.
        Unit.applyBuff(attacker);
        Unit.applyBuff(defender);
        Hero.resetActions();
        computeExchange(attacker, defender);
        battleHp[0] = attacker.hp;
        battleHp[1] = defender.hp;
        attacker.hp = (byte) hpA;
        defender.hp = (byte) hpD;
        effects.removeAllElements();
        try {
            Hero first = new Hero(this, attacker, null, false);
            Hero second = new Hero(this, defender, first, false);
            first.opponent = second;
            first.computeRange();
            second.computeRange();
            first.body.swaying = second.body.swaying = true;
            first.labels = getBattleLines(attacker, defender, true);
            // The defender's numbers show "--" when it cannot reach the attacker.
            second.labels = getBattleLines(defender, attacker, counters(defender, attacker));
            firstHero = first;
            secondHero = second;
        } catch (Exception e) {
            lib.Display.mc.showError(e, this);
        }
        // battleEnd is 0 until the last blow is played. nextAction starts the first blow.
        battleEnd = 0;
        mode = BATTLE;
        Hero.nextAction();
    }

    /**
     * The blows of one exchange. The attacker strikes; the defender strikes back if its weapon
     * reaches; a side with the advantage strikes twice. Each blow hits on hitChance, is critical
     * on critChance (attackScore doubled) and spends a use of the weapon.
     */
    public static void computeExchange(Unit attacker, Unit defender) {
        // Whether the defender can strike back is decided once, before any blow.
        boolean counters = counters(defender, attacker);
        blow(attacker, defender, 0);
        if (counters) {
            blow(defender, attacker, 1);
        }
        // The attacker's advantage is tested first, and the defender's only when it can strike
        // back. At most one side strikes twice.
        if (Unit.hasAdvantage(attacker, defender)) {
            blow(attacker, defender, 0);
        } else if (counters && Unit.hasAdvantage(defender, attacker)) {
            blow(defender, attacker, 1);
        }
    }

    /**
     * Whether the defender's weapon reaches the attacker to strike back.
     */
    private static boolean counters(Unit defender, Unit attacker) {
        return defender.currentCard > 0
                && defender.canReach(defender.currentCard, attacker, attacker.gridX, attacker.gridY, false);
    }

    private static void blow(Unit striker, Unit target, int who) {
        // A fighter already down, or a target already down, or a fighter with no card, adds no
        // blow, so the queue may hold fewer than four.
        if (striker.hp <= 0 || target.hp <= 0 || striker.currentCard <= 0) {
            return;
        }
        byte card = striker.currentCard;
        byte[] rolls = Unit.rollDamage(new byte[] { (byte) Unit.hitChance(striker, card, target),
                (byte) Unit.critChance(striker, card, target) });
        boolean hit = rolls[0] == 1;
        boolean critical = hit && rolls[1] == 1;
        // Damage never exceeds the target's HP: at 5 HP, a score of 12 does 5.
        int damage = hit ? Math.min(target.hp, Unit.attackScore(striker, card, target, critical)) : 0;
        target.hp -= damage;
        // A use is spent whether the blow hits or misses.
        striker.useCard(0, true);
        // A 0 marks yes in bytes 1 and 2, so a hit that is not critical is stored as 0, 1.
        actionQueue.addElement(new byte[] { (byte) who, (byte) (hit ? 0 : 1), (byte) (critical ? 0 : 1), 0, 0,
                (byte) damage, 0 });
    }

    private void battleTick() {
        Hero first = firstHero;
        Hero second = secondHero;
        first.update();
        second.update();
        updateEffects(effects);
        // Each blow that Hero finishes moves the index on. When no blow is left, the scene closes
        // 600 ms later. battleEnd is set once only.
        if (Hero.actionDone) {
            Hero.actionDone = false;
            actionIndex++;
            if (!Hero.nextAction() && battleEnd == 0) {
                battleEnd = now + 600;
            }
        }
        if (battleEnd != 0 && now >= battleEnd) {
            endBattle();
        }
    }

    private void endBattle() {
        Unit attacker = this.attacker;
        Unit defender = this.defender;
        // The HP worked out in startBattle now takes effect.
        attacker.hp = (byte) battleHp[0];
        defender.hp = (byte) battleHp[1];
        // A unit that took a critical blow is left stunned for a moment on the map.
        for (int i = 0; i < actionQueue.size(); i++) {
            byte[] action = (byte[]) actionQueue.elementAt(i);
            if (action[1] == 0 && action[2] == 0) {
                (action[0] == 0 ? defender : attacker).stun(20);
            }
        }
        firstHero = secondHero = null;
        effects.removeAllElements();
        mode = MAP;
        if (attacker.hp <= 0) {
            defeat(attacker);
        }
        if (defender.hp <= 0) {
            defeat(defender);
        }
        // Only the player's surviving fighter, if any, gets the EXP panel, counted from its
        // experience before the fight.
        Unit player = attacker.side == 0 ? attacker : defender.side == 0 ? defender : null;
        if (player != null && player.hp > 0) {
            showExperience(player, battleExperience[player == attacker ? 0 : 1]);
        }
        // A surviving attacker ends its action. A fallen one leaves the player on the map, or lets
        // the other sides' queue go on.
        if (attacker.hp > 0) {
            endAction(attacker);
        } else {
            mode = attacker.side == 0 ? MAP : OTHER_SIDES;
            actor = null;
        }
    }

    /**
     * The unit leaves the map; from where it fell comes its child (Unit.spawnEnemy).
     */
    private void defeat(Unit unit) {
        // The fallen unit is taken off the map and named in a message before its child appears
        // through Unit.spawnEnemy.
        unit.remove();
        addTextEntry(null, unit.displayName + " " + strings[19], null, null, 0xff8080, 1000);
        Unit.spawnEnemy(unit, true);
    }

    /**
     * The EXP panel counts up what the battle brought; a level reached every 100 shows what
     * rose.
     */
    private void showExperience(Unit unit, int before) {
        MenuPanel experience = new MenuPanel((byte) 30, 0, 0);
        experience.scoreShown = before;
        experience.scoreTarget = before;
        // The panel counts up by what the battle added.
        experience.scoreBonus = unit.experience - before;
        experience.focusItem = unit;
        experience.setPosition(viewWidth / 2, mapViewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        experience.linkedWidget = this;
        // A new hundred crossed brings a level: 180 to 210 does, since 2 > 1. Crossing two
        // hundreds still brings one level. The level-up is applied now, and its panel follows the
        // EXP panel through linkedWidget.
        if (unit.experience / 100 > before / 100) {
            experience.linkedWidget = levelUp(unit);
        }
        effectQueue.addElement(experience);
    }

    /**
     * The unit rises a level: its stats are worked out again by Unit's rules, and the rewards
     * panel shows each that rose.
     */
    public MenuPanel levelUp(Unit unit) {
        String[] before = statValues(unit);
        // HP lost stays lost: at 20 of 24, a new max of 26 gives 22.
        int hpLost = unit.maxHp - unit.hp;
        unit.level++;
        Unit.computeStats(unit, 10 + unit.typeId, 10 + unit.unitClass, null);
        unit.hp = (byte) (unit.maxHp - hpLost);
        String[] after = statValues(unit);
        String[] rose = new String[after.length];
        for (int i = 0; i < after.length; i++) {
            // Each stat's rise is its new value less its old one, parsed back from the text.
            rose[i] = String.valueOf(Integer.parseInt(after[i]) - Integer.parseInt(before[i]));
        }
        MenuPanel rewards = new MenuPanel((byte) 31, 0, 0);
        rewards.setRewards(before, statIcons, rose, after, false);
        rewards.focusItem = unit;
        rewards.setPosition(viewWidth / 2, mapViewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        rewards.linkedWidget = this;
        return rewards;
    }

    public void addEffect(Sprite2 effect) {
        effects.addElement(effect);
    }

    public void removeEffect(Sprite2 effect) {
        effects.removeElement(effect);
    }

    public void startShake(int ms, boolean strong) {
        shakeEnd = now + ms;
        // A strong shake moves the scene up to 4 pixels, a light one up to 2.
        shake = strong ? 4 : 2;
    }

    public void startFlash(int ticks, int color) {
        flashTicks = ticks;
        flashColor = color;
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    private void drawBattle(Graphics g) {
        Hero first = firstHero;
        Hero second = secondHero;
        // The background takes Hero's flash colour, and when no fighters exist nothing more is
        // drawn.
        g.setColor(Hero.flashColor);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (first == null || second == null) {
            return;
        }
        // While shaking, a fresh random offset is taken each frame for x and for y.
        int dx = now < shakeEnd ? ResourceLoader.randomBetween(-shake, shake) : 0;
        int dy = now < shakeEnd ? ResourceLoader.randomBetween(-shake, shake) : 0;
        g.setColor(0x5a3a20);
        g.fillRect(0, Hero.baseY + dy, viewWidth, Hero.barHeight);
        first.drawTiles(g, dx, dy);
        second.drawTiles(g, dx, dy);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x2a1a10);
        Hero.drawLaneLine(g, 0, viewWidth, 0, Hero.barHeight, true);
        Hero.drawLaneLine(g, 0, viewWidth, 1, Hero.barHeight, true);
        // Pass 0 draws the effects behind, pass 1 those in front.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < effects.size(); i++) {
                Sprite2 effect = (Sprite2) effects.elementAt(i);
                if (effect.foreground == (pass == 1)) {
                    effect.draw(g, dx, dy);
                }
            }
        }
        if (actionIndex < actionQueue.size()) {
            byte[] action = (byte[]) actionQueue.elementAt(actionIndex);
            // A missed blow shows string 15 in white, and a critical hit string 16 in yellow. A
            // plain hit shows nothing.
            if (action[1] != 0 || action[2] == 0) {
                g.setColor(action[1] != 0 ? 0xffffff : 0xffff40);
                TextRenderer.drawString(g, strings[action[1] != 0 ? 15 : 16], viewWidth / 2, Hero.baseY + 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        first.drawValue(g, 4, 0);
        first.drawLabel(g, 4, 0);
        second.drawValue(g, 4, 0);
        second.drawLabel(g, 4, 0);
        g.setClip(0, 0, viewWidth, viewHeight);
        // The flash covers the whole scene. startFlash's colour wins while its frames last, and
        // each frame drawn uses one.
        if (Hero.flashing || flashTicks > 0) {
            g.setColor(flashTicks > 0 ? flashColor : Hero.flashColor);
            g.fillRect(0, 0, viewWidth, viewHeight);
            if (flashTicks > 0) {
                flashTicks--;
            }
        }
    }
}
