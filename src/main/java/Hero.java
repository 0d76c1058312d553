/*
 * Runs one fighter of a two-fighter battle scene: its layout on screen, its sprites, its HP gauge
 * and the animation of each queued attack. The constructor computes panel geometry into statics
 * shared by both fighters. It then loads a background tile strip, or reuses the opponent's, and
 * builds the body, head, overlay and mark sprites before registering the body with the GameScreen.
 * Each tick the screen calls update, which counts down the shared flash and steps HP toward its
 * target. It then advances a state machine (state, frame, stateStart) that spawns effects into the
 * world and tells the opponent when to pose, drain HP or settle. nextAction loads the queued
 * action at GameScreen.actionIndex into the acting fighter; the final wait state sets the static
 * actionDone.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero {

    // ── Core references ───────────────────────────────────────────────────────
    public GameScreen world;           // parent battle screen
    /**
     * Null while the first fighter is built, which only disables tile-strip sharing in the
     * constructor; computeRange, update and the attack code dereference it, so they need both
     * fighters linked.
     */
    public Hero        opponent;       // the other fighter
    public Unit     unitInfo;       // underlying unit data

    // ── Animation / state ─────────────────────────────────────────────────────
    public static final byte STATE_IDLE    = 0;
    /**
     * 0 means idle and does nothing. Kinds 0 and 1 run states 1-5 and 7-10 in update; every other
     * kind runs states 1, 2, 3 and 5 in updateState.
     */
    public byte state = STATE_IDLE;
    /**
     * Counts ticks inside state 3 (and states 7 to 10); each branch tests it against fixed frame
     * numbers, then resets it to 0 when its phase ends.
     */
    public  int   frame;      // animation frame counter

    // ── Rendering ─────────────────────────────────────────────────────────────
    public Sprite[]  digits = new Sprite[2];    // [0]=current value cell, [1]=maximum value cell
    public Sprite   gauge;
    /**
     * Zero unless the strip of a fighter with facing 1 was trimmed to fit; then it is panelX minus
     * the rounded-up strip width, so it is never positive.
     */
    public  int   remainder = 0;  // x shift applied before drawing the tile strip

    // ── Panel geometry (shared by all fighters) ───────────────────────────────
    public  int   totalWidth;  // full tile strip pixel width
    /**
     * Each constructor rewrites these statics from the same inputs (view height, number glyph
     * height and fixed sizes), so both fighters share one layout; clears() zeroes them.
     */
    public static int   barHeight; // stat-bar height in pixels
    public static int   marginX;   // top margin of the panel layout
    public static int   rowHeight; // height of each stat row
    public static  int   padding;   // total vertical padding
    public static int   baseY;     // y anchor for bottom UI

    // ── Battle space geometry ─────────────────────────────────────────────────
    public  int   originX;       // world-x of this fighter's base position
    public  int   baseline;      // world-y of this fighter's feet
    /**
     * Effects aimed at this fighter, and the opponent's projectile targets, are centred on this x.
     */
    public  int   centerX;       // world-x of the body centre

    /**
     * Set to baseline minus half the height of body part 0; hit marks and bubbles anchor here
     * unless headOffset is non-zero.
     */
    public  int   topY;
    /**
     * Filled by computeRange; melee branches move the body by this distance (or a fraction of it),
     * and kind 6 projectiles cross it in flight.
     */
    public  int   rangeWidth;    // full attack distance (px)
    public  int   rangeWidthAlt; // secondary attack distance (px)
    /**
     * The constructor sets it to 26 for classes 0 and 5 and leaves it 0 otherwise. When non-zero,
     * hit marks and icons aim at opponent.baseline minus this value instead of opponent.topY.
     */
    public  int   headOffset;    // pixels from feet to target anchor

    // ── HP gauge values ──────────────────────────────────────────────────────
    public byte currentValue;   
    public byte maxValue;      
    public byte startValue;      
    public byte targetValue;    
    /**
     * Written on the defender by nextAction from byte 5 of an action; targetValue is currentValue
     * minus this value.
     */
    public byte damage;


    /**
     * draining is set by requestDrain on the defender and cleared by update once currentValue
     * reaches targetValue; refilling is set on the attacker when its own target lies above its
     * current value.
     */
    public boolean draining = false;
    public boolean refilling = false;

    // ── Flags ─────────────────────────────────────────────────────────────────
    public boolean hits;        // the blow lands
    /**
     * Both are written by nextAction, each true when its action byte is 0, and stay set until the
     * next action.
     */
    public boolean critical;    // the blow is critical: the enhanced action variant


    // ── Kind ──────────────────────────────────────────────────────────────────
    public byte kind;
    /**
     * These statics are shared by both fighters: setFlash writes all three, and update counts
     * flashTimer down and restores the default colour when it reaches 0.
     */
    public static int flashColor;
    public static boolean flashing;
    public static int flashTimer;

    // ── Background tile strip ─────────────────────────────────────────────────
    public byte   facing; 
    /**
     * A world.now timestamp compared in states 1 and 5. update also refreshes it on the attacker
     * while the defender drains, and on this fighter while refilling, so the final wait only
     * starts once the HP animation is over.
     */
    public long stateStart; 
    /**
     * An index into bgTypes from the world's terrain at the unit's grid cell; the opponent
     * compares its own type against this entry to decide whether to share the strip.
     */
    public  int   tileIndex;   
    /**
     * drawTiles reads indices 0, 1 and 2 as left end, middle and right end, so the strip needs at
     * least three parts.
     */
    public   Sprite[] tiles;   
    /**
     * Starts as the number of strip parts, is forced to 10 in compact mode, and is cut to the
     * number of tiles that cover panelX when wider.
     */
    public  int   tileCount;   
    public   int   tileWidth;  
    public  int   tileHeight; 
    /**
     * Maps each terrain index from world.tileTypeAt to an index into bgNames; the constructor
     * forces index 0 for compact mode or when world flag 0x31 is set.
     */
    public static byte[]  bgTypes; 
    public static String[] bgNames;

    /**
     * Copied from unitInfo in the constructor; head offsets, body image, ranges and the melee
     * branches all switch on it.
     */
    public byte unitClass;

    // Visual components
    public Sprite2 body;            // main figure sprite group
    /**
     * update adds 10 each tick, wrapping at 360, so one sway cycle lasts 36 ticks.
     */
    public int   angle;           // sway phase accumulator (degrees)
    public Sprite2 weapon;          // current weapon/projectile sprite
    public Sprite2 effect;          // bone overlay or kind-10 effect

    public Sprite2[] projectiles;   // spawned projectile effect objects
    public int[]   angles;        // projectile orbit angles (degrees)
    public int   originPx;       // projectile spawn X origin
    public int   originPy;       // projectile spawn Y origin    

    /**
     * headSprite holds one head copy per body part; extraSprite holds one overlay part per
     * animFrames entry; flashSprite is built from extraSprite part 5 in state 3; markSprite is a
     * single part chosen by facing.
     */
    public Sprite2 headSprite;
    public Sprite2 extraSprite;
    public Sprite2 flashSprite;
    public Sprite2 markSprite;
   
    // ── Global flags ──────────────────────────────────────────────────────────
    public static boolean actionDone;
    
    String[] labels;
    /**
     * The strip position drawTiles fills with the middle tile instead of an end cap. It is set to
     * the tile touching panelX (0 for facing 1, the last index otherwise), so only the outer end
     * is capped.
     */
    public  int   lastTile = -1; 
    // ── Static lookup tables ──────────────────────────────────────────────────

    public static byte[][] headOffsets;    
    public static byte[][] headOffsetsAlt; 
    /**
     * -1 means no head sprite; chooseHeadIndex picks a value from the unit's level, and the
     * constructor turns it into the head image name.
     */
    public byte   headIndex = -1;    
    public byte  headFrame = 1;     


    /**
     * Rows of animSets list overlay frame numbers and rows of poseSets list x,y pairs.
     * selectFrames picks one of each, and a row with 6 or 7 frames is paired with a row of 12 or
     * 14 offsets, one pair per frame.
     */
    public static byte[][] animSets;    // animation frame sets
    public static byte[][] poseSets;    // 11 pose-offset sets
    public byte[]    animFrames;  // this fighter's animation frames
    public byte[]    poseFrames;  // this fighter's pose frames
    
    /**
     * Card numbers for which isValidType returns false, which selects the second animation row in
     * selectFrames.
     */
    public static byte[] validTypes;


    // Static initialiser ───────────────────────────────────────────────────────
    static {
        Static.regClass(5);
        // The constructor reads bgTypes, bgNames and the offset tables, so after clears() nulls
        // them cinitclone has to run again before another Hero is built.
        cinitclone();
    }
        
    // ── Constructor ───────────────────────────────────────────────────────────
    public Hero(GameScreen world, Unit unitInfo, Hero opponent, boolean compact)
            throws Exception {
        // opponent is null for the first fighter built and the first fighter for the second; only
        // then can the second share the background strip. compact forces background type 0 and a
        // ten-tile strip.
        this.world     = world;
        this.unitInfo  = unitInfo;
        this.unitClass = unitInfo.unitClass;
        this.opponent  = opponent;
        
        // The gauge starts at the unit's current hp and scales against maxHp; nextAction later
        // sets targets relative to currentValue.
        this.maxValue  = unitInfo.maxHp;
        this.startValue = unitInfo.hp;
        this.currentValue  = startValue;
        this.kind = this.unitInfo.spriteIndexFor(this.unitInfo.currentCard);
        // Must run before the head sprite is built further down, because it sets headIndex, which
        // decides whether a head exists at all.
        this.chooseHeadIndex();
        // ── Panel height calculation ──────────────────────────────────────────
        // If the remaining vertical space is large enough, stretch the bars to
        // fill it; otherwise split what is left into margins, or fall back to a
        // fixed padding when nothing is left.
        int freeHeight;
        // Every fighter recomputes the shared layout from these defaults; padding is twice the
        // number glyph height plus 5.
        padding   = TextRenderer.numberHeight((byte) 0) * 2 + 5;
        rowHeight   = 13;
        barHeight = 60;
        // freeHeight is what remains of the view after one bar, two paddings and two rows. With
        // viewHeight 240 and glyph height 8: padding 21, freeHeight 240-60-42-26 = 112 > 60, so
        // extra = (112-60)/5 = 10. That gives padding 31, rowHeight 23, barHeight 70 and marginX
        // (112-50)/2 = 31, which together fill exactly 240.
        if ((freeHeight = world.viewHeight - barHeight - padding * 2 - rowHeight * 2) > barHeight) {
            int extra = (freeHeight - barHeight) / 5;
            // Caps the growth so each of the five stretched heights (two paddings, two rows, one
            // bar) gains at most 10 px.
            if (extra > 10) extra = 10;
            padding   += extra;
            rowHeight   += extra;
            barHeight += extra;
            marginX     = (freeHeight - extra * 5) / 2;
        } else if (freeHeight >= 0) {
            // Between 0 and barHeight of space left: nothing is stretched and the remainder is
            // split equally above and below.
            marginX = freeHeight / 2;
        } else {
            // The defaults do not fit, so padding falls back to 18 and the top margin is dropped.
            padding = 18;
            marginX   = 0;
        }
        // Top of the bar area: below the top margin, the upper label row and its padding;
        // drawPanel, drawTiles and drawLaneLine all measure from here.
        baseY = marginX + rowHeight + padding;

        // ── Facing direction ──────────────────────────────────────────────────
        this.facing = unitInfo.side == 2 ? (byte)1 : (byte)0;
        this.tileIndex  = world.tileTypeAt(unitInfo.gridX, unitInfo.gridY);
        byte tileType = Hero.bgTypes[this.tileIndex];
        // Type 0 is used regardless of terrain in compact mode or when the world flag is set, so
        // bgNames[0] is loaded.
        if (this.world.hasFlag(0x31) || compact) {
            tileType = 0;  
        }

        // Compares this fighter's (possibly forced) type with the opponent's table entry; on a
        // match the strip parts are reused through a new array, and the width and height are
        // copied.
        if (opponent != null && tileType == bgTypes[opponent.tileIndex]) {
            // Share the opponent's tile strip if it uses the same background type
            this.tiles = new Sprite[opponent.tiles.length];
            System.arraycopy(opponent.tiles, 0, this.tiles, 0, this.tiles.length);
            this.tileWidth  = opponent.tileWidth;
            this.tileHeight = opponent.tileHeight;
        } else {
            // Otherwise load the appropriate background strip
            Sprite2 bg = new Sprite2(bgNames[tileType], Hero.bgNames[0], (byte)1);
            this.tileWidth  = bg.width;
            this.tileHeight = bg.height;
            this.tiles      = bg.parts;
        }
        this.tileCount = this.tiles.length;
        // Compact mode draws exactly 10 tiles, whatever number of parts the strip has.
        if (compact) this.tileCount = 10;
        this.totalWidth = this.tileCount * this.tileWidth;
        // A strip wider than the panel is cut to the fewest tiles covering panelX. With panelX 100
        // and tileWidth 16: 100/16 = 6 plus one for the leftover 4 gives 7. For facing 1,
        // remainder = 100 - 112 = -12 shifts the strip so its overflow is clipped on the panelX
        // side.
        if (this.tileWidth * this.tileCount > this.world.panelX) {
            this.tileCount = world.panelX / this.tileWidth;
            if ((this.world.panelX % this.tileWidth) != 0) ++this.tileCount;
            if (this.facing == 1) {
                this.remainder = this.world.panelX - this.tileWidth * this.tileCount;
                this.lastTile = 0;
            } else {
                this.lastTile = 2;
            }
            this.totalWidth = this.world.panelX;
        }
        // The middle tile goes at index 0 for facing 1 and at the last index otherwise, which is
        // the end next to panelX; drawTiles then caps only the outer end with tiles[0] or
        // tiles[2].
        if (this.facing == 1) this.lastTile = 0;
        else this.lastTile = this.tileCount - 1;
        // Loads the body group before any geometry below reads part widths and heights.
        this.buildSprite();
        // For the right-hand fighter, each body part is rebuilt from itself with argument 1 and
        // re-anchored to the group's width and height. This happens before head and overlay
        // offsets are computed from the part sizes.
        if (this.facing == 1) {
            for (int i = 0; i < this.body.parts.length; i++) {
                this.body.parts[i] = new Sprite(this.body.parts[i], 1);
                this.body.parts[i].applyAnchor(36, this.body.width, this.body.height);
            }
        }
        // Feet sit 6 px above the bottom of the bar area.
        this.baseline = baseY + barHeight - 6;
        int dw = 12;  
        // dw pulls the body into the strip: normally 12 px, but -10 px for class 4 with typeId % 4
        // of 2 or 3. With panelX 120 and totalWidth 100, originX is 32, or 10 in that case.
        if (this.unitClass == 4 && this.unitInfo.typeId % 4 >=  2) dw = -10;  
        this.originX = this.world.panelX - (this.totalWidth - dw);  
        this.centerX = this.originX + (this.body.parts[0].width >> 1);
        
        // Mirror placement to the right of panelX: class 11 is pinned to the right view edge,
        // others end dw px inside the strip's far end. centerX is then measured back from the
        // body's right edge by half the width of part 0.
        if (facing == 1) {
            this.originX = unitClass==11? this.world.viewWidth-body.width : this.world.panelX + (totalWidth - dw) - body.width;
            this.centerX = this.originX  + body.width - (body.parts[0].width >> 1);
        }
        this.topY = this.baseline - (this.body.parts[0].height >> 1);
        // The body joins the world's effect list here. resetPosition repeats the same placement,
        // including the extra 6 px drop for class 11, so keep the two in step.
        this.world.addEffect(this.body);
        this.body.setPos(this.originX, this.baseline - this.body.height);
        if(unitClass==11) this.body.setPos(this.originX, this.baseline+6 - this.body.height);
        this.body.stopped = false;
        this.body.playMode = 0;
        if (unitClass == 5 || unitClass == 0) this.headOffset = 26;  

        // The prefix pads the index to two digits, so headIndex 9 loads "heads_09" and 14 loads
        // "heads_14".
        if (this.headIndex != -1) {

            String headPrefix = this.headIndex >= 10 ? "heads_" : "heads_0";  
            Sprite head = new Sprite(headPrefix+this.headIndex, this.headFrame);

            // Each body part gets its own copy of the head, so every animation pose can carry the
            // head at a different offset.
            Sprite[] headParts = new Sprite[this.body.parts.length];

            for (int j = 0; j < this.body.parts.length; j++) {
                headParts[j] = new Sprite(head, 0); // one copy per body part
            }
            this.headSprite= new Sprite2(headParts);
            for (int part = 0; part < this.body.parts.length; part++) {
                // Pairs are stored flat: part p uses entries 2p and 2p+1, so part 2 reads entries
                // 4 and 5. The class row must hold a pair for every body part.
                int offsetX = headOffsets[this.unitClass][part << 1];
                byte offsetY = headOffsets[this.unitClass][(part << 1) + 1];
                if (this.unitInfo.unitClass < 6) {
                    if (this.unitInfo.typeId % 4>= 2) {
                        offsetX = headOffsetsAlt[this.unitClass][part << 1];
                        offsetY = headOffsetsAlt[this.unitClass][(part << 1) + 1];
                    }
                }
                // Mirrors x inside the part: with part width 40, offset 14 and head width 10, the
                // head moves to 40-14-10 = 16.
                if (this.facing == 1)
                    offsetX = this.body.parts[part].width - offsetX - this.headSprite.width;
                // y is measured up from the bottom of the part: the head's bottom sits offsetY px
                // above the part's bottom, shifted by the part's own position in the group.
                this.headSprite.parts[part].move(offsetX + this.body.parts[part].x, this.body.parts[part].height - this.headSprite.height - offsetY + this.body.parts[part].y);
            }
            // Attaching the head group to the body lets the body draw it together with the
            // matching part.
            this.body.headPart = this.headSprite;
        }
        
        // markSprite is a single-part group whose frame depends on facing; spawnIcons and the
        // critical kind 6 finish spawn copies of it.
        int markFrame = 17;
        if (this.facing == 1) markFrame = 18;

        Sprite[] markParts = new Sprite[1];
        markParts[0] = new Sprite("w" + markFrame, true);
        this.markSprite = new Sprite2(markParts);
        // Must follow the mirroring and head placement, because the overlay parts are positioned
        // from the final body part sizes.
        this.buildAnimSprites();
        

        this.digits[0] = this.world.digits[0];
        this.digits[1] = this.world.digits[1];
        this.gauge      = this.world.gauge;
        // Card 35 gets the "bone" effect that update's state 3 spawns on the opponent; other cards
        // leave effect null until kind 10 assigns one.
        if (this.unitInfo.currentCard == 35) {
            this.effect = new  Sprite2("bone");
        }
        // Kinds 3 and 4 use kind3Weapon, 5 and 6 use kind5Weapon, 7 and 8 use kind7Weapon; any
        // other kind keeps weapon null, which updateState checks before centring on it.
        if (this.kind != 3 && this.kind != 4) {
            if (this.kind == 5 || this.kind == 6) this.weapon = new Sprite2(this.world.kind5Weapon);
            else if (this.kind == 7 || this.kind == 8) this.weapon = new Sprite2(this.world.kind7Weapon);
        } else weapon = new Sprite2(this.world.kind3Weapon);

    }

    /**
     * Needs both fighters built and linked, since it reads the opponent's origin and part widths.
     * For facing 0 with originX 30 and part 3 40 wide, fromX is 70. An opponent at 150 with body
     * width 60 and part 0 40 wide gives toX = 150+60-40+5 = 175, so rangeWidth is 105.
     */
    public final void computeRange() {
        int fromX = this.originX + this.body.parts[3].width;
        int toX = this.opponent.originX + this.opponent.body.width;
        toX -= this.opponent.body.parts[0].width;
        toX += 5;
        // The mirrored case measures from the body's right edge minus part 3, toward the
        // opponent's origin plus part 0 minus 5.
        if (this.facing == 1) {
            fromX = this.originX + this.body.width - this.body.parts[3].width;
            toX = this.opponent.originX + this.opponent.body.parts[0].width - 5;
        }
        this.rangeWidth = toX - fromX;
        this.rangeWidthAlt = this.rangeWidth;
        // Only class 0 gets a separate critical reach: it measures from part 8 to the centre of
        // the opponent's part 0, so its body needs at least nine parts; other classes reuse
        // rangeWidth.
        if (this.unitClass == 0) {
            int altFromX = 0;
            int altToX = 0;
            if (this.facing == 1) {
                altFromX = this.originX + this.body.width - this.body.parts[8].width;
                altToX = this.opponent.originX + (this.opponent.body.parts[0].width >> 1);
                
            }  else {
                altFromX = this.originX + this.body.parts[8].width;
                altToX = this.opponent.originX + this.opponent.body.width - (this.opponent.body.parts[0].width >> 1);  
            }
            this.rangeWidthAlt = altToX - altFromX;
        }
    }

    /**
     * The first image name depends on side and typeId, the second on unitClass. Side 1 selects
     * palette 0, any other side palette 1.
     */
    private final void buildSprite()throws Exception {
        String image = null;
        int palette = 1;
        if (this.unitInfo.side == 1) {
            palette = 0;
        }
        int index = this.unitInfo.typeId;
        // typeIds are folded so several ids share one image: pairs 0-23 map to the listed indices,
        // 24-27 join 8, and 28-43 map in groups of four to 28, 32, 36 and 40; larger ids pass
        // through unchanged. For example, typeId 11 on side 2 loads "ef9".
        switch (index) {
            case 0:
            case 1:
                index = 0;
                break;
            case 2:
            case 3:
                index = 1;
                break;
            case 4:
            case 5:
                index = 4;
                break;
            case 6:
            case 7:
                index = 5;
                break;
            case 8:
            case 9:
                index = 8;
                break;
            case 10:
            case 11:
                index = 9;
                break;
            case 12:
            case 13:
                index = 12;
                break;
            case 14:
            case 15:
                index = 13;
                break;
            case 16:
            case 17:
                index = 16;
                break;
            case 18:
            case 19:
                index = 17;
                break;
            case 20:
            case 21:
                index = 20;
                break;
            case 22:
            case 23:
                index = 21;
                break;
            case 24:
            case 25:
            case 26:
            case 27:
                index = 8;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                index = 28;
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                index = 32;
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                index = 36;
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                index = 40;
                break; 
            default:
                break;
        }
        if (this.unitInfo.side == 2) {
            image = "ef" + index;
        } else {
            image = "pf" + index;
        }
        // The second name starts at four times the class, with overrides for class 6 and for the
        // higher typeIds of classes 0, 1, 3 and 4. For example, class 3 with typeId 14 uses "f13"
        // instead of "f12".
        index = this.unitClass * 4;
        if (this.unitClass == 6) index = 8;
        if (this.unitClass == 0 && this.unitInfo.typeId >= 2) index = 1;
        if (this.unitClass == 1 && this.unitInfo.typeId >= 6) index = 5;
        if (this.unitClass == 3 && this.unitInfo.typeId >= 14) index = 13;
        if (this.unitClass == 4 && this.unitInfo.typeId >= 18) index = 17;
        this.body = new Sprite2(image, "f" + index, (byte)palette);
    }

    /**
     * Called from update once a drain reaches a target of 0 or less. The body leaves the world,
     * and a banner and a dust sprite take its place, centred on centerX with their bottoms on the
     * baseline.
     */
    public final void showDefeat() {
        this.world.removeEffect(this.body);
        Sprite2 spawned = Sprite2.spawn(this.world.bannerSprite, 0, 0, 0, 1, 100, (byte)0);
        spawned.setPos(this.centerX - (spawned.width >> 1), this.baseline - spawned.height);
        this.world.addEffect(spawned);
        spawned = Sprite2.spawn(this.world.dustSprite, 0, 0, -1, 1, 200, (byte)0);
        spawned.setPos(this.centerX - (spawned.width >> 1), this.baseline - spawned.height);
        this.world.addEffect(spawned);
    }

    /**
     * Writes the shared statics, so a flash started by either fighter shows for both; update
     * decrements flashTimer once per call and restores the default colour at 0.
     */
    public final void setFlash(int color, int duration, boolean flag) {
        flashing = flag;
        flashTimer = duration;
        flashColor = color;
    }

    /**
     * Returns the body to its constructor placement: feet on the baseline at originX, with class
     * 11 dropped 6 px as in the constructor.
     */
    public final void resetPosition() {
        this.body.setPos(this.originX, this.baseline - this.body.height);
        if(unitClass==11) this.body.setPos(this.originX, this.baseline+6 - this.body.height);
    }

    /**
     * Fills a 2 px line across the given width for one lane of height span below baseY. With span
     * 20 and lane 1, the line sits at baseY+20 when atTop, or at baseY+20+10-1 = baseY+29, roughly
     * mid-lane, otherwise.
     */
    public static final void drawLaneLine(Graphics g, int x, int width, int lane, int span, boolean atTop) {
        if(atTop) {
            g.fillRect(x, baseY + span * lane, width, 2);
        } else {
            g.fillRect(x, baseY + span * lane + (span >> 1) - 1, width, 2);
        }
    }

    /**
     * The attack timeline for kinds other than 0 and 1. State 1 waits 100 ms, state 2 winds up for
     * 10 ticks, state 3 plays the kind's branch, and state 5 waits 500 ms before setting
     * actionDone. Every state 3 branch leaves through frame 0, idle animation, state 5 and a fresh
     * stateStart.
     */
    public final void updateState() {
        switch (this.state) {
            default:
                break;
            case 1:
                if (this.world.now - this.stateStart >= 100L) {
                    this.body.setAnim(1, false);
                    this.state = 2;
                    this.body.animIndex = 1;
                }
                break;
            case 2: {
                boolean reload = false;
                // body.ticks doubles as the wind-up counter: effects fire on its first tick, and
                // it is reset to 0 when the state is left so later users start from zero.
                if (this.body.ticks == 0) {
                    if (!this.critical && this.unitClass != 11) {
                        this.spawnEffect(this.centerX, this.baseline - this.body.parts[2].height, 100);
                    }
                    if (this.kind == 6) {
                        this.addGroundEffect(this.centerX, this.baseline, true);
                    }
                    if (this.kind == 5) {
                        this.addGroundEffect(this.opponent.centerX, this.baseline, true);
                    }
                    this.showWarning();
                }
                this.body.ticks++;
                // Ten ticks of wind-up: ticks 0 to 9 stay in state 2, and the tick that reaches 10
                // switches to animation 2 and state 3.
                reload = this.body.ticks >= 10;
                if (reload) {
                    this.body.ticks = 0;
                    this.body.setAnim(2, false);
                    this.body.animIndex = 1;
                    this.state = 3;
                }
                break;
            }
            case 3: {
                // Projectile targets are centred on the opponent when a weapon exists. midW is
                // half the opponent's first part width less 5, and is used to spread landing
                // spots.
                int targetX = this.opponent.centerX;
                if (this.weapon != null)
                    targetX = this.opponent.centerX - (this.weapon.width >> 1);
                int midW = (this.opponent.body.parts[0].width >> 1) - 5;
                int count = 1;
                int diff = 0;

                // Kind 10 timeline, one frame per tick: 0 opens with a flash and an effect on the
                // opponent; 6 resolves hit or miss and spawns a new effect; 7-15 shake it; 16-18
                // pull it back, move it to the attacker and remove it. 19 adds a bubble, and 36
                // finishes, for 37 ticks in all.
                if (this.kind == 10){
                    if(frame == 0){
                        setFlash(0xDC0028, 2, false);
                        spawnEffectAt(this.opponent.centerX, this.opponent.baseline, 100, (byte)7, 60);
                    }
                    if (frame == 6) {
                        if (this.hits) {
                            addBurst(this.opponent.centerX, this.baseline, true);
                            addSpark(this.opponent.centerX, this.opponent.baseline - this.world.dustSprite.height, true);
                            addHitMark(this.opponent.centerX, this.opponent.topY, true);

                            world.startShake(200, true);
                            this.opponent.setPose(4);
                            this.opponent.requestDrain();
                        }  else  this.opponent.resetToIdle();

                        this.effect = this.spawnEffectAt(this.opponent.centerX, this.opponent.baseline, 100, (byte)7, 60);
                        this.effect.animIndex = 0;
                    }
                    // Alternates swayX between +2 and -2 each tick, odd frames giving -2, for a
                    // visible shudder.
                    if (this.frame > 6 && this.frame <= 15) {
                        int ff = (this.frame & 1) == 0 ? 1 : -1;
                        this.effect.swayX = 2 * ff;
                    }
                    // Shifts the effect back toward the attacker by half the attack distance.
                    if (this.frame == 16)
                        this.effect.setPos(this.effect.pixelX - (this.rangeWidth >> 1), this.effect.pixelY);
                    if (this.frame == 17) {
                        this.effect.setPos(this.originX + 17, this.topY - 5);
                        this.body.setAnim(3, false);
                    }
                    if (this.frame == 18)
                        this.effect.alive = false;
                    if (this.frame == 19){
                        if(unitClass==11){
                            this.body.setAnim(4, false);
                        }
                        this.addBubble((byte)4, this.originX + 23, this.topY + 3);

                        if(hits) {
                            world.startShake(200,false);
                        }
                    }
                    if(frame == 36){
                        frame= 0;
                        this.body.setAnim(0, false);
                        this.state = 5;
                        this.stateStart = this.world.now;
                    }
                    this.frame++;
                    return;
                }
                // Both kinds resolve at frame 14 and finish at frame 20. mx is the midpoint
                // between the centres and quarter a quarter of the gap; with centres 40 and 200
                // they are 120 and 40.
                if(this.kind ==11 || this.kind ==12){
                    // mx is recomputed every tick, so the additions below do not accumulate: frame
                    // 7 gives 160 and frame 10 gives 200, the opponent's centre in this example.
                    int quarter = (this.opponent.centerX - this.centerX) / 4;
                    int mx = this.centerX + (this.opponent.centerX - this.centerX) / 2;
                    if(this.kind ==11) {
                        // Kind 11 sprinkles effects within ±20 px horizontally and ±15 px
                        // vertically of the opponent on frames 0 to 10; frame 1 decides the
                        // opponent's reaction.
                        if(this.frame <= 10){
                            spawnEffect(this.opponent.centerX + ResourceLoader.randomBetween(-20, 20), this.opponent.topY + ResourceLoader.randomBetween(-15, 15), 50);
                            if (this.frame == 1) {
                                if(this.hits) {
                                    if(this.critical) this.setFlash(0, 18, true);
                                    world.startShake(500,false);
                                    this.opponent.setPose(8);
                                }else {
                                    this.opponent.resetToIdle();
                                }
                            }
                        }
                    }else if(kind ==12){
                        if(this.frame == 5 || this.frame == 7 || this.frame == 10){
                            if(this.frame == 7) mx +=quarter;
                            if(this.frame == 10) mx += 2 * quarter;

                            addBurst(mx, this.baseline, true);
                            addIcon(mx, this.baseline, 200, false);

                            world.startShake(100,true);

                            if(this.critical && this.frame == 5) this.setFlash(0, 18, true);
                        }
                    }

                    // Only kind 12 adds a hit mark, shake and pose here; both kinds start the
                    // defender's drain on a hit.
                    if (this.frame == 14) {
                        if (this.hits) {
                            if(this.kind ==12){
                                addHitMark(this.opponent.centerX, this.opponent.topY, true);
                                world.startShake(200, false);
                                this.opponent.setPose(4);
                            }
                            this.opponent.requestDrain();
                        } else {
                            if(this.kind ==12){
                                this.opponent.resetToIdle();
                            }
                        }

                    }
                   
                    if (this.frame == 20) {
                        this.frame = 0;
                        this.body.setAnim(0, false);
                        this.state = 5;
                        this.stateStart = this.world.now;
                    }
                    this.frame++;
                    return;
                }

                // Orbit or landing projectiles: everything is spawned at frame 1, and the branch
                // ends on the tick that finds projectile 0 no longer alive.
                if (this.kind == 3 || this.kind == 4 || this.kind == 7 || this.kind == 8) {
                    // The orbit radius is never below 20 px; a critical kind 3 sets it to 0 at
                    // frame 1 so its three projectiles share angle 0.
                    int radius = midW < 20 ? 20 : midW;
                    if(this.frame == 1){
                        int rX = targetX;
                        this.originPx = targetX;
                        this.originPy = this.opponent.baseline - this.weapon.height;

                        // Kinds 4 and 8 spawn three projectiles spaced 120 degrees apart and start
                        // their orbit centre 5 px higher.
                        if(this.kind ==4 || this.kind ==8){
                            count = 3;
                            this.originPy -= 5;
                        }
                        if(this.critical && this.kind ==3){
                            count = 3;
                            radius = 0;
                        }
                        this.projectiles = new Sprite2[count];
                        this.angles = new int[count];
                        for (int g = 0; g < this.projectiles.length; g++) {
                            if(radius != 0) this.angles[g] = g * 120;
                            // A non-critical kind 4 rotates the three start angles by 210 degrees:
                            // 0, 120 and 240 become 210, 330 and 90.
                            if(!this.critical && this.kind ==4){
                                this.angles[g] += 210;
                                this.angles[g] %= 360;
                            }
                            this.projectiles[g] = Sprite2.spawn(this.weapon, 0, 0, 0, 3, 100, (byte)0);
                            if(this.kind ==8 || this.kind == 4){
                                // Places a projectile on an ellipse around originPx/originPy: the
                                // shift by 10 divides by 1024, and the extra division by 3
                                // flattens the vertical swing to a third of the horizontal one.
                                this.projectiles[g].setPos(this.originPx + (radius * TextScreen.cos(this.angles[g]) >> 10), this.originPy + (radius * TextScreen.sin(this.angles[g]) / 3 >> 10));
                            }else {
                                // Critical kinds 3 and 7 start one attack distance behind the
                                // landing point and slide a quarter of it per tick; frame 5 snaps
                                // them onto the landing spots.
                                if (this.critical) {
                                    this.projectiles[g].setPos(rX - this.rangeWidth, this.opponent.baseline - this.projectiles[g].height);
                                    this.projectiles[g].horizontalSpeed = this.rangeWidth / 4;
                                    this.projectiles[g].animIndex = -1;
                                } else {
                                    this.projectiles[g].setPos(rX, this.opponent.baseline - this.projectiles[g].height);
                                }
                                // Landing spots: projectile 0 at targetX, projectile 1 at
                                // targetX+midW, any later one at targetX-midW.
                                rX = g == 0 ? targetX + midW : targetX - midW;
                            }
                            this.projectiles[g].foreground = true;
                            this.world.addEffect(this.projectiles[g]);
                        }
                        // On a miss the opponent plays its evade reaction at once; a non-critical
                        // kind 7 hit starts an 18-tick flash instead.
                        if (!this.hits) {
                            this.opponent.resetToIdle();
                        } else {
                            if(!this.critical && this.kind == 7) this.setFlash(0, 18, true);
                        }
                    }
                    if (this.critical) {
                        if(this.kind ==7 || this.kind ==3) {
                            if (this.frame == 5) {
                                int landX = targetX;
                                for (int d = 0; d < this.projectiles.length; d++) {
                                    this.projectiles[d].setPos(landX, this.opponent.baseline - this.projectiles[d].height);
                                    landX = d == 0 ? targetX + midW : targetX - midW;
                                    this.projectiles[d].horizontalSpeed = 0;
                                    this.projectiles[d].animIndex = 2;
                                }
                            }
                        }
                    }
                    // projectiles is only null if frame 1 never ran, so everything here starts at
                    // frame 2.
                    if (this.frame > 1 && this.projectiles != null) {
                        if (this.critical && this.kind ==7) {
                            if (this.frame == 2) {
                                this.projectiles[0].animIndex = 4;
                                world.startShake(600, false);
                                this.setFlash(0, 22, true);
                                this.opponent.setPose(10);
                            }

                            // A critical kind 7 jitters projectile 0 across the opponent's
                            // half-width each tick and drops a dust spark on even frames.
                            int halfWidth = this.opponent.body.parts[0].width >> 1;
                            int hitX = targetX + ResourceLoader.randomBetween(-halfWidth, halfWidth);
                            this.projectiles[0].setPos(hitX, this.projectiles[0].pixelY);

                            if ((frame & 1) == 0) {
                                Sprite2 spark = Sprite2.spawn(this.world.dustSprite, 0, 0, -1, 1, 200, (byte)0);
                                spark.setPos(hitX, this.opponent.baseline - spark.height);
                                spark.foreground = true;
                                this.world.addEffect(spark);
                            }
                        }
                        if(this.kind ==4 || this.kind ==8) {
                            if (this.frame == 2) {
                                for (int i = 0; i < this.projectiles.length; i++) {
                                    if (this.critical) this.projectiles[i].animIndex = 6;
                                    else this.projectiles[i].animIndex = 3;
                                }
                                if(this.critical && this.kind ==8) {
                                    world.startShake(900, false);
                                    this.opponent.setPose(16);
                                    this.setFlash(0, 34, true);
                                }
                            }
                            if (this.critical && this.kind == 4) {
                                if (this.frame == 2) {
                                    this.setFlash(0, 34, true);
                                }
                                if (this.frame == 22) {
                                    world.startShake(500, false);
                                    this.opponent.setPose(8);
                                    addIcon(opponent.centerX,opponent.baseline, 500, false);
                                }
                            }
                            // The orbit is redrawn every tick; kind 8 and a critical kind 4
                            // advance 30 degrees per tick, which is one revolution in 12 ticks.
                            for (int f = 0; f < this.projectiles.length; f++) {
                                this.projectiles[f].setPos(
                                        this.originPx + (radius * TextScreen.cos(this.angles[f]) >> 10),
                                        this.originPy + (radius * TextScreen.sin(this.angles[f]) / 3 >> 10)
                                );
                                if (this.kind == 8 || (this.critical && this.kind == 4)) {
                                    this.angles[f] += 30;
                                    this.angles[f] %= 360;
                                }
                                if (this.kind == 8) {
                                    if (this.frame % 6 == 0) {
                                        Sprite2 spark = Sprite2.spawn(this.world.dustSprite, 0, 0, -1, 1, 200, (byte)0);
                                        spark.setPos(this.projectiles[f].pixelX, this.projectiles[f].pixelY + this.projectiles[f].height - spark.height);
                                        this.world.addEffect(spark);
                                    }
                                }
                            }
                        }
                        // Projectile 0's lifetime ends the attack: a hit shakes and poses the
                        // opponent and starts its drain. A critical kind 3 adds a stronger shake
                        // and a screen flash.
                        if (!this.projectiles[0].alive) {
                            if(this.hits) {
                                if (this.kind == 3 || this.kind == 4) {
                                    addHitMark(this.opponent.centerX, this.opponent.topY, true);
                                }
                                world.startShake(100, false);
                                this.opponent.setPose(2);
                                if (this.critical && this.kind == 3) {
                                    world.startShake(200, false);
                                    this.opponent.setPose(4);
                                    world.startFlash(3, 0);
                                }
                                this.addSpark(this.opponent.centerX, this.opponent.baseline - this.world.dustSprite.height, true);
                                this.opponent.requestDrain();
                            }

                            this.frame = 0;
                            this.body.setAnim(0, false);
                            this.state = 5;
                            this.stateStart = this.world.now;
                            return;
                        }
                    }
                    this.frame++;

                }else if (this.kind == 5 || this.kind == 6) {
                    // Column-stacked projectiles. Kind 6 launches from the attacker and flies for
                    // 2 ticks; kind 5 starts at the target with a 1-tick flight.
                    int shots = 2;
                    // The per-tick flight step i is the attack distance divided by the flight
                    // ticks; critical attacks use rangeWidthAlt, which equals rangeWidth except
                    // for class 0.
                    int sep = this.critical ? this.rangeWidthAlt : this.rangeWidth;
                    int flightTicks = 2;
                    if(this.kind ==5) flightTicks =1;
                    int i = 0;

                    int scx = this.facing == 1 ? this.centerX - this.weapon.width : this.centerX;
                    if(this.kind ==5) scx = targetX;

                    if (flightTicks != 0) i = sep / flightTicks;
                    if (this.frame == 1) {
                        this.originPx = targetX;
                        this.originPy = this.opponent.baseline - this.weapon.height;
                        if (this.kind == 6) {
                            // Kind 6 launches 3 projectiles (6 when critical), kind 5 launches 2
                            // (3 when critical).
                            shots = 3;
                            if (this.critical) shots = 6;
                        } else {
                            if (this.critical) shots = 3;
                        }
                        this.projectiles = new Sprite2[shots];
                        int y = this.originPy;
                        for (int n = 0; n < this.projectiles.length; n++) {
                            this.projectiles[n] = Sprite2.spawn(this.weapon, 0, 0, 0, -1, 100, (byte)0);
                            this.projectiles[n].setPos(scx, y);
                            this.projectiles[n].stopped = false;
                            this.projectiles[n].foreground = true;
                            this.world.addEffect(this.projectiles[n]);
                            // Stacks projectiles upward, overlapping by 1 px; after the third, a
                            // second column starts back at originPy, offset half a weapon width.
                            y -= this.weapon.height - 1;
                            if (n == 2) {
                                y = this.originPy;
                                scx += this.facing == 1 ? this.weapon.width >> 1 : -(this.weapon.width >> 1);
                            }
                        }
                    }
                    if (this.frame > 1 && this.projectiles != null) {
                        // Landing jitter is at most ±15 px, or half the opponent's first part
                        // width if smaller.
                        int spread = this.opponent.body.parts[0].width >> 1;
                        if (spread > 15) spread = 15;
                        int landX 
                            = targetX + ResourceLoader.randomBetween(-spread, spread);
                        for (int d = 0; d < this.projectiles.length; d++) {
                            // Projectile 3 heads the second column, so it rolls a fresh landing x;
                            // projectiles 0 and 3 land exactly on it, the rest within a further ±5
                            // px.
                            if (d == 3) landX = targetX + ResourceLoader.randomBetween(-spread, spread);
                            this.projectiles[d].ticks++;
                            diff = 0;
                            if (d != 0 && d != 3) diff = ResourceLoader.randomBetween(-5, 5);
                            // After flight the projectile is pinned at its landing spot each tick;
                            // during flight kind 6 advances by the step i, and projectile 0 trails
                            // dust.
                            if (this.projectiles[d].ticks > flightTicks) {
                            	if (this.critical && this.kind ==6) {
                                    // A critical kind 6 holds its projectiles 18 ticks after
                                    // landing. On that tick they are launched sideways at 8 px per
                                    // tick, the first column one way and the second the other, and
                                    // are no longer repositioned afterwards.
                                    if(projectiles[d].ticks>(flightTicks+18)) continue;
                                    if(projectiles[d].ticks==(flightTicks+18)) {
                                        if (d >= 3) {
                                            projectiles[d].horizontalSpeed = 8;
                                        } else {
                                            projectiles[d].horizontalSpeed = -8;
                                        }
                                        // Projectile 0 also triggers a white flash and three marks
                                        // over the opponent, spawned with lanes 0, 6 and -6.
                                        if (d == 0) {
                                            this.setFlash(0xffffff, 9, true);
                                            for (int k = 0; k < 3; k++) {
                                                int markX = this.opponent.centerX - (this.markSprite.width >> 1);
                                                int markY    = this.opponent.baseline - this.projectiles[0].height - (this.projectiles[0].height >> 1);
                                                int lane = 0;
                                                if (k == 1) lane = 6;
                                                if (k == 2) lane = -6;
                                                Sprite2 mark = Sprite2.spawn(this.markSprite, 0, lane, 0, 2, 100, (byte)0);
                                                mark.setPos(markX, markY);
                                                mark.foreground = true;
                                                this.world.addEffect(mark);
                                            }
                                        }
                                    }
                                }
                                this.projectiles[d].setPos(landX + diff, this.projectiles[d].pixelY);
                                // A critical kind 5 pushes the opponent's swayX down by the ticks
                                // since landing until it reaches -12 or below; class 11 opponents
                                // are not pushed.
                                if (d == 0 && this.critical && this.kind ==5 && this.opponent.unitInfo.unitClass != 11 && this.opponent.body.swayX > -12) {
                                    this.opponent.body.swayX = this.opponent.body.swayX - (this.projectiles[d].ticks - flightTicks);
                                }
                            } else {
                                if (this.kind ==6) {
                                    this.projectiles[d].setPos(this.projectiles[d].pixelX + i, this.projectiles[d].pixelY);
                                    if (d == 0) {
                                        addSpark(this.projectiles[d].pixelX, this.projectiles[d].pixelY + this.projectiles[d].height - this.world.dustSprite.height, false);
                                    }
                                }

                                // On landing the projectile stops and switches to animation 3, or
                                // 6 when critical; projectile 0 also sets the opponent's reaction.
                                if (this.projectiles[d].ticks == flightTicks) {
                                    this.projectiles[d].stopped = true;
                                    this.projectiles[d].animIndex = 3;
                                    if (this.critical) this.projectiles[d].animIndex += 3;
                                    if (d == 0) {
                                        if (this.hits) {
                                            this.opponent.setPose(8);
                                        }else 
                                            this.opponent.resetToIdle();
                                        if (this.critical){
                                            this.opponent.setPose(20);
                                            this.world.startShake(300, false);
                                        } 
                                    }
                                }
                            }
                        }

                        // The end of projectile 0 ends the attack; a hit first clears any push
                        // applied to the opponent, with a shake, then adds the spark and hit mark
                        // and starts the drain.
                        if (!this.projectiles[0].alive) {
                            if (this.hits) {
                                if (this.opponent.body.swayX != 0) {
                                    this.opponent.body.swayX = 0;
                                    this.world.startShake(200, false);
                                }
                                addSpark(this.opponent.centerX - (this.world.dustSprite.width >> 1), this.opponent.baseline - this.world.dustSprite.height, false);
                                addHitMark(this.opponent.centerX, this.opponent.topY, false);
                                this.opponent.requestDrain();
                            }
                            this.frame = 0;
                            this.body.setAnim(0, false);
                            this.state = 5;
                            this.stateStart = this.world.now;
                            return;
                        }
                    }
                    this.frame++;
                }
                
                break;
            }
            // The last wait of updateState kinds lasts 500 ms of world time; a miss returns the
            // opponent from its evade pose.
            case 5:
                if (this.world.now - this.stateStart >= 500L) {
                    Hero.actionDone = true;
                    this.state = 0;
                    if (!this.hits) this.opponent.settle();
                }
                break;
        }
    }

    /**
     * Spawns a ground sprite centred on ix with its bottom on iy; flag puts it in the foreground
     * layer.
     */
    public final void addGroundEffect(int ix, int iy, boolean flag) {
        Sprite2 ground = Sprite2.spawn(this.world.groundSprite, 0, 0, 0, 3, 100, (byte)0);
        ground.setPos(ix - (ground.width >> 1), iy - ground.height);
        ground.foreground = flag;
        this.world.addEffect(ground);
    }

    /**
     * Unlike the other helpers this does not centre: ix,iy is the spark's top-left, so callers
     * subtract the dust sprite's half width and height themselves.
     */
    public final void addSpark(int ix, int iy, boolean flag) {
        Sprite2 spark = Sprite2.spawn(this.world.dustSprite, 0, 0, -1, 1, 200, (byte)0);
        spark.setPos(ix, iy);
        spark.foreground = flag;
        this.world.addEffect(spark);
    }

    /**
     * Centres the burst horizontally on ix and sits its bottom on iy, using the shared burst
     * sprite's size.
     */
    public final void addBurst(int ix, int iy, boolean flag) {
        Sprite2 burst = Sprite2.spawn(this.world.burstSprite, 0, 0, 0, 3, 100, (byte)0);
        burst.setPos(ix - (this.world.burstSprite.width >> 1), iy - this.world.burstSprite.height);
        burst.foreground = flag;
        this.world.addEffect(burst);
    }

    /**
     * Shortcut for a 24 px effect with render flags 3.
     */
    public final Sprite2 spawnEffect(int x, int y, int lifetime) {
        return spawnEffectAt(x, y, lifetime, (byte)3, 24);
    }

    /**
     * Spawns a sourceless square sprite of the given size, centred vertically on y with its left
     * edge at x: y 100 with size 60 puts the top at 70. It is returned so callers such as kind 10
     * can keep moving it.
     */
    public final Sprite2 spawnEffectAt(int x, int y, int lifetime, byte renderFlags, int size) {
        Sprite2 ret = Sprite2.spawn(null, 0, 1, 0, 1, lifetime,renderFlags);
        ret.setPos(x, y - size / 2);
        ret.height = size;
        ret.width = size;
        ret.foreground = true;
        world.addEffect(ret);
        return ret;  
    }

    /**
     * Spawns a sourceless foreground sprite with render flags 6 at x,y; friend selects -3 instead
     * of 3 as the second spawn argument.
     */
    public final void addIcon(int x, int y,int time,boolean friend) {

        Sprite2 ret = Sprite2.spawn(null, friend? -3 :3, 0, 0, 0, time, (byte)6);
        
        ret.setPos(x, y);
        ret.foreground = true;
        world.addEffect(ret);

    }

    /**
     * Centres the banner sprite on ix,iy in both axes; flag selects the foreground layer.
     */
    public final void addHitMark(int ix, int iy, boolean flag) {
        Sprite2 mark = Sprite2.spawn(this.world.bannerSprite, 0, 0, 0, 1, 100, (byte)0);
        int y=iy - (mark.height >> 1);
        if(headOffset != 0 && opponent.unitInfo.unitClass != 11)  y= iy - (mark.height >> 1);
        mark.setPos(ix - (mark.width >> 1), y);
        mark.foreground = flag;
        this.world.addEffect(mark);

    }

    /**
     * Places bubble type 2 at the opponent's centre x and top; used on critical melee hits.
     */
    public final void addBubbleOnOpponent() {
        this.addBubble((byte)2, this.opponent.centerX, this.opponent.topY);
    }

    /**
     * Spawns a sourceless foreground sprite of the given type that lives 400 units at x,y.
     */
    public final void addBubble(byte type, int x, int y) {

        Sprite2 bubble = Sprite2.spawn(null, 0, 0, 0, 1, 400,type);
        bubble.setPos(x, y);
        bubble.foreground = true;
        world.addEffect(bubble);
    }
    

    /**
     * Spawns up to three marks around a point. The first starts at centerX (ending there for
     * facing 1), and later ones step 10 px back toward the attacker's side. Mark 1 sits half a
     * mark higher with dy +2, mark 2 half a mark lower with dy -2, and any further mark stays
     * level with dy 0.
     */
    public final void spawnIcons(int count, int centerX, int baseY, int baseLane, int duration) {
        for (int i = 0; i < count; i++) {
            int dy=0;

            int ex = facing == 1 ? centerX - this.markSprite.width : centerX;
            int ey = baseY - (this.markSprite.height >> 1);
            if(i!=0) ex += facing == 1 ? 10 : -10;
            if(i==1){
                dy=+2;
                ey -=(this.markSprite.height>>1);
            }
            if(i==2){
                dy=-2;
                ey +=(this.markSprite.height>>1);
            }
            Sprite2 mark = Sprite2.spawn(this.markSprite, baseLane, dy, 0, 1, duration, (byte)0);
            
            mark.setPos(ex, ey);
            mark.foreground = true;
            this.world.addEffect(mark);
        }
    }

    /**
     * Called once per tick in this order: flash countdown, HP animation, attack state machine,
     * then idle sway. Kinds 0 and 1 run the inline melee machine below; all other kinds delegate
     * to updateState.
     */
    public final void update() {
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer == 0) {
                flashing = false;
                flashColor = 0x88D7FF;
            }
        }
        // Drains 4 per tick, 8 against a class 11 attacker and 99 against a kind 11 attacker,
        // clamping at the target. Current 30 toward 21 in steps of 4 gives 26, 22, then 21.
        if (this.draining && this.currentValue > this.targetValue) {
            if(opponent.kind ==11){
                this.currentValue -= 99;

            }else if(opponent.unitInfo.unitClass ==11){
                this.currentValue -= 8;

            }else {
                this.currentValue -= 4;
            }
            if (this.currentValue <= this.targetValue) {
                this.currentValue = this.targetValue;
                this.draining = false;
                // A drain that ends at 0 or below shows the defeat effects and removes the body.
                if (this.targetValue <= 0){
                     this.showDefeat();
                }
            }
            // Keeps pushing the attacker's stateStart forward while draining, so its final wait
            // only counts from the end of the drain.
            opponent.stateStart = this.world.now;
        }
        // The attacker's own gain from action byte 6, added 4 per tick up to the target; its
        // stateStart is refreshed the same way.
        if(this.refilling){
            this.currentValue += 4;
            if(this.currentValue>=this.targetValue) {
                this.currentValue=targetValue;
                this.refilling = false;
            }
            this.stateStart = this.world.now;
        }
        if (this.kind != 0 && this.kind != 1) {
            updateState();
        } else {
            switch (this.state) {
                default:
                    break;
                // Melee start: after 200 ms, an overlay attack plays animation 4 and classes 2, 6
                // and 7 go to the approach state 7; the rest play animation 1. The last two
                // branches go to state 2.
                case 1:
                    if (this.world.now - this.stateStart >= 200L) {
                        if(this.hasExtraAnim()) {
                            this.body.setAnim(4, false);
                            this.state = 2;
                        }else if(this.unitClass ==2 || unitClass == 6 || unitClass==7) {
                                this.state = 7;
                        }else {
                            this.body.setAnim(1, false);
                            this.state = 2;
                        }
                    }
                    break;
                case 2: {
                    boolean reload = false;
                    // On the first wind-up tick class 8 adds a ground effect and creeps 1 px per
                    // tick with a sign set by facing; a critical attack also shows its warning
                    // banner.
                    if (this.body.ticks == 0) {
                        if (this.unitClass == 8) {
                            this.addGroundEffect(this.centerX, this.baseline,true);
                            this.body.animIndex = 3;
                            this.body.horizontalSpeed = this.facing == 1 ? 1 : -1;
                        }else {
                            this.body.animIndex = 1;
                        }
                        this.showWarning();
                    }

                    if(!this.critical && this.unitClass == 0){
                        if(this.unitInfo.typeId >=2 && this.body.phase ==2){
                            this.world.startShake(600, true);
                        }
                    }
                    // The wind-up ends once body.animIndex, set to 1 or 3 on entry, has fallen to
                    // 0 or below; class 0 shakes on the way out and class 8 stops creeping.
                    reload = this.body.animIndex <= 0;
                    this.body.ticks++;
                    if (reload) {
                        if(this.unitClass == 0){
                            this.world.startShake(200, false);
                        }
                        if (this.unitClass == 8)this.body.horizontalSpeed = 0;
                        this.body.ticks = 0;
                        this.state = 3;
                    }
                    break;
                }
                case 3: {
                    boolean done = false;
                    int strike = 0;
                    // Critical melee uses rangeWidthAlt as its travel distance. Strikes land on
                    // the tick strike is set to 1, and the state ends when frame reaches
                    // lastFrame.
                    int dist = this.critical ? this.rangeWidthAlt : this.rangeWidth;
                    int lastFrame = 10;
                    // Overlay attacks (cards 21 and 27 with an overlay built) run their own
                    // timeline to frame 16: flashes at frames 0 and 5, the strike at frame 1, and
                    // a new animation at frame 7. The done test below is skipped for them even
                    // though it passes from frame 10.
                    if (this.hasExtraAnim()) {
                        if (this.frame == 0) {
                            Sprite[] flashParts = new Sprite[1];
                            // Builds a one-part flash group from overlay part 5 with its offset
                            // zeroed, so it can be spawned at any point.
                            flashParts[0] = new Sprite(this.extraSprite.parts[5], 0);
                            flashParts[0].x = 0;
                            flashParts[0].y = 0;
                            this.flashSprite = new Sprite2(flashParts);
                        }
                        if (this.frame == 0) {
                            Sprite2 flash = Sprite2.spawn(this.flashSprite, 0, 0, 0, 1, 50, (byte)0);
                            // The flash sits 38 px before the opponent's centre on the attacker's
                            // side and 35 px above its top; the card 21 variant uses 30 px,
                            // centres vertically and plays animation 6.
                            int bx = this.facing == 1 ? 38 - this.flashSprite.width : -38;
                            flash.setPos(this.opponent.centerX + bx, this.opponent.topY - 35);
                            if (this.isSpecialType()) {
                                bx = this.facing == 1 ? 30 - this.flashSprite.width : -30;
                                flash.setPos(this.opponent.centerX + bx, this.opponent.topY - (this.flashSprite.height >> 1));
                                flash.animIndex = 6;
                            }
                            this.world.addEffect(flash);
                        }

                        if (this.frame == 1) {
                            strike = 1;
                            if(this.hits && !isSpecialType()) {
                                spawnIcons(1, this.centerX + this.rangeWidth, headOffset != 0 ? this.opponent.baseline - this.headOffset : this.opponent.topY, 0, 100);
                            }
                        }
                        if (this.frame == 5) {
                            if(!isSpecialType()) {
                                Sprite2 flash = Sprite2.spawn(this.flashSprite, 0, 0, 0, 1, 50, (byte)0);
                                flash.setPos(this.opponent.centerX - (this.flashSprite.width >> 1), this.opponent.topY - 12);
                                this.world.addEffect(flash);
                            }
                        }
                        if (this.frame == 7) {
                            if (this.isSpecialType()) this.body.setAnim(6, false);
                            else this.body.setAnim(5, false);
                            this.body.animIndex = 1;
                        }
                        if (this.frame == 16) {
                            this.frame = 0;
                            this.state = 4;
                        }
                    } else if(this.critical && this.unitClass ==0){
                        // Class 0 critical jump over 23 frames: upgraded units (typeId 2 and
                        // above) shift every cue by 3 frames and jump 10 px instead of 20 px. Cues
                        // fall at frames 0, 2, 10 and 14, or 0, 5, 13 and 17.
                        lastFrame = 22;
                        boolean upgraded = this.unitInfo.typeId >= 2;
                        int k = upgraded ? 3 : 0;
                        int iX = upgraded ? 10 : 20;
                        if (this.frame == 0) {
                            this.body.setAnim(7, false);
                            if (upgraded) this.body.animIndex = 1;
                            this.body.setPos(this.originX + (dist >> 1), this.body.pixelY - iX);
                        }
                        // The landing hits at once with a mark, burst and pose, and the strike at
                        // 14+k then runs the shared hit block as well.
                        if (this.frame == 2 + k) {
                            this.body.setAnim(8, false);
                            this.body.setPos(this.originX + dist, this.body.pixelY + iX);
                            this.addHitMark(this.opponent.centerX, this.opponent.topY, false);
                            this.addBurst(this.opponent.centerX, this.baseline, true);
                            world.startShake(200, false);
                            this.opponent.setPose(4);
                        }
                        if (this.frame == 10 + k) this.body.setAnim(6, false);
                        if (this.frame == 14 + k) {
                            int hx = this.body.pixelX + (this.facing == 1 ? 10 : this.body.parts[3].width - 10);
                            this.body.setAnim(2, false);
                            spawnIcons(3, hx, this.baseline - this.headOffset, 0, 150);
                            strike = 1;
                        }
                    }else if(this.critical && this.unitClass ==4 && this.unitInfo.typeId < 18){
                        // Class 4 critical for typeIds below 18: dashes the full distance at frame
                        // 1 with an immediate mark and pose, changes animation at frame 9 and
                        // strikes at frame 11, ending at frame 20.
                        lastFrame = 20;
                        if (this.frame == 1) {
                            addSpark(this.centerX - (this.world.dustSprite.width >> 1), this.baseline - this.world.dustSprite.height, false);
                            addHitMark(this.opponent.centerX, this.opponent.topY, false);
                            this.body.setAnim(2, false);
                            this.body.setPos(this.originX + dist, this.body.pixelY);
                            world.startShake(200, false);
                            this.opponent.setPose(4);
                        }
                        if (this.frame == 9) this.body.setAnim(3, false);
                        if (this.frame == 11) {

                            this.body.setAnim(7, false);
                            addBurst(this.opponent.centerX, this.baseline, true);
                            strike = 1;
                        }
                    } else if (this.frame == 0) {
                        // Ordinary melee does all its movement on frame 0 and then holds until
                        // lastFrame 10. Class 0 moves half the distance, classes 2 and 6 two
                        // thirds of rangeWidth, class 7 the full distance with its feet on the
                        // baseline. Other classes move the full distance, except 5, 10 and 11,
                        // which stay put.
                        this.body.setAnim(2, false);
                        if (this.unitClass == 5) {
                            if(this.critical) addBurst(this.centerX, this.baseline, true);
                            spawnIcons(critical ? 3 : 1, this.centerX, this.baseline - this.headOffset, this.rangeWidth, 300);
                        }
                        if (this.critical &&(this.unitClass == 8 || this.unitClass == 4)) {
                            if(unitInfo.typeId ==18 || unitInfo.typeId ==19) {
                                addBurst(opponent.centerX, baseline, true);
                            }else {
                                addBurst(this.centerX, this.baseline, true);
                                spawnIcons(3, this.centerX, this.opponent.topY, this.rangeWidth, 300);
                            }
                        }
                        if (this.unitClass == 0) {
                            addSpark(this.centerX - (this.world.dustSprite.width >> 1), this.baseline - this.world.dustSprite.height, false);
                            this.body.setPos(this.originX + (dist / 2), this.body.pixelY);
                        }else if(unitClass==2 || unitClass==6){
                            this.body.setPos(this.originX + ((this.rangeWidth * 2) / 3), this.body.pixelY);
                        }else if(unitClass==7){
                            this.body.setPos(this.originX + dist, this.baseline-this.body.height);

                            if(hits) {
                                addBurst(opponent.centerX,baseline,true);
                            }
                        }else if(unitClass != 5 && unitClass != 10 && unitClass != 11){
                            this.body.setPos(this.originX + dist, this.body.pixelY);
                        }
                        // Card 35 delays the strike to frame 2 below; every other card strikes on
                        // frame 0.
                        if(unitInfo.currentCard != 35) strike = 1;
                    }

                    if(unitInfo.currentCard == 35){
                        // Card 35 spawns its bone effect on frame 0, and for class 11 also on
                        // frame 1. Each spawn sits half an effect width further along per frame,
                        // starting centred on the opponent.
                        if(this.frame == 0 || this.frame == 1 && unitClass==11){
                            if(this.effect != null){
                                this.effect.setFrames(new byte[]{0, 1, 1, 1, 0});
                                Sprite2 spawned = Sprite2.spawn(this.effect, 0, 0, 0, 1, 100, (byte)0);
                                spawned.setPos(opponent.centerX + frame * (effect.width >> 1) - (effect.width >> 1), baseline - effect.height);
                                spawned.foreground = true;
                                this.world.addEffect(spawned);
                            }
                        }
                        if (this.frame == 2) {
                            strike = 1;
                        }
                    }

                    // The test uses the frame before the increment, so lastFrame 10 means frames 0
                    // to 10, eleven ticks in all.
                    if (this.frame >= lastFrame) done = true;
                    // The shared strike result: a hit shakes, marks the opponent's head height and
                    // starts the drain with pose 2; critical hits add a screen flash and a bubble.
                    // A miss sends the opponent into its evade reaction.
                    if (strike==1) {
                        if (this.hits) {
                       
                            this.world.startShake(100, false);
                            addHitMark(this.opponent.centerX, this.headOffset != 0 ? this.opponent.baseline - this.headOffset : this.opponent.topY, false);
                            if((this.unitClass==2 || this.unitClass==6) && !hasExtraAnim()) {
                                addBurst(this.opponent.centerX, this.baseline, true);
                            }
                            if(this.critical){
                                this.world.startShake(200,false);
                                this.world.startFlash(3,0);
                                addBubbleOnOpponent();
                            }
                            this.opponent.requestDrain();
                            this.opponent.setPose(2);
                        } else {
                            this.opponent.resetToIdle();
                        }
                    }
                    this.frame++;
                    if (done) {

                        if(hasExtraAnim() == false) {
                            this.frame = 0;
                            // done is reused here: class 4 with typeId % 4 of 2 or 3 keeps its
                            // current animation instead of switching to 3. Classes 2, 6 and 7 go
                            // to the retreat state 10 instead of 4.
                            done = this.unitClass == 4 && this.unitInfo.typeId % 4 >= 2;
                            if (!done) this.body.setAnim(3, false);
                            this.state = 4;
                            if (this.unitClass == 2 || unitClass == 6 || unitClass == 7) {
                                this.state = 10;
                            }
                        }
                    }
                    break;
                }
                // Returns home and starts the final wait; on a miss the opponent also returns from
                // its evade pose.
                case 4:
                    this.resetPosition();
                    this.state = 5;
                    this.body.setAnim(0,false);
                    this.stateStart = this.world.now;
                    if (!this.hits) this.opponent.settle();
                    break;
                // The melee final wait is 150 ms, shorter than the 500 ms used by updateState
                // kinds.
                case 5:
                    if (this.world.now - this.stateStart >= 150L) {
                        Hero.actionDone = true;
                        this.state = 0;
                    }
                    break;
                // States 7 and 9 form the first step of approach and retreat. From state 1 the
                // chain for classes 2, 6 and 7 is 7 to 8 to 3 to 10 to 9 to 4. A critical state 7
                // leaps for 10 frames, other cases take 4, and class 7 always takes 4.
                case 7:
                case 9: {
                    boolean leap = this.critical && this.state == 7;
                    int maxF   = leap ? 10 : 4;
                    if (this.unitClass == 7) maxF = 4;
                    if (this.frame == 0) {
                        if (this.state == 7) {
                            this.showWarning();
                        }
                        if (this.unitClass == 7) {
                            this.body.setAnim(1, false);
                            this.resetPosition();
                        } else if(leap) {
                            this.body.setAnim(7, false);
                            this.addBurst(this.centerX, this.baseline, true);
                        } else {
                            this.body.setAnim(1, false);
                            world.startShake(100, true);

                            this.body.setPos(this.originX + (this.rangeWidth / 3), this.body.pixelY);
                        }

                    }
                    this.frame++;
                    if (this.frame == maxF) {
                        this.frame = 0;
                        if (this.state == 7) {
                            this.state = 8;
                        } else {
                            this.state = 4;
                        }
                    }
                    break;
                }
                // States 8 and 10 form the second step: 8 leads into the strike state 3 and 10
                // into state 9. Class 7 lifts 16 px at half range and takes 2 frames; others shake
                // and move to two thirds of the range in 4 frames.
                case 8:
                case 10: {
                    int maxF   =  4;
                    if (this.unitClass == 7) maxF = 2;
                    if (this.frame == 0) {
                        if (!this.hits) {
                            if (this.state == 10) {
                                this.opponent.settle();
                            }
                        }
                        this.body.setAnim(3, false);
                        if (this.unitClass == 7) {
                            this.body.setPos(this.originX + (this.rangeWidth >> 1), this.body.pixelY-16);
                        } else{
                            if(this.critical && this.state == 8){
                                this.addSpark(this.centerX - (this.world.dustSprite.width >> 1), this.baseline - this.world.dustSprite.height, false);
                            } else {
                                world.startShake(100, true);

                                this.body.setPos(this.originX + ((this.rangeWidth * 2) / 3), this.body.pixelY);
                               
                            }

                        }
                    }
                    this.frame++;
                    if (this.frame == maxF) {
                        this.frame = 0;
                        if (this.state == 8) {
                            this.state = 3;
                        } else {
                            this.state = 9;
                        }
                    }
                    break;
                }
            }
        }
        // Idle sway is suppressed during the strike state; the amplitude is 2 times the sine
        // shifted right by 10.
        if (this.body.swaying && this.state != 3) {
            this.body.swayX = 2 * TextScreen.sin(this.angle) >> 10;
            this.angle = (this.angle + 10) % 360;
        }

    }

    // The action queue, stepped by GameScreen ─────────────────────────────────

    public static final boolean nextAction() {
        // Returns false once actionIndex has passed the last queued action. It reads the current
        // entry without advancing actionIndex, so the caller steps the index. Byte 0 picks the
        // actor (0 first, else second); bytes 1 and 2 are 0 for hit and critical.
        if (GameScreen.actionIndex >= GameScreen.actionQueue.size()) return false;
        byte[] action = (byte[])GameScreen.actionQueue.elementAt(GameScreen.actionIndex);

        Hero actor = action[0] == 0 ? GameScreen.firstHero : GameScreen.secondHero;
        actor.hits = action[1] == 0;
        actor.critical    = action[2] == 0;
        actor.opponent.damage      = action[5];
        // Sets the defender's target below its current value by the damage: 40 with damage 12
        // gives 28, stored as a byte. The actor's own target rises by byte 6.
        actor.opponent.startValue = actor.opponent.currentValue;
        actor.opponent.targetValue  = (byte)(actor.opponent.currentValue - actor.opponent.damage);
        actor.startValue      = actor.currentValue;
        actor.targetValue       = (byte)(actor.currentValue + action[6]);


        actor.beginAction();

        return true;
    }

    /**
     * Clears the queue and rewinds the index so nextAction returns false until new actions are
     * queued.
     */
    public static final void resetActions() {
        actionDone = false;
        GameScreen.actionQueue.removeAllElements();
        GameScreen.actionIndex = 0;
    }

    /**
     * Starts state 1 timed from now and brings the actor's body to the foreground, sending the
     * opponent's behind.
     */
    private final void beginAction() {
        actionDone = false;
        this.state = 1;
        this.stateStart = this.world.now;
        this.body.foreground = true;
        if(opponent != null) {
            opponent.body.foreground = false;
        }
    }
    /**
     * The pose number is handed to the body sprite; attack branches use it for the defender's hit
     * reaction.
     */
    public final void setPose(int pose){
        this.body.pose = pose;
    }
    /**
     * Called on the defender by the attacker; its opponent is the attacker, whose refill runs
     * alongside the drain when the action raised its target.
     */
    public final void requestDrain() {
        this.draining = true;
        if(this.opponent.currentValue < this.opponent.targetValue){
            this.opponent.refilling = true;
        }
    }
    /**
     * Only critical attacks show it: a banner above the attacker's part 1 height plus a 12-tick
     * countdown that does not set flashing.
     */
    public final void showWarning() {
        if(!this.critical) return;
        Sprite2 banner = Sprite2.spawn(this.world.bannerSprite, 0, 0, 0, 1, 100, (byte)0);
        banner.setPos(this.centerX - (banner.width >> 1), this.baseline - this.body.parts[1].height - banner.height);
        banner.foreground = true;
        world.addEffect(banner);
        this.setFlash(-1, 12, false);
    }
    /**
     * The miss reaction: evade animation 3 (animation 1 for class 7), stepped 4 px away from
     * panelX and 6 px up; settle undoes it.
     */
    public final void resetToIdle(){
        this.body.setAnim(3, false);
        if (this.unitClass == 7) {
            this.body.setAnim(1, false);
        }
        this.body.animIndex = 1;
        int i = this.facing == 1 ? 4 : -4;
        this.body.setPos(this.originX + i, this.body.pixelY - 6);
    }
    
    /**
     * Back to idle animation 0 at the home position; called after a miss once the attack has
     * finished.
     */
    public final void settle(){
    	this.body.setAnim(0, false);
        this.resetPosition();
    }
    /**
     * Facing 0 fills the label area above the bar (padding plus one row, ending at baseY); facing
     * 1 fills the area starting at the bottom of the bar. Each side uses its own colours and
     * corner radius across the full view width.
     */
    private final void drawPanel(Graphics g) {
        int fade = 0;
        int h1 = padding + rowHeight;
        int y = baseY - h1;
        int gradientColor = 0x3B5D97;
        int backColor = 0x5C7EB7;
        int radius = 13;
        if (this.facing == 1) {
            y = baseY + barHeight;
            gradientColor = 0x400600;
            backColor = 0xAA403F;
            radius = 14;
        }
        MenuPanel.drawPanel(g, 0, y,this.world.viewWidth, h1, radius, backColor , gradientColor , fade, 5, 1, 12, 15);
    }

    /**
     * Draws two rows of cells: the maximum gauge with digits[1] and the current one over it with
     * digits[0]. Each HP point is worth 2 px of cell width.
     */
    private final void drawGauge(Graphics g, int originX, int originY) {
        int col = 0;
        int cellW = this.digits[0].width;
        int cellH = this.digits[0].height;


        // With cellW 20 and currentValue 25: 50/20 gives 2 full cells and a 10 px partial cell;
        // maxValue 60 gives 6 full cells and no partial.
        byte curFull = (byte)(this.currentValue * 2 / cellW);
        byte curFrac = (byte)(this.currentValue * 2 % cellW);
        byte maxFull = (byte)(this.maxValue * 2 / cellW);
        byte maxFrac = (byte)(this.maxValue * 2 % cellW);

        int curRowY = originY;
        int maxRowY = originY;
        int curX    = originX;
        int maxX    = originX;

        // Runs one column past the last full maximum cell so the wrap at column 2 still applies
        // when exactly two cells fit.
        for (col = 0; col <= maxFull; col++) {
                // the gauge wraps onto a second row after two cells
                if (col == 2) {
                    // The current gauge only wraps if it reaches column 2; otherwise its partial
                    // cell stays on the first row.
                    if (col <= curFull) {
                        curX  = originX;
                        curRowY += cellH + 2;
                    }
                    maxRowY += cellH + 2;
                    maxX  = originX;
                }
            if (col < maxFull) {
                // The first cell of each row is clipped 1 px on the left, then the clip is
                // reopened to the whole view.
                if (maxX == originX)
                    g.setClip(maxX + 1, maxRowY, cellW - 1, cellH);
                this.digits[1].draw(g, maxX, maxRowY);
                if (maxX == originX)
                    g.setClip(0, 0, this.world.viewWidth, this.world.viewHeight);
                maxX += cellW;
            }
            if (col < curFull) {
                if (curX == originX)
                    g.setClip(curX + 1, curRowY, cellW - 1, cellH);
                this.digits[0].draw(g, curX, curRowY);
                if (curX == originX)
                    g.setClip(0, 0, this.world.viewWidth, this.world.viewHeight);
                curX += cellW;
            }
        }
        // Partial cells are drawn whole and clipped to their pixel width, again losing the
        // leftmost pixel at a row start.
        if (maxFrac != 0) {
            if (maxX == originX) {
                g.setClip(maxX + 1, maxRowY, maxFrac - 1, cellH);
            } else {
                g.setClip(maxX, maxRowY, maxFrac, cellH);
            }
            this.digits[1].draw(g, maxX, maxRowY);
        }
        if (curFrac != 0) {
            if (curX == originX) {
                g.setClip(curX + 1, curRowY, curFrac - 1, cellH);
            } else {
                g.setClip(curX, curRowY, curFrac, cellH);
            }
            this.digits[0].draw(g, curX, curRowY);
        }
    }

    /**
     * Places the label row: facing 0 at the top margin, facing 1 below the lower padding. k
     * centres a 13 px line in the row, so rowHeight 23 gives 5.
     */
    public final void drawLabel(Graphics g, int tx, int ty) {

        int i = tx;
        int j = marginX + ty;
        int k = rowHeight - 13 >> 1;
        if (facing == 1) {
            j = baseY + barHeight + padding + ty;
        }
        g.setClip(0, 0, world.screenWidth, world.viewHeight);
        this.world.drawBattleInfo(g, labels, unitInfo, opponent.unitInfo,i, j + k);
    }

    /**
     * Paints the side's panel, then the current value as text and the gauge to its right. Facing 0
     * measures from the top of the upper padding, facing 1 from the bottom of the bar plus 5 px.
     */
    public final void drawValue(Graphics g, int tx, int ty) {

        int i = 0;

        int j = baseY - padding;

        if (facing == 1) {
            j = baseY + barHeight;
        }
        drawPanel(g);

        g.setClip(0, 0, world.screenWidth, world.viewHeight);


        int cx = i + tx;
        int cy = j + ty;
        if (facing == 1) cy += 5;

        TextRenderer.drawNumber(g, String.valueOf(currentValue), cx, cy + 6,0, 6);
        // The gauge starts after TextRenderer.glyphWidth(0, 2) plus 2 px, and is vertically
        // centred on a quarter of the padding less 5.
        drawGauge(g, cx + (TextRenderer.glyphWidth((byte) 0, 2) + 2), cy + (padding - 5 >> 2) - (this.digits[0].height >> 1));
    }


    /**
     * Draws the strip with its bottom on the bar area's bottom: facing 0 ends at panelX, facing 1
     * starts there. The clip keeps trimmed tiles inside one panelX-wide span.
     */
    public final  void drawTiles(Graphics g, int i, int j) {
        int dx = i + this.world.panelX - this.totalWidth;

        int ty = baseY + barHeight - this.tiles[0].height + j;

        if (this.facing == 1) dx = i + this.world.panelX;

        g.setClip(dx, ty, this.world.panelX, this.tiles[0].height);
        // Applies the negative remainder after clipping, so overflow from the rounded-up tile
        // count is hidden on the panelX side.
        dx += this.remainder;
        // lastTile wins over the end-cap tests, so the end next to panelX always gets the middle
        // tile and only the outer end gets tiles[0] or tiles[2].
        for (int k = 0; k < this.tileCount; k++) {
            if (k == this.lastTile) {
                this.tiles[1].draw(g, dx, ty);
            } else {
                if (k == this.tileCount - 1) {
                    this.tiles[2].draw(g, dx, ty);
                } else {
                    if (k == 0) {
                        this.tiles[0].draw(g, dx, ty);
                    } else {
                        this.tiles[1].draw(g, dx, ty);
                    }
                }
            }
            dx += this.tileWidth;
        }

    }

    /**
     * Classes 0 and 7 and above, and class 2 with typeId % 4 of 2 or 3, keep headIndex at -1 and
     * get no head.
     */
    public final void chooseHeadIndex() {

        if (this.unitClass == 0) return;
        if (this.unitClass == 2 && this.unitInfo.typeId % 4 >= 2) return;
        if (this.unitClass >= 7) return;  
        // Levels below 10 map to level-1 (level 1 gives 0, and level 0 gives -1, meaning no head).
        // Levels 10 to 19 give 2, and 20 to 79 give 14.
        if (this.unitInfo.level < 10) {
            this.headIndex = (byte)(this.unitInfo.level - 1);
            return;
        }
        if (this.unitInfo.level < 20) {
            this.headIndex = 2;
            return;
        }
        if (this.unitInfo.level < 80) {
            this.headIndex = 14;
            return;
        }
        // Levels 80 to 90 map to level-71, giving 9 to 19; above 90 the index depends on side.
        if (this.unitInfo.level <= 90) {
            this.headIndex = (byte)(this.unitInfo.level - 80 + 9);
            return;
        }
        if (this.unitInfo.side == 2) {
            this.headIndex = 14;
        } else {
            this.headIndex = 2;
        }
    }

    /**
     * Only classes 0, 2, 4 and 6 get an overlay, and only when selectFrames finds an animation
     * row. The overlay is attached to the body like the head.
     */
    public final  void buildAnimSprites() throws Exception {
        if (this.unitClass != 0 && this.unitClass != 2 && this.unitClass != 6 && this.unitClass != 4)
            return;

        this.selectFrames();
        if (this.animFrames == null)
            return;
        // One overlay part per animation frame, loaded from the "w" image with that frame number;
        // the body needs at least as many parts as frames.
        Sprite[] parts = new Sprite[this.animFrames.length];
        for (int k = 0; k < this.animFrames.length; k++) {
            parts[k] = new Sprite("w" + animFrames[k], true);
        }

        this.extraSprite = new Sprite2(parts);
        for (int k = 0; k < parts.length; k++) {
            // Same placement rule as the head: pose pair k sets x from the part's left (mirrored
            // for facing 1) and y above the part's bottom.
            int offsetX = this.poseFrames[k << 1];
            byte offsetY = this.poseFrames[(k << 1) + 1];
            if (facing == 1)
                offsetX = body.parts[k].width - offsetX - this.extraSprite.parts[k].width;
            this.extraSprite.parts[k].move(offsetX + this.body.parts[k].x, this.body.parts[k].height - this.extraSprite.parts[k].height - offsetY + this.body.parts[k].y);
        }
        this.body.extraPart = this.extraSprite;
    }
    /**
     * Returns true only when the current card matches none of validTypes; selectFrames uses the
     * result to pick the first of its two rows.
     */
    public final boolean isValidType() {

        for (int k = 0; k < validTypes.length; k++) {
            if (unitInfo.currentCard == Hero.validTypes[k])
                return false;
        }
        return true;
    }
    /**
     * True only when an overlay exists and the current card is 21 or 27; this selects the overlay
     * timeline in update.
     */
    public final boolean hasExtraAnim() {

        if (extraSprite == null) return false;
        if (unitInfo.currentCard == 27 || unitInfo.currentCard == 21) {
            return true;
        }
        return false;
    }
    /**
     * True only for card 21, which switches the overlay attack to its alternate flash placement
     * and animation 6.
     */
    public final boolean isSpecialType() {

        if (unitInfo.currentCard == 21) return true;
        return false;

    }
    /**
     * For magic cards the shared animSets row is copied first, so remapping frames 1, 4 and 7 to
     * 2, 5 and 8 leaves the table intact. For example, {1,1,1,17,1,15} becomes {2,2,2,17,2,15}.
     */
    public final void upgradeFrames() {

        if (unitInfo.isMagic(unitInfo.currentCard) == false) return;
            byte[] shared = animFrames;
            System.arraycopy(shared, 0, animFrames = new byte[shared.length], 0, shared.length);
            for (int k = 0; k < animFrames.length; k++) {
                if (animFrames[k] == 1)
                    animFrames[k] = 2;
                else if (animFrames[k] == 4)
                    animFrames[k] = 5;
                else if (animFrames[k] == 7)
                    animFrames[k] = 8;
            }
    }
    /**
     * Card groups 1, 2 and 4 each have four animation rows. Side 2 uses rows 6-11, other sides use
     * rows 0-5, and isValidType picks between each pair; any other group leaves animFrames null
     * and no overlay is built.
     */
    public final void selectFrames() {

        byte group = Unit.cardGroupOf(unitInfo.currentCard);
        switch (group) {
            default:
                animFrames = null;
                break;
            case 1:
                // Only the non-side-2 valid row is run through upgradeFrames.
                if (unitInfo.side == 2) {
                    if (this.isValidType()) {
                        animFrames = animSets[6];
                    } else {
                        animFrames = animSets[9];
                    }
                } else {
                    if (this.isValidType()) {
                        animFrames = animSets[0];
                        this.upgradeFrames();
                    } else {
                        animFrames = animSets[3];
                    }
                }
                if (unitClass == 4) {
                    poseFrames = poseSets[4];
                } else if (unitClass == 0) {
                    if (unitInfo.typeId % 4 < 2) {
                        poseFrames = poseSets[0];
                    } else poseFrames = poseSets[9];
                } else if (unitClass == 2 || unitClass == 6) {
                    poseFrames = poseSets[2];
                }
                break;
            case 2:
                if (unitInfo.side == 2) {
                    if (this.isValidType()) {
                        animFrames = animSets[7];
                    } else {
                        animFrames = animSets[10];
                    }
                } else {
                    if (this.isValidType()) {
                        animFrames = animSets[1];
                        this.upgradeFrames();
                    } else {
                        animFrames = animSets[4];
                    }
                }
                if (unitClass == 4) {
                    if (unitInfo.typeId % 4 < 2) {
                        poseFrames = poseSets[5];
                    } else {
                        poseFrames = poseSets[7];
                        // Class 4 with typeId % 4 of 2 or 3 copies the row before repeating frame
                        // 0 in slot 3, so the shared table row is not changed.
                        byte[] shared = this.animFrames;
                        System.arraycopy(shared, 0, this.animFrames = new byte[shared.length], 0, shared.length);
                        this.animFrames[3] = this.animFrames[0];
                    }
                } else if (unitClass == 2) {
                    poseFrames = poseSets[8];
                }
                break;
            case 4:

                if (unitInfo.side == 2) {
                    if (this.isValidType()) {
                        animFrames = animSets[8];
                    } else {
                        animFrames = animSets[11];
                    }
                } else {
                    if (this.isValidType()) {
                        animFrames = animSets[2];
                        this.upgradeFrames();
                    } else {
                        animFrames = animSets[5];
                    }
                }
                if (unitClass == 4) {
                    poseFrames = poseSets[6];
                } else if (unitClass == 0) {
                    if (unitInfo.typeId % 4 < 2) {
                        poseFrames = poseSets[1];
                    } else poseFrames = poseSets[10];
                } else if (unitClass == 2 || unitClass == 6) {
                    poseFrames = poseSets[3];
                }
                break;
        }
    
    }

    /**
     * Fills the static tables and the default flash colour; run from the static initialiser, and
     * again after clears() before any new Hero.
     */
    public static void cinitclone() {
        flashColor = 0x88D7FF;
        bgTypes = new byte[]{
                0x1, 0x2, 0x2, 0x2, 0x2, 0x1,
                0x1, 0x2, 0x1, 0x1, 0x2
        };
        bgNames  = new String[]{
                "grass_bg", "hill_bg", "load_bg"
        };
        // Rows are indexed by unitClass up to 6, each holding 4 or 8 x,y pairs, one per body part
        // of that class.
        headOffsets = new byte[][]{
                {0},
                {0xe, 0x1f, 0x19, 0x1f, 0x1a, 0x1f, 0x13, 0x1e},
                {0x14, 0x1e, 0xd, 0x1d, 0x17, 0x1c, 0x1b, 0x1b, 0x10, 0x1d, 0x17, 0x1c, 0x1b, 0x1b, 0x1b, 0x1b}, 
                {0x8, 0x1f, 0xd, 0x1e, 0x11, 0x1f, 0x10, 0x17},   
                {0x8, 0x23, 0xb, 0x23, 0xb, 0x26, 0xf, 0x26, 0x9, 0x2a, 0xb, 0x23, 0xb, 0x26, 0xf, 0x26}, 
                {0xa, 0x1c, 0x7, 0x1a, 0x9, 0x1a, 0xc, 0x1a},
                {0x14, 0x1e, 0xd, 0x1d, 0x17, 0x1c, 0x1b, 0x1b, 0x10, 0x1d, 0x17, 0x1c, 0x1b, 0x1b, 0x1b, 0x1b}  
        };
        headOffsetsAlt = new byte[][]{
                {0},
                {0xb, 0x1f, 0x1b, 0x1f, 0x1b, 0x1f, 0xe, 0x20}, 
                {0},
                {0xc, 0x1f, 0x12, 0x1e, 0xd, 0x1f, 0xe, 0x18},  
                {0x25, 0x37, 0x25, 0x37, 0x1f, 0x37, 0x2b, 0x2c, 0x25, 0x37, 0x25, 0x37, 0x1f, 0x37, 0x2b, 0x2c},
                {0xd, 0x26, 0xf, 0x25, 0xe, 0x27, 0x16, 0x27}   
        };
        // Rows for card groups 1 and 4 have six frames, rows for group 2 have seven; selectFrames
        // only indexes rows 0 to 11.
        animSets = new byte[][]{
                {0x1, 0x1, 0x1, 0x11, 0x1, 0xf}, 
                {0x4, 0x4, 0x4, 0x11, 0x4, 0x4, 0x4}, 
                {0x7, 0x7, 0x7, 0x11, 0x7, 0xf},
                {0x0, 0x0, 0x0, 0x11, 0x0, 0xf},
                {0x3, 0x3, 0x3, 0x11, 0x3, 0x3, 0x3},
                {0x6, 0x6, 0x6, 0x11, 0x6, 0xf},
                {0xa, 0xa, 0xa, 0x12, 0xa, 0x10}, 
                {0xc, 0xc, 0xc, 0x12, 0xc, 0xc, 0xc}, 
                {0xe, 0xe, 0xe, 0x12, 0xe, 0x10}, 
                {0x9, 0x9, 0x9, 0x12, 0x9, 0x10},
                {0xb, 0xb, 0xb, 0x12, 0xb, 0xb, 0xb},
                {0xd, 0xd, 0xd, 0x12, 0xd, 0x10},
                {0x2, 0x2, 0x2, 0x11, 0x2, 0xf},   
                {0x5, 0x5, 0x5, 0x11, 0x5, 0x5, 0x5},
                {0x8, 0x8, 0x8, 0x11, 0x8, 0xf}    
        };
        // Twelve-entry rows pair with six-frame animations and fourteen-entry rows with the
        // seven-frame group 2 animations, one x,y pair per overlay part.
        poseSets = new byte[][]{
                {-0x17, 0x12, -0x16, 0x18, -0x1a, 0x16, 0x30, 0x13,     
                        -0x15, 0xf, -0x1b, 0xc},
                {-0x13, 0xd, -0x16, 0x12, -0x16, 0x11, 0x30, 0x13,  
                        -0x11, 0xb, -0x1b, 0xc},
                {-0x14, 0x11, -0x19, 0x11, -0x13, 0x1d, 0xe, 0xe,    
                        -0x15, 0xe, -0x15, 0x15},
                {-0x10, 0xf, -0x14, 0xe, -0xd, 0x18, 0xe, 0xe,   
                        -0xf, 0xd, -0x15, 0x15},
                {-0x17, 0x10, -0x18, 0x19, -0x19, 0x24, 0x7, 0x17, 
                        -0x1b, 0x1f, -0x1b, 0x10},
                {-0xe, 0x8, -0xf, 0x13, -0x11, 0x1d, 0x7, 0x17,   
                        -0x11, 0x1a, -0xf, 0x13, 0x10, 0x10},
                {-0x13, 0xd, -0x12, 0x16, -0x17, 0x21, 0x7, 0x17,              
                        -0x16, 0x19, -0x1b, 0x10},
                {0xe, 0x2c, 0xe, 0x2c, 0x8, 0x2c, 0x26, 0x18,
                        -0x11, 0x1a, 0xe, 0x2c, 0x14, 0x1a},
                {-0xb, 0xd, -0x12, 0xc, -0x9, 0x17, 0xe, 0xe,  
                        -0xb, 0xb, -0x9, 0x17, 0x10, 0x10},
                {-0x18, 0x18, -0x1d, 0x1b, -0x10, 0x20, 0x2a, 0x17,
                        -0xd, 0x32, -0x1e, 0x14},
                {-0x13, 0x14, -0x16, 0x1a, -0xc, 0x1d, 0x30, 0x13,
                        -0xa, 0x2f, -0x1e, 0x14}
        };
        // Cards in this list make isValidType return false.
        validTypes = new byte[]{
                0x1, 0x2, 0x11, 0x15, 0x19, 0x1b, 0x28
        };
    }

    /**
     * Zeroes the shared layout and flash statics and drops the lookup tables; cinitclone must
     * refill the tables before another Hero is built or drawn.
     */
    public static void clears() {
        Hero.barHeight = 0;
        Hero.marginX   = 0;
        Hero.rowHeight  = 0;
        Hero.padding    = 0;
        Hero.baseY      = 0;
        Hero.flashColor = 0;
        Hero.flashing = false;
        Hero.flashTimer = 0;
        Hero.bgTypes = null;
        Hero.bgNames = null;
        actionDone = false;
        headOffsets = null;
        headOffsetsAlt = null;
        animSets = null;
        poseSets = null;
        validTypes = null;

    }
}
