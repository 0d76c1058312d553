/*
 * Game piece on a square grid that carries combat stats, a small card inventory and a walk
 * animation, together with the static rules that build, scale and score such pieces. All of it
 * works through the shared static world, which must be assigned before the first unit is
 * constructed, and through stat tables that must be loaded before statValue or computeStats run. A
 * unit is made by create or a spawn helper, filled in by computeStats and refresh, then moved by
 * computePath or moveTo and stepped a few pixels per update call until its path runs out. Reach
 * grids are filled by spreadReach and markReachable, and findPath walks such a grid back to the
 * unit. Combat helpers combine stats, card table values and terrain into chances and scores, and
 * power sums several of them into one number that spawnAlly and pathCost use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Position and frame fields used here without a declaration (pixelX, pixelY, width, height, parts)
 * come from the Sprite2 superclass chain, and drawing is passed on to it.
 */
public final class Unit extends Sprite2 {
	/**
	 * Index into world.sideTeam; two units are on the same team when their sideTeam entries match.
	 * Side 0 gets a sideUnits slot and no random stat spread, and applyDelta leaves it alone;
	 * copyUnit and spawnAlly put their units on side 2.
	 */
	public byte side;
	/**
	 * Id slot from findFreeSlot or the spawn helpers. Below 10 it picks the name and category
	 * directly, and on side 2 the range 78..94 makes isBoss true. copyUnit uses 105..127,
	 * spawnEnemy 20..29 or 70..79, and spawnAlly 101..104.
	 */
	public byte unitType;
	public byte hp;
	public byte level;
	/**
	 * Id of the active card, 0 when none; statFor reads range and other card values through it,
	 * and hasFlag decides whether a card may be made current.
	 */
	public byte currentCard;
	public byte secondaryCard;
	/**
	 * Bit mask taken from costOf(typeId); hasFlag ANDs it with the single-bit group from
	 * cardGroupOf to decide which cards this unit may hold as current.
	 */
	public byte tierBits;
	/**
	 * Grid cell. During a walk it changes only when a waypoint is reached exactly, so it names the
	 * last waypoint reached.
	 */
	public byte gridX;
	public byte gridY;
	/**
	 * Capped at 800 by applyDelta; powerBonus counts one point per 10 experience.
	 */
	public short experience;
	/**
	 * Index of this unit in world.sideUnits[0], set only by create for registered side-0 units.
	 */
	public byte slot;
	public byte unitClass;
	/**
	 * Unit moved along with this one: whenever this unit stands exactly on a cell during a walk,
	 * the carrier is sent to that cell, and no dust is spawned while a carrier is set.
	 */
	public Unit carrier;
	/**
	 * Value of world.now when the frame last advanced; frames advance once 300 or more has passed
	 * since then.
	 */
	public long lastMoveTick;
	public byte attack;
	public byte defense;
	public byte agility;
	public byte accuracy;
	public byte evasion;
	public byte maxHp;
	public byte range;
	public byte morale;
	/**
	 * Vector of short[]{x, y} waypoints. Element 0 is the starting cell, which is why computePath
	 * starts pathIndex at 1.
	 */
	public Vector path;
	public byte targetX;
	public byte targetY;
	public short pathIndex;
	/**
	 * 0 idle, 1 walking a path, 2 selected and drawn with the icon animation, 4 a target
	 * placeholder from collectTargets that paintSprite never draws.
	 */
	public byte moveState;
	public String displayName;
	/**
	 * Entries are byte[2] {card id, uses left}; addCard allows at most 6, and index 0 holds the
	 * current card after selectCard or chooseCard.
	 */
	public Vector inventory = new Vector();
	/**
	 * Status n is stored in bit n - 1, so statuses 1..8 fit in the byte.
	 */
	public byte statusFlags;
	public byte attackBonus;
	public byte defenseBonus;
	/**
	 * Stays -1 unless updateAbbr finds a rule for this unit.
	 */
	public byte category = -1;
	public boolean stunned;
	public byte stunTurns;
	public byte spareStat;
	public byte spareMark;
	/**
	 * Must be set before any constructor call, since the constructor asks it for the sprite tile.
	 */
	public static GameScreen world;
	/**
	 * Indexed by stat number 0..7 as calcStat uses it; slot 6 is maxHp, whose cap is 100 instead
	 * of 99.
	 */
	public static final byte[] MAX_STAT_CAPS = { 99, 99, 99, 99, 99, 99, 100,
			99 };

	/**
	 * Rows are indexed by 10 + typeId in computeStats, columns by stat number.
	 */
	public static byte[][] baseStatTable;

	/**
	 * Read by sheetFor, which lays out three rows per class.
	 */
	public static byte[][] tierTable;

	/**
	 * computeStats reads row 10 + class; portraitFor reads the faction row, or 10 + tier for
	 * factions 10 and up.
	 */
	public static byte[][] growthTable;

	/**
	 * Type ids spawnEnemy picks from with equal chance per entry, so an id listed three times is
	 * three times as likely as one listed once.
	 */
	public static final byte[] buildTypes = { 29, 29, 29, 30, 33, 33, 33, 34, 37, 37,
			37, 38 };

	/**
	 * Class ids handed to pickLevel by spawnAlly, chosen by the same random bonus 0..3 that sets
	 * unitType 101..104.
	 */
	public static final byte[] tierCosts = { 8, 12, 16, 20 };

	/**
	 * Level bounds checked in order by pickLevel: the first bound above the level gives the tier
	 * index. canSwitch and isBlocked read entry typeId % 4 as the level a unit needs.
	 */
	public static final byte[] HIT_CHANCE_THRESHOLDS = { 9, 24, 100, 100 };

	/**
	 * Pixels moved per update. A waypoint is only met exactly when the pixel distance is a
	 * multiple of speed, so speed must divide GameScreen.CELL.
	 */
	public static byte baseSpeed = 12;

	public static byte speed = baseSpeed;

	/**
	 * Steps since the last dust puff; reset each time one is spawned.
	 */
	public int stepCounter;

	/**
	 * Flipped on every update while stunned, which gives the 2-pixel left and right shake in
	 * paintSprite.
	 */
	public boolean facingLeft = true;

	public static byte pendingCount;

	/**
	 * One row per card id minus 1 for ids 1..69, columns by stat number.
	 */
	public static byte[][] cardTable;

	/**
	 * Set together with pendingTarget by spawnAlly and cleared by clearPending.
	 */
	public static Unit pendingAttacker;

	public static Unit pendingTarget;

	/**
	 * Holds at most 40 orders; addOrder enforces the limit.
	 */
	public static Vector pendingOrders = new Vector();

	public static int gold = 5000;

	/**
	 * Set once spawnAlly's roll grants a bonus card; while it stays set no further bonus is
	 * rolled.
	 */
	public static boolean bonusGranted;

	public static boolean spareFlag;

	public static boolean spareToggle;

	public String description;

	public byte typeId;

	public int rank;

	/**
	 * Set by spawnAlly to 2200 plus the new unit's power.
	 */
	public static int nextUnitCost = 2200;

	/**
	 * Indexed by card id minus 1 and read by statValue as stat 7.
	 */
	public static short[] moveCosts;

	/**
	 * Same 11-slot layout as statSnapshot, filled by computeTeamStats.
	 */
	public static byte[] teamStats;

	/**
	 * When set, side-1 units outside the special classes are pulled toward its stats in statDelta
	 * and gain half its experience points in powerBonus.
	 */
	public static Unit selectedUnit;

	/**
	 * Builds only the sprite, ids and position; stats, hp, name and cards are left for
	 * computeStats and refresh.
	 */
	public Unit(byte unitId, byte sideId, int gridX, int gridY,

	boolean createRecord) {
		super(world.getTile(sideId, classOf(unitId), unitId));
		typeId = unitId;
		side = sideId;
		this.gridX = (byte) gridX;
		this.gridY = (byte) gridY;
		setPos(this.gridX * GameScreen.CELL, this.gridY * GameScreen.CELL);
		// Unregistered units, such as collectTargets placeholders and spawnAlly's new unit, stay
		// out of world.units and so out of loops over it such as teamPower and computeTeamStats.
		if (createRecord)
			world.units.addElement(this);

	}

	public static final Unit create(byte unitId, byte sideId, int gridX,

	int gridY) {
		return create(unitId, sideId, gridX, gridY, true);
	}

	public static final Unit create(byte unitId, byte sideId,

	int gridX, int gridY, boolean createRecord) {
		Unit unit = new Unit(unitId, sideId, gridX, gridY, createRecord);
		// Only side-0 units get a sideUnits slot. The counter stops at 127 so the byte never
		// overflows, and any further units reuse slot 127.
		if (createRecord && sideId == 0) {
			unit.slot = world.sideCounts[sideId];
			world.sideUnits[sideId][unit.slot] = unit;
			if (world.sideCounts[sideId] < 127)
				world.sideCounts[sideId]++;
		}
		return unit;
	}

	/**
	 * One animation tick: counts down a stun, steps along the path by speed pixels on one axis,
	 * and advances the frame on a 300 tick interval.
	 */
	public final void update() {
		// Status 1 freezes the unit completely: no stun countdown, no walking and no frame
		// advance. copyUnit sets it on every copy.
		if (hasStatus((byte) 1))
			return;
		// stun(3) gives two shaking updates (3 to 2, then 2 to 1) and clears on the third, when
		// the count reaches 0.
		if (stunned) {
			if (--stunTurns <= 0)
				stunned = false;
			else {
				facingLeft = !facingLeft;
			}
		}
		if (moveState == 1) {
			// Path finished: the grid cell is recomputed from the pixel position and the path
			// dropped, so state 0 resumes the idle animation.
			if (pathIndex >= path.size()) {
				moveState = 0;
				gridX = (byte) (pixelX / GameScreen.CELL);
				gridY = (byte) (pixelY / GameScreen.CELL);

				path = null;
				pathIndex = 0;
			} else {
				// Only at whole-cell positions, so the carrier is always sent a whole grid cell.
				if (carrier != null && pixelX % GameScreen.CELL == 0 && pixelY % GameScreen.CELL == 0) {
					carrier.moveTo(gridX, gridY, false);
				}

				// x is closed first, then y, one axis per update; each dust puff is placed on the
				// side the unit is moving away from.
				short[] waypoint = (short[]) path.elementAt(pathIndex);
				int wx = waypoint[0] * GameScreen.CELL;
				int wy = waypoint[1] * GameScreen.CELL;

				Sprite2 anim = null;
				if (carrier == null) {
					// With speed 12 a puff comes every CELL / 24 steps by integer division; if
					// that quotient is 0 the test passes on every step.
					if (++stepCounter >= GameScreen.CELL / speed / 2) {
						anim = world.addAnimation(world.dustSprite, pixelX,
								pixelY, 0, 0, 1, ResourceLoader
										.randomBetween(1, 4) * 50);
						stepCounter = 0;
					}
				}
				if (wx < pixelX) {
					pixelX -= speed;
					if (anim != null) {

						anim.setPos(pixelX + width, pixelY
								+ height - anim.height);
					}
				} else if (wx > pixelX) {
					pixelX += speed;
					if (anim != null) {

						anim.setPos(pixelX - anim.width, pixelY
								+ height - anim.height);
					}
				} else if (wy < pixelY) {
					pixelY -= speed;
					if (anim != null) {
						anim.setPos(
								pixelX + (width - anim.width) / 2,
								pixelY + height);
					}
				} else if (wy > pixelY) {
					pixelY += speed;

					if (anim != null) {
						anim.setPos(
								pixelX + (width - anim.width) / 2,

								pixelY - anim.height);
					}
				}
				// On arrival the next update heads for the following waypoint; after the last one
				// pathIndex equals path.size() and the finish branch runs.
				if (pixelX == wx && pixelY == wy) {
					gridX = (byte) waypoint[0];
					gridY = (byte) waypoint[1];

					pathIndex++;
				}
			}
			setPos(pixelX, pixelY);
			// Frames advance only in states 0 and 1; selected (2) and placeholder (4) units keep
			// their frame.
			if ((world.now - lastMoveTick) >= 300) {
				advanceFrame();
				lastMoveTick = world.now;
			}
		} else {
			if (moveState == 0) {
				if ((world.now - lastMoveTick) >= 300) {
					advanceFrame();
					lastMoveTick = world.now;
				}
			}
		}
	}

	/**
	 * Sets grid and pixel fields directly without calling setPos, and leaves path and moveState
	 * untouched.
	 */
	public final void setPosition(int x, int y) {
		this.gridX = (byte) x;
		this.gridY = (byte) y;
		this.pixelX = x * GameScreen.CELL;
		this.pixelY = y * GameScreen.CELL;
	}

	/**
	 * Nulls every sideUnits[0] entry for this unit but leaves sideCounts alone, so its slot number
	 * is not handed out again.
	 */
	public final void remove() {
		world.units.removeElement(this);
		if (side == 0 && world.sideUnits != null) {
			if (world.sideUnits[side] != null) {
				for (int i = 0; i < world.sideUnits[side].length; i++) {
					if (world.sideUnits[side][i] == this) {
						world.sideUnits[side][i] = null;
					}
				}
			}
		}
	}

	/**
	 * The checks run in order and the first failing one returns false; ignoreRange returns true
	 * before even the team check. Range comes from the current card's stats 3 and 4, not from
	 * actionType: with range 1..2 at (3,3), a target cell (4,5) is 3 steps away and fails.
	 */
	public final boolean canReach(byte actionType, Unit enemy, int gx,

	int gy, boolean ignoreRange) {
		if (ignoreRange)
			return true;
		if (world.sideTeam[enemy.side] == world.sideTeam[side])
			return false;
		if (isPassive(actionType) || enemy.isPassive(enemy.currentCard))
			return false;

		// Action 61 is allowed only when the turn count is a multiple of 3.
		if (!isLucky() && actionType == 61)
			return false;

		if (enemy.isMagic(enemy.currentCard))
			return false;
		if (isMagic(actionType)) {
			if ((actionType != 13) && (actionType != 15)) {
				return false;
			}
		}
		int minRange = statFor((byte) 3);
		int maxRange = statFor((byte) 4);
		int distance = Math.abs(gridX - gx) + Math.abs(gridY - gy);
		return distance >= minRange && distance <= maxRange;
	}

	/**
	 * Turns an action and the relative position of self and enemy into a markReachable mode: 13
	 * gives 1 when both share a column and 2 otherwise, 15 gives 3..6 when self is an orthogonal
	 * neighbour, 60 and 58 give 7, and any other action 0 for the Manhattan ring.
	 */
	public static final byte attackType(int actionType, Unit self, Unit enemy) {
		switch (actionType) {
		case 13:
			return self.gridX == enemy.gridX ? (byte) 1 : (byte) 2;
		case 15:
			if (self.gridX == enemy.gridX - 1) {
				return (byte) 6;
			} else if (self.gridX == enemy.gridX + 1) {
				return (byte) 5;
			} else if (self.gridY == enemy.gridY - 1) {
				return (byte) 4;
			} else if (self.gridY == enemy.gridY + 1) {
				return (byte) 3;
			}
		case 60:
		case 58:
			return 7;
		default:
			return 0;
		}
	}

	/**
	 * Marks target cells with Byte.MAX_VALUE only where the grid holds 0 or less, so cells that
	 * already carry a reach value keep it. A minR or maxR of -1 falls back to the current card's
	 * stats 3 and 4. The scan box is maxR around the centre clipped to the map, and grid is
	 * indexed [row][col].
	 */
	public final void markReachable(byte[][] grid, int gx, int gy, int minR,

	int maxR, byte mode) {
		int attackMinRange = statFor((byte) 3);
		int attackMaxRange = statFor((byte) 4);
		if (minR != -1) {
			attackMinRange = minR;
		}
		if (maxR != -1) {
			attackMaxRange = maxR;
		}

		int centerX = gx;
		int centerY = gy;
		int startCol = centerX - attackMaxRange;
		if (startCol < 0)
			startCol = 0;
		int startRow = centerY - attackMaxRange;
		if (startRow < 0)
			startRow = 0;
		int endCol = centerX + attackMaxRange;
		if (endCol >= world.mapCols)
			endCol = world.mapCols - 1;
		int endRow = centerY + attackMaxRange;
		if (endRow >= world.mapRows)
			endRow = world.mapRows - 1;

		// Modes 1..6 mark a row, a column or one ray of either through the centre, limited by the
		// box but ignoring minR: with centre (5,5) and maxR 2, mode 3 marks (5,3), (5,4) and
		// (5,5). Mode 7 fills the whole box, and any other mode uses the minR..maxR ring.
		for (int col = startCol; col <= endCol; col++) {
			for (int row = startRow; row <= endRow; row++) {
				if (mode == 1) {
					if ((grid[row][col] <= 0) && row == centerY) {
						grid[row][col] = Byte.MAX_VALUE;
					}
				} else if (mode == 2) {
					if ((grid[row][col] <= 0) && col == centerX) {
						grid[row][col] = Byte.MAX_VALUE;
					}
				} else if (mode == 3) {
					if ((grid[row][col] <= 0) && col == centerX
							&& row <= centerY) {
						grid[row][col] = Byte.MAX_VALUE;
					}
				} else if (mode == 4) {
					if ((grid[row][col] <= 0) && col == centerX

					&& row >= centerY) {
						grid[row][col] = Byte.MAX_VALUE;
					}
				} else if (mode == 5) {
					if ((grid[row][col] <= 0) && row == centerY

					&& col <= centerX) {
						grid[row][col] = Byte.MAX_VALUE;
					}
				} else if (mode == 6) {
					if ((grid[row][col] <= 0) && row == centerY

					&& col >= centerX) {
						grid[row][col] = Byte.MAX_VALUE;
					}
				} else if (mode == 7) {
					if ((grid[row][col] <= 0)) {
						grid[row][col] = Byte.MAX_VALUE;
					}
				} else {

					// Ring example: minR 2 and maxR 2 around (5,5) mark (5,3), (7,5), (6,6) and
					// every other cell exactly 2 steps away, but not the centre.
					int distance = Math.abs(col - centerX) + Math.abs(row - centerY);
					if (distance >= attackMinRange && distance <= attackMaxRange

					&& grid[row][col] <= 0) {
						grid[row][col] = Byte.MAX_VALUE;
					}
				}
			}
		}
	}

	public final void stun(int turns) {
		stunned = true;
		stunTurns = (byte) turns;
	}

	/**
	 * moveState 2 stops update from animating and makes paintSprite draw the icon animation;
	 * world.actor then points at this unit.
	 */
	public final void select() {
		moveState = 2;
		world.actor = this;
	}

	/**
	 * Restores full hp and clears every status, status 1 included; moveState becomes 0 but path
	 * and pathIndex stay as they were.
	 */
	public static final void resetTurn(Unit unit) {
		unit.hp = unit.maxHp;

		unit.statusFlags = 0;
		unit.moveState = 0;
	}

	/**
	 * Shift binds looser than subtraction, so this is 1 << (statusBit - 1): status 1 tests bit
	 * value 1 and status 4 tests 8.
	 */
	public final boolean hasStatus(byte statusBit) {
		return (statusFlags & 1 << statusBit - 1) != 0;
	}

	public final void addStatus(byte statusBit) {
		statusFlags |= 1 << statusBit - 1;
		recalcBonuses();
	}

	public final void removeStatus(byte statusBit) {
		statusFlags &= ~(1 << statusBit - 1);
		recalcBonuses();
	}

	/**
	 * Rebuilt from zero on every add or remove, so dropping status 4 or 6 also drops its +5; these
	 * two statuses are the only source of the bonuses.
	 */
	private final void recalcBonuses() {
		attackBonus = 0;
		defenseBonus = 0;
		if (hasStatus((byte) 4))
			attackBonus = (byte) (attackBonus + 5);
		if (hasStatus((byte) 6))
			defenseBonus = (byte) (defenseBonus + 5);
	}

	public final int statFor(byte statIndex) {
		return statValue(statIndex, currentCard);
	}

	/**
	 * Only card ids 1..100 are valid. Table rows are id - 1, and ids 70 and up have no table row
	 * except for stats 6 and 7.
	 */
	public static final int statValue(byte statIndex, byte card) {
		if (card <= 0)
			return 0;
		if (card >= 101)
			return 0;

		// Stat 7 comes from moveCosts for every id 1..100, so that table needs 100 entries.
		if (statIndex == 7)
			return moveCosts[card - 1];
		if (statIndex == 6) {
			if (card < 70)
				return cardTable[card - 1][statIndex];
			else
				return itemUses(card);
		} else {
			if (card < 70)
				return cardTable[card - 1][statIndex];
			else
				return 0;
		}
	}

	/**
	 * Default use count for item cards: 4 for 70, 71, 72, 77 and 78, 5 for 75 and 76, 0 for 92 and
	 * up, and 1 for the rest.
	 */
	public static final int itemUses(byte card) {
		if (card == 70 || card == 71 || card == 72 || card == 78
				|| card == 77)
			return 4;
		if (card == 75 || card == 76)
			return 5;
		return card >= 92 ? 0 : 1;
	}

	/**
	 * Refuses when 40 orders are queued or the first byte is 0 or less; the array is stored as
	 * given.
	 */
	public static final boolean addOrder(byte[] order) {
		if (pendingOrders.size() < 40 && order[0] > 0) {
			pendingOrders.addElement(order);
			return true;
		} else
			return false;
	}

	/**
	 * level is a card id here. Ids of 0 or less are refused, which lets refresh pass a zero
	 * currentCard or secondaryCard with no effect. A value of -1 asks for the card's default uses
	 * from statValue stat 6. The same id may be added more than once.
	 */
	public final boolean addCard(byte level, byte value) {
		if (inventory.size() < 6 && level > 0) {
			byte[] entry = new byte[2];
			entry[0] = level;
			entry[1] = value;
			if (value == -1) {
				entry[1] = (byte) statValue((byte) 6, level);
			}
			inventory.addElement(entry);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ids 63 and up (groups 32 and 64) can never become current, and unlike chooseCard no tierBits
	 * check is made. The chosen entry moves to index 0.
	 */
	public final boolean selectCard(byte[] entry) {
		if (entry == null) {
			return false;
		} else if (inventory.size() <= 6 && entry[0] > 0) {
			if (entry[0] >= 63) {
				return false;
			} else {
				currentCard = entry[0];
				inventory.removeElement(entry);
				inventory.insertElementAt(entry, 0);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * currentCard is cleared first, so a false result leaves the unit with no card. The first
	 * entry in inventory order whose group bit is in tierBits wins, except card 16, which only
	 * types 18 and 19 may take. Group 32 cards never qualify because hasFlag refuses that group.
	 */
	public final boolean chooseCard() {
		currentCard = 0;
		if (inventory.size() <= 0) {
			return false;
		} else {
			for (int i = 0; i < inventory.size(); i++) {
				byte[] entry = (byte[]) inventory.elementAt(i);
				byte card = entry[0];
				if (hasFlag((int) cardGroupOf(card))
						&& (card != 16 || (typeId == 18 || typeId == 19))) {
					currentCard = card;
					inventory.removeElement(entry);
					inventory.insertElementAt(entry, 0);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * closeMenu re-runs chooseCard so a removed current card is replaced; show posts a message
	 * built from string 276 + id with the card's icon from mapCardSlot.
	 */
	public final void removeCard(byte[] card, boolean closeMenu, boolean show) {
		inventory.removeElement(card);
		if (closeMenu) {
			chooseCard();
		}
		if (show) {
			world.addTextEntry(
					null,
					(new StringBuffer()
							.append(TextScreen.getString(276 + card[0]))
							.append(TextScreen.getString('V'))).toString(),
					this, world.cardIcons.parts[mapCardSlot(card[0])], -1, -1);
		}
	}

	/**
	 * level is a card id; true when any entry has it, whatever uses it has left.
	 */
	public static final boolean hasCard(Unit unit, byte level) {
		for (int i = 0; i < unit.inventory.size(); i++) {
			byte[] entry = (byte[]) unit.inventory.elementAt(i);
			if (entry[0] == level) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Spends one use from each entry with this id and drops those that reach 0.
	 */
	public static final void consumeCard(Unit unit, byte level,

	boolean msg) {
		for (int i = 0; i < unit.inventory.size(); i++) {
			byte[] card = (byte[]) unit.inventory.elementAt(i);
			if (card[0] == level) {
				card[1]--;
				if (card[1] <= 0) {
					unit.removeCard(card, false, msg);
				}
			}
		}
	}

	/**
	 * Experience rises by one on every use. Holding card 98 makes the use free when
	 * randomBelow(100) falls below morale, so morale 0 never saves one. When uses run out
	 * currentCard is cleared, but the entry is removed and a new card chosen only when msg is
	 * true.
	 */
	public final void useCard(int position, boolean msg) {
		byte[] card = (byte[]) inventory.elementAt(position);
		experience += 1;
		boolean luckyHit = false;
		if (hasCard(this, (byte) 98)) {
			luckyHit = ResourceLoader.randomBelow(100) < morale;
		}

		if (luckyHit) {

		} else {
			card[1] = (byte) (card[1] - 1);
			if (side == 0) {
				GameServerClient.usesSpent++;
			}
			if (card[1] <= 0) {
				currentCard = 0;
				if (msg) {
					removeCard(card, msg, false);
				}
			}
		}
	}

	/**
	 * The result goes into tierBits, so each value is a mask of the groups from cardGroupOf: 1
	 * allows cards 1..14 only, 5 adds 25..37, and 48 covers groups 16 and 32.
	 */
	public static final byte costOf(byte index) {
		switch (index) {
		case 0:
			return 1;

		case 1:
		case 2:
		case 3:
			return 5;

		case 4:
			return 32;

		case 5:
		case 6:
		case 7:
			return 48;

		case 8:
		case 9:
			return 5;

		case 10:
		case 11:
			return 7;

		case 12:
			return 16;

		case 13:
		case 14:
		case 15:
			return 48;

		case 16:
			return 3;

		case 17:
			return 7;

		case 18:
		case 19:
			return 2;

		case 20:
		case 21:
		case 22:
		case 23:
			return 8;

		case 24:
		case 25:
			return 17;

		case 26:
		case 27:
			return 21;

		case 36:
		case 37:
		case 38:
		case 39:
			return 16;

		default:
			return 20;
		}
	}

	/**
	 * Group 32 is always refused, whatever tierBits holds.
	 */
	public final boolean hasFlag(int i) {
		if (i == 32)
			return false;

		return (tierBits & i) != 0;
	}

	public static final boolean isBossType(byte typeId) {
		return typeId == 69;
	}

	/**
	 * Ranged cards get a 30 percent boost in unitCost.
	 */
	public final boolean isRanged() {
		return currentCard == 10 || currentCard == 6 || currentCard == 23
				|| currentCard == 31 || currentCard == 47;
	}

	/**
	 * Kind 55 makes canReach refuse whether the acting unit or the enemy holds it.
	 */
	public final boolean isPassive(byte kind) {
		return kind == 55;
	}

	public static final boolean canAct(Unit unit, byte kind) {
		// Actions 58, 62 and 60 are allowed only on even turns.
		return (kind != 58 && kind != 62 && kind != 60) || world.turn % 2 == 0;
	}

	/**
	 * canReach refuses these kinds as actions except 13 and 15, and refuses any enemy whose
	 * current card is among them.
	 */
	public final boolean isMagic(byte kind) {
		return kind == 58 || kind == 59 || kind == 13 || kind == 14
				|| kind == 15 || kind == 16 || kind == 37 || kind == 62
				|| kind == 60;
	}

	public static final byte rangeOf(byte kind) {
		return kind == 62 || kind == 15 ? (byte) 2 : (byte) 1;
	}

	/**
	 * Turn 0 counts as well, since 0 % 3 is 0.
	 */
	public static final boolean isLucky() {
		return world.turn % 3 == 0;
	}

	/**
	 * Siege units double their pathCost result.
	 */
	public final boolean isSiege() {
		return currentCard == 7;
	}

	/**
	 * These ids also heal as items in applyItem, always count as blocked in isBlocked and get a 50
	 * percent boost in unitCost.
	 */
	public static final boolean isMelee(byte kind) {
		return kind == 9 || kind == 6 || kind == 22 || kind == 30 || kind == 46;
	}

	/**
	 * The result depends on the action id and the enemy's class and type: melee ids against
	 * classes 7..10, 11 or 20 against class 2, 24 or 28 against class 4 below type 18, and 48
	 * against classes 1 or 3. attackScore doubles card power on a match, and isThreat reports no
	 * threat when either side matches.
	 */
	public static final boolean canUse(Unit self, byte action, Unit enemy) {
		if (enemy == null)
			return false;
		if (isMelee(action) && isSpecialClass(enemy.unitClass)
				|| (action == 11 || action == 20) && enemy.unitClass == 2
				|| (action == 24 || action == 28)
				&& (enemy.unitClass == 4 && enemy.typeId < 18)
				|| action == 48
				&& (enemy.unitClass == 1 || enemy.unitClass == 3))
			return true;
		return false;
	}

	/**
	 * typeId 4 gives 87, 5 gives 88 and 6 gives 89, while 7 gives 90, which the range check turns
	 * into -1; a negative typeId leaves a negative remainder that also fails.
	 */
	public static final int ageBonusSlot(int typeId) {
		int slot = typeId % 4 + 87; // 87, 88, or 89
		return slot >= 87 && slot <= 89 ? slot : -1;
	}

	/**
	 * Cards 74..78 are never blocked; melee ids and the rest of 70..86 always are; 87..89 only
	 * when it is the unit's own bonus card and its level has reached the threshold; 90 always.
	 * Everything else is not blocked.
	 */
	public static final boolean isBlocked(byte cardType, Unit unit) {
		if (cardType == 74 || cardType == 75 || cardType == 76
				|| cardType == 78 || cardType == 77) {
			return false;
		}
		if (isMelee(cardType)) {
			return true;
		}
		if (cardType >= 70 && cardType <= 86) {
			return true;
		}
		if (cardType >= 87 && cardType <= 89) {
			if (cardType == ageBonusSlot(unit.typeId)) {
				if (unit.level >= HIT_CHANCE_THRESHOLDS[unit.typeId % 4]) {
					return true;
				}
			}
		}
		if (cardType == 90) {
			return true;
		}
		return cardType >= 91 ? false : false;
	}

	/**
	 * Spends one use of card on target with an effect chosen by id: 73 adds 900000..950000 gold,
	 * 90 lowers level by 10 and grows stats, 79..86 raise one stat, 87..89 run levelUp, and melee
	 * ids and 70..72 heal. Other ids do nothing beyond the spent use. It returns false only for a
	 * heal on a unit already at full hp, and then no use is spent.
	 */
	public static final boolean applyItem(Unit target, byte[] card) {
		byte cardType = card[0];
		if (cardType == 73) {
			int earned = ResourceLoader.randomBetween(900000, 950000);
			gold += earned;
			world.addTextEntry(TextScreen.getString('7'),
					(new StringBuffer()).append(earned)
							.append(TextScreen.getString('8')).toString(),
					target, null, 0xffff00, -1);
		} else if (cardType == 90) {
			// Level drops first, then stats grow; a level of 7 becomes 0, not negative.
			target.level -= 10;
			if (target.level <= 0) {
				target.level = 0;
			}
			// Each stat grows by half, truncated: attack 30 becomes 45. maxHp grows by 60 percent.
			// Stats stop at 99 and maxHp at 100, as the stat items cap them.
			target.attack = (byte) Math.min(99, target.attack + target.attack * 50 / 100);
			target.defense = (byte) Math.min(99, target.defense + target.defense * 50 / 100);
			target.agility = (byte) Math.min(99, target.agility + target.agility * 50 / 100);
			target.accuracy = (byte) Math.min(99, target.accuracy + target.accuracy * 50 / 100);
			target.evasion = (byte) Math.min(99, target.evasion + target.evasion * 50 / 100);
			target.morale = (byte) Math.min(99, target.morale + target.morale * 50 / 100);
			target.maxHp = (byte) Math.min(100, target.maxHp + target.maxHp * 60 / 100);
			target.hp = target.maxHp;
			world.addTextEntry(null,
					(new StringBuffer()).append(
							TextScreen.getString(276 + cardType)).append(

					TextScreen.getString('\021')).toString(), target,

			world.cardIcons.parts[12], 0xffff00, -1);
		} else {
			boolean isHealItem = isMelee(cardType) || cardType == 70 || cardType == 71 || cardType == 72;
			if (!isHealItem) {
				if (cardType >= 79 && cardType <= 86) {
					switch (cardType) {
					default:
						break;

					case 79:
					{
						// The compound assignment narrows back to byte, and the cap keeps 98 + 2
						// at 99.
						target.attack += 2;
						target.attack = target.attack >= 99 ? 99

						: target.attack;

					}
						break;

					case 80:
					{
						target.defense += 2;
						target.defense = target.defense >= 99 ? 99

						: target.defense;

					}
						break;

					case 81:
					{
						target.agility += 2;
						target.agility = target.agility >= 99 ? 99

						: target.agility;

					}
						break;

					case 82:
					{
						target.morale += 2;
						target.morale = target.morale >= 99 ? 99

						: target.morale;

					}
						break;

					case 83:
					{
						target.accuracy += 2;
						target.accuracy = target.accuracy >= 99 ? 99

						: target.accuracy;

					}
						break;

					case 84:
					{
						target.evasion += 2;

						target.evasion = target.evasion >= 99 ? 99

						: target.evasion;

					}
						break;

					case 85:
					{
						// maxHp grows by 3 up to 100 and range by 1 up to 15; hp is not raised
						// along with maxHp here.
						target.maxHp += 3;
						target.maxHp = target.maxHp >= 100 ? 100

						: target.maxHp;
					}
						break;

					case 86:
					{
						target.range++;
						target.range = target.range >= 15 ? 15

						: target.range;

					}
						break;

					}
					world.addTextEntry(null, (new StringBuffer())

					.append(
							TextScreen.getString(276 + cardType))

					.append(TextScreen.getString('\021'))

					.toString(), target,

					world.cardIcons.parts[10], 0xffff00, -1);
				} else if (cardType >= 87 && cardType <= 89) {
					// Each of 87, 88 and 89 advances the type by exactly one step.
					levelUp(target);
				}
			} else {
				// At full hp the message is shown and the method returns before the use is spent.
				if (target.hp == target.maxHp) {
					world.addTextEntry(null, TextScreen.getString('5'),
							target, null, 0xffffffff, -1);

					return false;
				} else {
					// Melee ids heal by their card stat 0, 70 heals 15, 71 heals 30 and 72 fills
					// to maxHp. With hp 60 of 80, card 71 stages 90, which is capped to 80.
					int healAmount = 0;
					if (isMelee(cardType)) {
						healAmount = statValue((byte) 0, cardType);
					}
					if (cardType == 70) {
						healAmount = 15;
					} else if (cardType == 71) {
						healAmount = 30;
					} else if (cardType == 72) {
						healAmount = target.maxHp - target.hp;
					}
					// The new hp is only staged in healedHp and healedUnit here, capped at maxHp.
					world.healedHp = (byte) (target.hp + healAmount);
					if (world.healedHp > target.maxHp) {
						world.healedHp = (byte) target.maxHp;
					}
					world.healedUnit = target;
				}
			}
		}
		// The removal message is shown only for cards whose default uses exceed 1, and never for
		// 74.
		boolean show = statValue((byte) 6, cardType) > 1;
		if (cardType == 74) {
			show = false;
		}
		card[1] = (byte) (card[1] - 1);
		if (card[1] <= 0) {
			target.removeCard(card, false, show);
		}
		return true;
	}

	/**
	 * Applies the first card-74 entry. applyItem gives 74 no effect beyond spending one use
	 * silently, so the result mainly reports whether such an entry existed.
	 */
	public static final boolean applyBuff(Unit target) {
		for (int i = 0; i < target.inventory.size(); i++) {
			byte[] entry = (byte[]) target.inventory.elementAt(i);
			if (entry[0] == 74) {
				applyItem(target, entry);
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs the unit's own bonus card. A player unit qualifies only at exactly the threshold
	 * level, others at or above it: typeId 5 uses entry 1, threshold 24.
	 */
	public static final boolean canSwitch(Unit unit, boolean isPlayer) {
		if (findCardIndex(unit) == -1) {
			return false;
		}
		if (isPlayer) {
			return unit.level == HIT_CHANCE_THRESHOLDS[unit.typeId % 4];
		}
		return unit.level >= HIT_CHANCE_THRESHOLDS[unit.typeId % 4];
	}

	/**
	 * Types with remainder 3 get -1 from ageBonusSlot, an id addCard never stores, so for them the
	 * result is -1.
	 */
	public static final int findCardIndex(Unit unit) {
		for (int i = 0; i < unit.inventory.size(); i++) {
			byte[] card = (byte[]) unit.inventory.elementAt(i);
			byte cardId = card[0];
			int reqCardId = ageBonusSlot(unit.typeId);
			if (cardId == reqCardId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Advances typeId by one and rebuilds everything derived from it, sprite frames included, and
	 * drops the current card if the new tier may not hold it. The icon shows the first set bit of
	 * newTier - oldTier, checked as 1, 2, 4, 8, 32, 16: old 1 and new 5 differ by 4 and show
	 * parts[3]. A smaller new tier returns without a message.
	 */
	private static final void levelUp(Unit unit) {
		int targetIndex = 0;
		int bestChance = 0;
		byte oldTier = unit.tierBits;
		unit.typeId++;
		unit.tierBits = costOf(unit.typeId);
		unit.unitClass = classOf(unit.typeId);
		unit.updateName();
		unit.updateTitle();

		unit.parts = world.getTile(unit.side, unit.unitClass,
				unit.typeId).parts;
		if (!unit.hasFlag((int) cardGroupOf(unit.currentCard))) {
			unit.currentCard = 0;
		}
		world.addSummaryRows(unit, true);
		Object params = null;
		Sprite icon = null;
		if (unit.tierBits - oldTier < 0) {
			return;
		} else {
			if ((unit.tierBits - oldTier & 1) != 0) {
				icon = world.cardIcons.parts[0];
			} else if ((unit.tierBits - oldTier & 2) != 0) {
				icon = world.cardIcons.parts[1];
			} else if ((unit.tierBits - oldTier & 4) != 0) {
				icon = world.cardIcons.parts[3];
			} else if ((unit.tierBits - oldTier & 8) != 0) {
				icon = world.cardIcons.parts[4];
			} else if ((unit.tierBits - oldTier & 32) != 0) {
				icon = world.cardIcons.parts[2];
			} else if ((unit.tierBits - oldTier & 16) != 0) {
				icon = world.cardIcons.parts[5];
			}

			if (icon != null) {
				MenuPanel msg = world.createTextSprite(null,
						TextScreen.getString('`'), world.mapViewHeight, 1200);
				msg.firstItemIcon = icon;
				msg.focusItem = unit;

				msg.textColor = 0xffff00;
				world.effectQueue.addElement(msg);
			}
		}
	}

	/**
	 * Three rows per class: typeId 5 reads row 3 + 0 = 3 and typeId 6 reads row 4.
	 */
	public static final byte[] sheetFor(int typeId) {
		int row = typeId / 4 * 3 + (typeId % 4 - 1);
		return tierTable[row];
	}

	/**
	 * Each card 96 held adds 10 to columns 0..3 and each 97 adds 10 to columns 4..6, so two 96
	 * entries add 20.
	 */
	public static final byte[] portraitFor(Unit unit,

	int faction, int tier) {
		byte[] portrait = null;
		if (faction < 10) {
			portrait = growthTable[faction];
		} else {
			portrait = growthTable[10 + tier];
		}

		if (unit.side == 0) {
			// The additions go to a copy, so the growthTable row stays as it is.
			byte[] row = portrait;
			System.arraycopy(row, 0, portrait = new byte[row.length], 0, row.length);
			for (int i = 0; i < unit.inventory.size(); i++) {
				byte[] entry = (byte[]) unit.inventory.elementAt(i);
				byte cardId = entry[0];
				if (cardId == 96) {
					portrait[0] += 10;
					portrait[1] += 10;
					portrait[2] += 10;
					portrait[3] += 10;
				}
				if (cardId == 97) {
					portrait[4] += 10;
					portrait[5] += 10;
					portrait[6] += 10;
				}
			}
		}
		return portrait;
	}

	/**
	 * Each entry is a percent chance; a result slot is 1 when randomBelow(100) falls below it, so
	 * 0 never fires and 100 or more always does.
	 */
	public static final byte[] rollDamage(byte[] damage) {
		byte[] result = new byte[damage.length];
		for (int i = 0; i < damage.length; i++) {
			if (ResourceLoader.randomBelow(100) < damage[i]) {
				result[i] = 1;
			}
		}
		return result;
	}

	/**
	 * Category index used by attackScore, sideDamage and unitCost: 0 and 1 take attack-based
	 * formulas, 2 a fixed one, higher values evasion-based ones. Named ids are checked first, so
	 * 43 gives 4 even though its group is 8. Group 16 ids map one by one, and anything unmatched
	 * gives 0.
	 */
	public final byte spriteIndexFor(byte index) {
		if (index == 5) {
			return 6;
		}
		if (index == 43) {
			return 4;
		}
		if (index == 29) {
			return 3;
		}
		if (index == 18) {
			return 8;
		}
		if (index == 14) {
			return 14;
		}
		if (index == 16) {
			return 13;
		}
		if (index == 37) {
			return 15;
		}

		byte group = cardGroupOf(index);
		if (group == 8) {
			return 1;
		}
		if (group == 32) {
			return 2;
		}
		if (group == 16) {
			switch (index) {
			case 49:
				return 3;

			case 50:
				return 4;

			case 51:
				return 5;

			case 52:
				return 6;

			case 53:
				return 7;

			case 54:
				return 8;

			case 55:
				return 9;

			case 55 + 1:
				return 11;

			case 57:
				return 12;

			case 58:
				return 13;

			case 59:
				return 14;

			case 60:
				return 15;

			case 61:
				return 10;

			case 62:
				return 16;

			default:
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Scans ids start..end inclusive. An id is free when no unit has it, or when its unit is
	 * frozen by status 1 with hp 0 or less; that unit is removed before the id is returned. Gives
	 * -1 when every id is taken.
	 */
	private static final int findFreeSlot(byte start, byte end) {
		for (int i = start; i <= end; i++) {
			Unit existing = world.findUnitById((byte) i);
			if (existing == null) {
				return i;
			}
			if (existing.hasStatus((byte) 1) && existing.hp <= 0) {
				existing.remove();
				return i;
			}
		}
		return -1;
	}

	/**
	 * Copy on side 2 with a free id from 105..127, frozen by status 1. Inventory entries other
	 * than the secondary card are copied with fresh default uses; refresh then adds the secondary
	 * card once and picks the current card. Returns null for a null source or when no id is free.
	 */
	public static final Unit copyUnit(Unit source) {
		if (source == null) {
			return null;
		}
		int id = findFreeSlot((byte) 105, (byte) 127);
		if (id == -1) {
			return null;
		}
		Unit newUnit = create(source.typeId, (byte) 2, source.gridX,
				source.gridY, true);
		newUnit.unitType = (byte) id;
		newUnit.addStatus((byte) 1);
		newUnit.level = source.level;
		newUnit.attack = source.attack;
		newUnit.agility = source.agility;
		newUnit.accuracy = source.accuracy;
		newUnit.evasion = source.evasion;
		newUnit.maxHp = source.maxHp;
		newUnit.morale = source.morale;
		newUnit.range = source.range;
		for (int i = 0; i < source.inventory.size(); i++) {
			byte[] card = (byte[]) source.inventory.elementAt(i);
			if (card[0] != source.secondaryCard) {
				newUnit.addCard(card[0], (byte) -1); // -1: use default uses
			}
		}
		newUnit.secondaryCard = source.secondaryCard;
		newUnit.defense = source.defense;
		refresh(newUnit);
		return newUnit;
	}

	public static final void clearPending() {
		pendingAttacker = null;
		pendingTarget = null;
		world.encounterPending = false;
	}

	/**
	 * Without fromDeadParent, an unregistered type-28 unit tries to step from the parent's cell to
	 * a free neighbour, and null comes back when its target stays on that cell. With it, a
	 * registered child of level parent ± 2 is made; a player parent gives a side-1 child, others
	 * keep their side. Returns null when ids 20..29, or 70..79 for a side-2 parent, are all taken.
	 */
	public static final Unit spawnEnemy(Unit parent, boolean fromDeadParent) {
		int minId = 20;
		int maxId = 29;
		if (parent.side == 2) {
			minId = 70;
			maxId = 79;
		}
		int unitTypeId = findFreeSlot((byte) minId, (byte) maxId);
		if (unitTypeId == -1) {
			return null;
		}
		if (!fromDeadParent) {
			Unit spawn = create((byte) 28, (byte) 2, parent.gridX, parent.gridY,

			fromDeadParent);
			spawn.computePath(spawn.gridX, spawn.gridY, false, true);
			if (spawn.targetX == spawn.gridX && spawn.targetY == spawn.gridY) {
				return null;
			}
			return spawn;
		}
		byte newTypeId;
		byte newLevel = randomInRange(parent.level - 2, parent.level + 2);
		newTypeId = buildTypes[ResourceLoader.randomBelow(buildTypes.length)];
		// From level 9 up the type is rebuilt from the random type's class and the level's tier:
		// type 33 is class 8, and level 15 is tier 1, so 8 * 4 + 1 = 33.
		if (newLevel >= HIT_CHANCE_THRESHOLDS[0]) {
			int level = pickLevel(newLevel, newTypeId);
			newTypeId = (byte) level;
		}
		byte spawnSide = parent.side == 0 ? (byte) 1 : parent.side;
		Unit child = create(newTypeId, spawnSide, parent.gridX, parent.gridY, fromDeadParent);
		child.computePath(child.gridX, child.gridY, false, true);
		child.unitClass = classOf(child.typeId);
		child.level = newLevel;
		child.unitType = (byte) unitTypeId;
		// The card is set before computeStats because the attack spread depends on its group.
		if (child.unitClass == 7) {
			child.currentCard = 33;
		} else if (child.unitClass == 8) {

			child.currentCard = 34;
		} else {
			child.currentCard = (byte) ResourceLoader.randomBetween(49, 54);
		}
		computeStats(child, 10 + child.typeId, 10 + child.unitClass, parent);
		refresh(child);
		return child;
	}

	/**
	 * Builds an unregistered side-2 unit of level unit.level - 1 to + 2, floored at 0. applyDelta
	 * with shift 1 then closes half the gap to the given unit's stats wherever they are higher,
	 * and the pair is stored in pendingAttacker and pendingTarget.
	 */
	public static final Unit spawnAlly(Unit unit) {
		int bonus;
		byte unitTypeId;
		byte lo = randomInRange(unit.level - 1, unit.level + 2);
		bonus = ResourceLoader.randomBetween(0, 3);
		unitTypeId = (byte) (101 + bonus);

		byte newTypeId = pickLevel(lo, tierCosts[bonus]);
		Unit created = create(newTypeId, (byte) 2, unit.gridX, unit.gridY,
				false);
		created.level = lo;
		created.unitType = unitTypeId;
		created.unitClass = classOf(created.typeId);
		created.tierBits = costOf(created.typeId);
		created.experience = unit.experience;
		created.currentCard = pickCardFor(created);
		if (!bonusGranted && world.dropPenalty < 8) {
			// The bonus card is granted at most once while bonusGranted stays set, with an (8 -
			// dropPenalty) percent chance; dropPenalty 3 gives 5 percent.
			if (ResourceLoader.randomBelow(100) < 8 - world.dropPenalty) {
				int extra = ResourceLoader.randomBetween(1, 100);
				if (extra != 33 && extra != 34 && extra != 61 && extra != 62
						&& extra != 89) {
					created.secondaryCard = (byte) extra;
				}
				bonusGranted = true;
			}
		}
		computeStats(created, 10 + created.typeId, 10

		+ created.unitClass, unit);
		applyDelta(created, 1, false, unit);

		refresh(created);
		nextUnitCost = 2200 + power(created);
		pendingTarget = unit;
		pendingAttacker = created;
		return created;
	}

	/**
	 * Returns class * 4 plus the index of the first threshold above unitLevel: below 9 gives 0,
	 * 9..23 gives 1, 24..99 gives 2, and at 100 or more classId comes back unchanged. Level 30
	 * with classId 12 gives 3 * 4 + 2 = 14.
	 */
	public static final byte pickLevel(byte unitLevel,

	byte classId) {
		byte cls = classOf(classId);
		for (int i = 0; i < HIT_CHANCE_THRESHOLDS.length; i++) {
			if (unitLevel < HIT_CHANCE_THRESHOLDS[i]) {
				return (byte) (cls * 4 + i);
			}
		}
		return classId;
	}

	/**
	 * Two passes over ids 1..54: the first only counts eligible cards because choice is -1, then a
	 * random index is drawn and the second pass returns the card at it. Eligible means outside the
	 * excluded list and in a group tierBits allows. Returns 0 when none qualify.
	 */
	public static final byte pickCardFor(Unit unit) {
		int choice = -1;

		for (int attempt = 0; attempt < 2; attempt++) {
			int count = 0;
			for (int cardId = 1; cardId < 55; cardId++) {
				if (cardId != 8 && cardId != 9 && cardId != 6 && cardId != 13
						&& cardId != 14 && cardId != 15 && cardId != 16
						&& cardId != 22 && cardId != 30 && cardId != 33
						&& cardId != 34 && cardId != 35 && cardId != 36
						&& cardId != 37 && cardId != 39 && cardId != 46
						&& unit.hasFlag(cardGroupOf((byte) cardId))) {
					if (choice == count) {
						return (byte) cardId;
					}
					count++;
				}
			}
			if (count != 0) {
				choice = ResourceLoader.randomBelow(count);
			} else {
				return 0;
			}
		}
		return (byte) 0;
	}

	/**
	 * currentCard must be set first, since group-16 cards get no random attack spread and others
	 * up to 3. Morale spreads up to 5, the remaining stats up to 2, and range not at all.
	 */
	public static final void computeStats(Unit target, int baseRow,
			int growthRow, Unit ref) {
		byte[] growth = growthTable[growthRow];
		byte[] base = baseStatTable[baseRow];
		byte attackSpread = cardGroupOf(target.currentCard) == 16 ? (byte) 0 : 3;

		target.attack = calcStat(target, (byte) 0, base, growth,
				attackSpread);
		target.defense = calcStat(target, (byte) 1, base, growth, 2);
		target.agility = calcStat(target, (byte) 2, base, growth, 2);
		target.accuracy = calcStat(target, (byte) 3, base, growth, 2);
		target.evasion = calcStat(target, (byte) 4, base, growth, 2);
		target.morale = calcStat(target, (byte) 5, base, growth, 5);
		target.maxHp = calcStat(target, (byte) 6, base, growth, 2);
		target.range = calcStat(target, (byte) 7, base, growth, 0);
	}

	// Base value plus level-scaled growth, with a random spread for non-player units.
	private static final byte calcStat(Unit unit, byte stat, byte[] base,
			byte[] growth, int randomSpread) {
		if (unit != null && base != null && growth != null) {
			// Growth is in hundredths per level: base 20, growth 150 and level 9 give 20 + 150 *
			// 10 / 100 = 35.
			int value = base[stat] + growth[stat] * (unit.level + 1) / 100;
			if (unit.side != 0) {
				value += ResourceLoader.randomBetween(0, randomSpread);
			}
			if (unit.isBoss() && stat == 6) {
				value += 20;
			}
			// A value above the cap or below zero is replaced by the cap itself.
			if (value > MAX_STAT_CAPS[stat] || value < 0) {
				value = MAX_STAT_CAPS[stat];
			}
			return (byte) value;
		}
		return 0;
	}

	/**
	 * Slots 0..7 follow the stat numbers; 8 and 9 both hold level so the array lines up with
	 * teamStats' best (8) and average (9) level, and 10 holds powerBonus.
	 */
	private static final byte[] statSnapshot(Unit unit) {
		byte[] stats = new byte[11];
		stats[0] = unit.attack;
		stats[1] = unit.defense;
		stats[2] = unit.agility;
		stats[3] = unit.accuracy;
		stats[4] = unit.evasion;
		stats[5] = unit.morale;
		stats[6] = unit.maxHp;
		stats[7] = unit.range;
		stats[8] = unit.level;
		stats[9] = unit.level;
		stats[10] = (byte) powerBonus(unit);
		return stats;
	}

	// Collects the best stats of the player's units and their average level.
	public static final void computeTeamStats() {
		// teamStats is not reset here, so each slot keeps the highest value seen across all calls;
		// slot 7 is never filled.
		if (teamStats == null) {
			teamStats = new byte[11];
		}
		int levelSum = 0;
		int count = 0;
		int size = world.units.size();
		for (int i = 0; i < size; i++) {
			Unit unit = (Unit) world.units.elementAt(i);
			if (unit.side == 0) {
				levelSum += unit.level;
				count++;
				if (unit.attack > teamStats[0]) {
					teamStats[0] = unit.attack;
				}
				if (unit.defense > teamStats[1]) {
					teamStats[1] = unit.defense;
				}
				if (unit.agility > teamStats[2]) {
					teamStats[2] = unit.agility;
				}
				if (unit.accuracy > teamStats[3]) {
					teamStats[3] = unit.accuracy;
				}
				if (unit.evasion > teamStats[4]) {
					teamStats[4] = unit.evasion;
				}
				if (unit.morale > teamStats[5]) {
					teamStats[5] = unit.morale;
				}
				if (unit.maxHp > teamStats[6]) {
					teamStats[6] = unit.maxHp;
				}
				if (unit.level > teamStats[8]) {
					teamStats[8] = unit.level;
				}
				int bonus = powerBonus(unit);
				if (bonus > teamStats[10]) {
					teamStats[10] = (byte) bonus;
				}
			}
		}
		if (count != 0) {
			teamStats[9] = (byte) (levelSum / count);
		}
	}

	/**
	 * Adds each stat's pull from statDelta and caps it; experience gets ten times its pull, up to
	 * 800. Side-0 units are never changed, and the return is always 0.
	 */
	public static final int applyDelta(Unit unit, int shift, boolean useTeamStats,
			Unit reference) {
		if (unit.side == 0) {
			return 0;
		}
		unit.attack += statDelta(unit, (byte) 0, shift, useTeamStats, reference);
		if (unit.attack > 99) {
			unit.attack = 99;
		}
		unit.defense += statDelta(unit, (byte) 1, shift, useTeamStats, reference);
		if (unit.defense > 99) {
			unit.defense = 99;
		}
		unit.agility += statDelta(unit, (byte) 2, shift, useTeamStats, reference);
		if (unit.agility > 99) {
			unit.agility = 99;
		}
		unit.accuracy += statDelta(unit, (byte) 3, shift, useTeamStats, reference);
		if (unit.accuracy > 99) {
			unit.accuracy = 99;
		}
		unit.evasion += statDelta(unit, (byte) 4, shift, useTeamStats, reference);
		if (unit.evasion > 99) {
			unit.evasion = 99;
		}
		unit.morale += statDelta(unit, (byte) 5, shift, useTeamStats, reference);
		if (unit.morale > 99) {
			unit.morale = 99;
		}
		unit.maxHp += statDelta(unit, (byte) 6, shift, useTeamStats, reference);
		if (unit.maxHp > 100) {
			unit.maxHp = 100;
		}
		unit.experience += statDelta(unit, (byte) 10, shift, useTeamStats, reference) * 10;
		if (unit.experience > 800) {
			unit.experience = 800;
		}
		return 0;
	}

	// Bonus that pulls a stat toward the reference stats (team best, a given
	// unit or the selected unit).
	public static final int statDelta(Unit unit, byte stat, int shift,
			boolean useTeamStats, Unit reference) {
		if (unit == null) {
			return 0;
		}
		// The starting amount is the status bonus for attack (stat 0) or evasion (stat 4); the
		// card accuracy and evasion bonuses add 0.
		int delta = 0;
		byte[] own = statSnapshot(unit);
		if (stat == 0) {
			delta = unit.attackBonus;
		}
		if (stat == 3) {
			delta = cardAccuracyBonus(unit.currentCard);
		}
		if (stat == 4) {
			delta = unit.defenseBonus + cardEvasionBonus(unit.currentCard);
		}
		// Reference order: teamStats, then an explicit reference, then selectedUnit for side-1
		// units outside the special classes.
		byte[] other = null;
		if (useTeamStats) {
			other = teamStats;
		} else if (reference != null) {
			other = statSnapshot(reference);
		} else if (selectedUnit != null && unit.side == 1
				&& !isSpecialClass(unit.unitClass)) {
			other = statSnapshot(selectedUnit);
		}
		if (other == null) {
			return delta;
		}
		// Only a higher reference stat pulls: own 30 against 50 with shift 2 adds 20 >> 2 = 5, and
		// with shift 1 adds 10.
		if (other[stat] > own[stat]) {
			delta += other[stat] - own[stat] >> shift;
		}
		return delta;
	}

	public static final int statDelta(Unit unit, byte stat, int shift,
			boolean useTeamStats) {
		return statDelta(unit, stat, shift, useTeamStats, null);
	}

	/**
	 * Negative results become 0, so level 1 minus 2 yields 0.
	 */
	public static final byte randomInRange(int low, int high) {
		byte value = (byte) ResourceLoader.randomBetween(low, high);
		if (value <= 0) {
			value = 0;
		}
		return value;
	}

	/**
	 * The unit's power plus 15 when the cell's tile type is 6.
	 */
	public static int terrainPenaltyValue(Unit unit, int gx, int gy, Unit ref) {
		if (unit == null)
			return 0;
		int value = power(unit);
		byte tile = world.tileTypeAt(gx, gy);
		if (tile == 6) {
			value += 15;
		}
		return value;
	}

	/**
	 * applyDelta runs before hp is set, so hp starts at the scaled maxHp. Bosses close half the
	 * gap to teamStats, other units close a quarter when world flag 8 is set, and high-level maps
	 * skip both. Cards are added before chooseCard so currentCard and secondaryCard are
	 * candidates.
	 */
	public static final void refresh(Unit unit) {
		if (!GameServerClient.isHighLevel(world.levelId)) {
			if (unit.isBoss()) {
				applyDelta(unit, 1, true, null);
			} else if ((world.flags & 8) != 0) {
				applyDelta(unit, 2, true, null);
			}
		}
		unit.hp = unit.maxHp;
		unit.unitClass = classOf(unit.typeId);
		unit.updateName();
		unit.updateTitle();
		unit.updateAbbr();
		unit.tierBits = costOf(unit.typeId);
		unit.addCard(unit.currentCard, (byte) -1);
		unit.addCard(unit.secondaryCard, (byte) -1);
		unit.chooseCard();
	}

	/**
	 * Four types per class: type 13 is class 3, and -1 is kept as -1.
	 */
	public static final byte classOf(byte level) {
		if (level == -1) {
			return -1;
		} else {
			return (byte) (level / 4);
		}
	}

	public final boolean isBoss() {
		return side == 2 && unitType >= 78 && unitType <= 94;
	}

	public static final boolean isSpecialClass(byte unitClass) {
		return unitClass == 7 || unitClass == 8 || unitClass == 10 || unitClass == 9;
	}

	/**
	 * The rules apply in order, so a special-class non-boss gets the shared name even with a small
	 * unitType, and a side-2 unit with unitType above 104 gets the same string as 10..79.
	 */
	public final void updateName() {
		if (isSpecialClass(unitClass) && !isBoss()) {
			displayName = TextScreen.getString('\315');
			return;
		} else if (unitType < 10) {
			displayName = TextScreen.getString(unitType + 174);
			return;
		} else if (side != 2) {
			displayName = TextScreen.getString('\270');
			return;
		} else if (unitType < 80) {
			displayName = TextScreen.getString('\271');
			return;
		} else if (unitType <= 100) {
			displayName = TextScreen.getString(unitType + 106);
			return;
		} else if (unitType <= 104) {
			displayName = TextScreen.getString(unitType + 100);
			return;
		} else {
			displayName = TextScreen.getString('\271');
			return;
		}
	}

	/**
	 * Side-2 units of classes 1..6 take their text from a second string block offset by typeId -
	 * 4.
	 */
	public final void updateTitle() {
		if (side != 2 || unitClass < 1 || unitClass > 6) {
			description = TextScreen.getString(typeId + 206);
			return;
		} else {
			description = TextScreen.getString(typeId - 4 + 253);
			return;
		}
	}

	/**
	 * Below 10 unitType is used as is, typeId 44 gives 25, and unitType 78..92 maps to 11 +
	 * (unitType - 80), so 78 gives 9 and 92 gives 23. Other units keep their old value.
	 */
	public final void updateAbbr() {
		if (unitType < 10) {
			category = unitType;
			return;
		}
		if (typeId == 44) {
			category = (byte) 25;
			return;
		}
		if (unitType >= 78 && unitType <= 92) {
			category = (byte) (11 + (unitType - 80));
		}
	}

	/**
	 * Bands become single bits so tierBits can hold any mix: 1..14 gives 1, 15..24 gives 2, 25..37
	 * gives 4, 38..48 gives 8, 49..62 gives 16, 63..69 gives 32, 70..100 gives 64, and anything
	 * else -1.
	 */
	public static final byte cardGroupOf(byte cardId) {
		if (cardId <= 0) {
			return -1;
		} else if (cardId < 15) {
			return 1;
		} else if (cardId < 25) {
			return 2;
		} else if (cardId < 38) {
			return 4;
		} else if (cardId < 49) {
			return 8;
		} else if (cardId < 63) {
			return 16;
		} else if (cardId < 70) {
			return 32;
		} else if (cardId < 101) {
			return 64;
		} else {
			return -1;
		}
	}

	/**
	 * Index into world.cardIcons.parts, with the same bands as cardGroupOf but 63..69 at 2. Items
	 * split further: 70..72 give 6, 73 gives 7, 74 gives 8, 75..78 give 9, 79..86 give 10, 87..89
	 * give 11 and 90..100 give 12.
	 */
	public static final byte mapCardSlot(byte cardId) {
		if (cardId <= 0) {
			return -1;
		} else if (cardId < 15) {
			return 0;
		} else if (cardId < 25) {
			return 1;
		} else if (cardId < 38) {
			return 3;
		} else if (cardId < 49) {
			return 4;
		} else if (cardId < 63) {
			return 5;
		} else if (cardId < 70) {
			return 2;
		} else if (cardId < 101) {
			return (byte) (cardId <= 72 ? 6

			: cardId <= 73 ? 7 :

			cardId <= 74 ? 8 :

			cardId <= 78 ? 9

			: cardId <= 86 ? 10 :

			cardId <= 89 ? 11 :

			cardId <= 100 ? 12 : -1);
		} else {
			return -1;
		}
	}

	public final void moveTo(int gx, int gy, boolean direct) {
		computePath(gx, gy, direct, false);
	}

	/**
	 * direct asks findPath to walk world.boardState back from the target, so that board must
	 * already hold reach values. Otherwise the path is an L, x first and then y: (2,3) to (4,1)
	 * gives (2,3), (3,3), (4,3), (4,2), (4,1). targetX and targetY record the final cell, and
	 * pathIndex 1 skips the start.
	 */
	public final void computePath(int gx, int gy, boolean direct,

	boolean adjustTarget) {
		if (direct) {
			path = findPath(this.gridX, this.gridY, gx, gy);
		} else {
			// Only when the target cell is occupied; neighbours are tried left, up, down, right,
			// and the target stays put if all are taken.
			if (adjustTarget && world.unitAt(gx, gy) != null) {
				boolean found = false;
				// Move the target to a free orthogonal neighbour.
				for (int col = gx - 1; col <= gx + 1; col++) {
					for (int row = gy - 1; row <= gy + 1; row++) {
						if (col == gx && row == gy) {
							continue;
						}
						if (col != gx && row != gy) {
							continue;
						}
						if (world.unitAt(col, row) == null && col >= 0

						&& col < world.mapCols && row >= 0

						&& row < world.mapRows) {
							gx = col;
							gy = row;
							found = true;
							break;
						}
					}
					if (found)
						break;
				}
			}
			path = new Vector();
			short[] start = { (short) this.gridX, (short) this.gridY };
			path.addElement(start);
			short x = (short) this.gridX;
			short y = (short) this.gridY;
			int dx = Math.abs(gx - this.gridX);
			if (dx > 0) {
				int xDir = (gx - this.gridX) / dx;
				for (int i = 0; i < dx; i++) {
					short[] step = { x += xDir, y };

					path.addElement(step);
				}
			}
			int dy = Math.abs(gy - this.gridY);
			if (dy > 0) {
				int yDir = (gy - this.gridY) / dy;
				for (int i = 0; i < dy; i++) {
					short[] step = { x, y += yDir };

					path.addElement(step);
				}
			}
		}
		targetX = (byte) gx;
		targetY = (byte) gy;
		pathIndex = 1;
		moveState = 1;
	}

	// Walks back from the cell along the highest board values until the destination.
	public final Vector findPath(int destX, int destY, int cellX,

	int cellY) {
		// destX and destY are where the walk must end, the unit's own cell, and cellX and cellY
		// where it starts. Each call appends its own cell after the recursive call returns, so the
		// Vector runs from the unit's cell to the target as update expects. Ties go north, then
		// south, west, east, and the board must rise toward the unit along some route, as
		// spreadReach leaves it.
		short[] cell = { (short) cellX, (short) cellY };
		if (destX == cellX && destY == cellY) {
			Vector single = new Vector();
			single.addElement(cell);
			return single;
		} else {
			byte north = 0, south = 0, west = 0, east = 0;
			if (cellY > 0)
				north = world.boardState[cellY - 1][cellX];
			if (cellY < world.mapRows - 1)
				south = world.boardState[cellY + 1][cellX];
			if (cellX > 0)
				west = world.boardState[cellY][cellX - 1];
			if (cellX < world.mapCols - 1)
				east = world.boardState[cellY][cellX + 1];

			int best = Math.max(Math.max(north, south),

			Math.max(west, east));
			Vector result;

			if (best == north) {
				result = findPath(destX, destY, cellX, cellY - 1);
			} else if (best == south) {
				result = findPath(destX, destY, cellX, cellY + 1);
			} else if (best == west) {
				result = findPath(destX, destY, cellX - 1, cellY);
			} else if (best == east) {
				result = findPath(destX, destY, cellX + 1, cellY);
			} else {
				result = null;
			}
			result.addElement(cell);
			return result;
		}
	}

	public final Unit[] unitsInRange(int gx, int gy, byte actionType) {
		return collectTargets(gx, gy, statFor((byte) 3),

		statFor((byte) 4), actionType);
	}

	/**
	 * Scans the minR..maxR ring around (gx, gy). Action 0 collects units of other teams and, on
	 * empty tiles of type 9, an unregistered placeholder with id and side -1 in moveState 4.
	 * Action 2 collects units of this unit's team, itself included when the ring contains its own
	 * cell. Other actions return an empty array.
	 */
	public final Unit[] collectTargets(int gx, int gy, int minR,

	int maxR, byte actionType) {
		Vector results = new Vector();
		int startCol = gx - maxR;
		if (startCol < 0)
			startCol = 0;
		int startRow = gy - maxR;
		if (startRow < 0)
			startRow = 0;
		int endCol = gx + maxR;
		if (endCol >= world.mapCols)
			endCol = world.mapCols - 1;
		int endRow = gy + maxR;
		if (endRow >= world.mapRows)
			endRow = world.mapRows - 1;

		for (int col = startCol; col <= endCol; col++) {
			for (int row = startRow; row <= endRow; row++) {
				int distance = Math.abs(col - gx) + Math.abs(row - gy);
				if (distance >= minR && distance <= maxR) {
					if (actionType == 0) {
						Unit target = world.unitAt(col, row);
						if (target != null) {
							if (world.sideTeam[target.side] != world.sideTeam[side]) {
								results.addElement(target);
							}
						} else if (world.tileTypeAt(col, row) == 9) {
							Unit cursor = create((byte) -1, (byte) -1, col, row, false);
							cursor.moveState = 4;
							results.addElement(cursor);
						}
					} else if (actionType == 2) {
						Unit ally = world.unitAt(col, row);
						if (ally != null && world.sideTeam[ally.side] == world.sideTeam[side]) {
							results.addElement(ally);
						}
					}
				}
			}
		}
		Unit[] units = new Unit[results.size()];
		results.copyInto(units);
		return units;
	}

	/**
	 * Starting at range + 1 leaves even the farthest reachable cell at 1 or more, above the 0 or
	 * less that markReachable is allowed to overwrite.
	 */
	public final void markMoveArea(byte[][] grid) {
		spreadReach(grid, gridX, gridY, range + 1, -1, unitClass, side, false,
				typeId);
	}

	/**
	 * Depth-first fill that writes the best remaining budget per cell and goes on only when it
	 * improves the cell. originDir names the direction to skip: a step up passes 2 so the child
	 * skips the step back down (1 up, 2 down, 4 left, 8 right). With earlyExit it returns true at
	 * the first newly written cell with no unit on it. Budgets fit in a byte, so the 1000 and
	 * 10000 costs always make nextStep negative and the grid is never indexed off the map.
	 */
	public static final boolean spreadReach(byte[][] grid, int col, int row,
			int maxStep, int originDir, byte unitClass, byte side,
			boolean earlyExit, byte typeId) {
		if (maxStep > grid[row][col]) {
			grid[row][col] = (byte) maxStep;
			if (earlyExit && world.unitAt(col, row) == null) {
				return true;
			}
			boolean found;
			int nextStep;
			if (originDir != 1) {
				nextStep = maxStep - moveCost(col, row - 1, unitClass, side, typeId);
				if (nextStep >= 0
						&& spreadReach(grid, col, row - 1, nextStep, 2,
								unitClass, side, earlyExit, typeId)
						&& earlyExit) {
					return true;
				}
			}
			if (originDir != 2) {
				nextStep = maxStep - moveCost(col, row + 1, unitClass, side, typeId);
				if (nextStep >= 0
						&& spreadReach(grid, col, row + 1, nextStep, 1,
								unitClass, side, earlyExit, typeId)
						&& earlyExit) {
					return true;
				}
			}
			if (originDir != 4) {
				nextStep = maxStep - moveCost(col - 1, row, unitClass, side, typeId);
				if (nextStep >= 0
						&& spreadReach(grid, col - 1, row, nextStep, 8,
								unitClass, side, earlyExit, typeId)
						&& earlyExit) {
					return true;
				}
			}
			if (originDir != 8) {
				nextStep = maxStep - moveCost(col + 1, row, unitClass, side, typeId);
				if (nextStep >= 0
						&& spreadReach(grid, col + 1, row, nextStep, 4,
								unitClass, side, earlyExit, typeId)
						&& earlyExit) {
					return true;
				}
			}
			found = false;
			return found;
		} else {
			return false;
		}
	}

	/**
	 * Arguments are the mover's class, side and type. An enemy-held cell costs 1000 before any
	 * class rule, so no class passes enemies, while allied cells cost as normal. Class 8 always
	 * pays 1, as does class 4 from type 18; class 2 pays 2 on tile 0; class 4 below type 18 pays 3
	 * on tiles 3 and 4; on tile 4 class 7 pays 1 and classes 6 and 9 pay 2. All else uses
	 * tileMoveCost.
	 */
	public static final int moveCost(int x, int y, byte target,

	byte source, byte sourceType) {
		if (x >= 0 && y >= 0 && x < world.mapCols && y < world.mapRows) {
			Unit unit = world.unitAt(x, y);
			if (unit != null && world.sideTeam[unit.side] != world.sideTeam[source]) {
				return 1000;
			}
			byte tile = world.tileTypeAt(x, y);
			if (target == 8 || target == 4 && sourceType >= 18) {
				return 1;
			} else if (target == 2 && tile == 0) {
				return 2;
			} else if (target == 4 && tile == 3) {
				return 3;
			} else if (tile == 4) {
				if (target == 7) {
					return 1;
				}
				if (target == 4) {
					return 3;
				}
				if (target == 6 || target == 9) {
					return 2;
				}
			}
			return GameScreen.tileMoveCost[tile];
		} else {
			return 10000;
		}
	}

	/**
	 * Starts from a base chosen by spriteIndexFor: 0 and 1 use attack plus its pull plus card
	 * power, doubled when canUse matches; 2 uses evasion + 10; others evasion plus its pull plus
	 * card power. Card 99 adds the missing hp and the type matchup moves it by 1. The result is at
	 * least 1.
	 */
	public static final int attackScore(Unit attacker, byte card,

	Unit target, boolean extra) {
		if (card == 0) {
			return 0;
		}
		int score = 0;
		switch (attacker.spriteIndexFor(card)) {
		case 0:
		case 1:
		{
			int power = statValue((byte) 0, card);
			if (canUse(attacker, card, target)) {
				power *= 2;
			}
			score = attacker.attack + statDelta(attacker, (byte) 0, 2, false) + power;
			break;
		}
		case 2:
			score = attacker.evasion + 5 * 2;
			break;
		default:
			score = attacker.evasion + statDelta(attacker, (byte) 4, 2, false) + statValue((byte) 0, card);
			break;
		}
		if (hasCard(attacker, (byte) 99)) {
			score += attacker.maxHp - attacker.hp;
		}
		if (target != null) {
			if (isThreat(attacker, target)) {
				score++;
			} else if (isThreat(target, attacker)) {
				score--;
			}
		}
		// Example against a target: attack 30, pull 2 and doubled power 20 give 52; a sideDamage
		// of 20 leaves 32, extra makes 64, and a target holding card 94 halves that to 32.
		if (target != null) {
			if (card == 32) {
				score += attacker.maxHp - attacker.hp;
			}
			if (card != 62 && card != 12) {
				score -= sideDamage(target, attacker);
			}
			if (extra) {
				score *= 2;
			}
			if (target.currentCard == 44 || hasCard(target, (byte) 94)) {
				score >>= 1;
			}
		}
		if (score <= 0) {
			score = 1;
		}
		return score;
	}

	/**
	 * Applies only when neither side holds 33, 34 or 35 and canUse matches in neither direction:
	 * group 1 beats 4, 4 beats 2, 2 beats 1, and among cards 49..54 the pairs 51/52 beat 49/50,
	 * 53/54 beat 51/52 and 49/50 beat 53/54.
	 */
	public static final boolean isThreat(Unit attacker, Unit defender) {
		if (attacker.currentCard != 33 && defender.currentCard != 33) {
			if (attacker.currentCard != 34 && defender.currentCard != 34) {
				if (attacker.currentCard != 35 && defender.currentCard != 35) {
					if (canUse(attacker, attacker.currentCard, defender)) {
						return false;
					} else {
						if (canUse(defender, defender.currentCard, attacker)) {
							return false;
						} else {
							byte attCard = cardGroupOf(attacker.currentCard);
							byte defCard = cardGroupOf(defender.currentCard);
							if (attCard == 1 && defCard == 4) {
								return true;
							} else if (attCard == 4 && defCard == 2) {
								return true;
							} else if (attCard == 2 && defCard == 1) {
								return true;
							} else if ((attacker.currentCard == 51 || attacker.currentCard == 52)
									&& (defender.currentCard == 49 || defender.currentCard == 50)) {
								return true;
							} else if ((attacker.currentCard == 53 || attacker.currentCard == 54)
									&& (defender.currentCard == 51 || defender.currentCard == 52)) {
								return true;
							} else if ((attacker.currentCard == 49 || attacker.currentCard == 50)
									&& (defender.currentCard == 53 || defender.currentCard == 54)) {
								return true;
							} else {
								return false;
							}
						}
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static final int hitChance(Unit attacker, byte card,

	Unit defender) {
		// Defense 20 with card stat 10 and bonus 5 gives 60 + 10 + 5 = 75. A defender avoidChance
		// of 30 then leaves 45.
		int chance = (attacker.defense + statDelta(attacker, (byte) 1, 2, false)) * 3 + statValue((byte) 1, card) + powerBonus(attacker);

		if (defender != null) {
			if (isThreat(attacker, defender)) {
				chance += 15;
			} else if (isThreat(defender, attacker)) {
				chance -= 15;
			}
		}
		// Card 100 and boss status add 30 and 20 after the matchup but before the clamps, so the
		// 250 ceiling can cut them back.
		if (hasCard(attacker, (byte) 100)) {
			chance += 30;
		}
		if (attacker.isBoss()) {
			chance += 20;
		}
		// The first clamp of 0..250 applies before the defender's avoidChance is taken off. The
		// second clamp to 0..100 applies only when there is a defender.
		if (chance < 0) {
			chance = 0;
		}
		if (chance > 250) {
			chance = 250;
		}
		if (defender != null) {
			chance -= avoidChance(defender, defender.currentCard, attacker);
			if (chance < 0) {
				chance = 0;
			}
			if (chance > 100) {
				chance = 100;
			}
		}
		return chance;
	}

	public static final int critChance(Unit unit, byte card,

	Unit enemy) {
		// critChance is capped at 99 but has no lower bound. Card 95 on the enemy or card 98 on
		// the unit zeroes it.
		int chance = unit.defense + statDelta(unit, (byte) 1, 2, false) + statValue((byte) 2, card) + powerBonus(unit);

		// Card 93 adds the unit's missing hp: 30 of 80 hp adds 50.
		if (hasCard(unit, (byte) 93)) {
			chance += unit.maxHp - unit.hp;
		}
		if (enemy != null && (hasCard(enemy, (byte) 95) || hasCard(unit, (byte) 98))) {
			chance = 0;
		}
		if (chance > 99) {
			chance = 99;
		}
		return chance;
	}

	/**
	 * The formula is picked by the second argument's current card and the values come from the
	 * first argument's stats: 0 and 1 use flankDamage, 2 gives 0, the rest rearDamage. Negative
	 * results become 0.
	 */
	private static final int sideDamage(Unit attacker, Unit defender) {
		int damage;
		switch (defender.spriteIndexFor(defender.currentCard)) {
		case 0:
		case 1:
			damage = flankDamage(attacker, defender);
			break;

		case 2:
			damage = 0;
			break;

		default:
			damage = rearDamage(attacker, defender);
			break;
		}
		if (damage < 0)
			damage = 0;
		return damage;
	}

	/**
	 * Accuracy plus its pull plus the defense value of the tile under the first unit; card 75 is
	 * checked before 76, so holding both adds only 5.
	 */
	private static final int flankDamage(Unit attacker, Unit defender) {
		int damage = attacker.accuracy + statDelta(attacker, (byte) 3, 2, false);

		damage += GameScreen.tileDefense[world.tileTypeAt(attacker.gridX,
				attacker.gridY)];
		if (hasCard(attacker, (byte) 75)) {
			damage += 5;
		} else if (hasCard(attacker, (byte) 76)) {
			damage += 10;
		}
		return damage;
	}

	/**
	 * Half of evasion plus pull, rounded down, then 10 more with card 77: evasion 30 and pull 4
	 * give 17, or 27 with the card.
	 */
	private static final int rearDamage(Unit attacker, Unit defender) {
		int damage = (attacker.evasion + statDelta(attacker, (byte) 4, 2, false)) >> 1;
		if (hasCard(attacker, (byte) 77)) {
			damage += 10;
		}
		return damage;
	}

	/**
	 * Twice tierBonus plus morale, its pull and the tile's avoid value, clamped to 0..250:
	 * tierBonus 10, morale 40, pull 0 and tile value 5 give 65.
	 */
	public static final int avoidChance(Unit unit, byte card,

	Unit enemy) {
		int moveScale = 2;

		int chance = unit.tierBonus(card) * moveScale + unit.morale + statDelta(unit, (byte) 5, 2, false) + cardAvoidBonus(card);
		chance += GameScreen.tileAvoid[world.tileTypeAt(unit.gridX,
				unit.gridY)];
		if (chance > 250) {
			chance = 250;
		}
		if (chance <= 0) {
			chance = 0;
		}
		return chance;
	}

	/**
	 * True when the attacker's tierBonus exceeds the defender's by 5 or more: 25 against 20
	 * qualifies, 24 does not.
	 */
	public static final boolean hasAdvantage(Unit attacker,

	Unit defender) {
		int attackerTier = attacker.tierBonus(attacker.currentCard);
		int defenderTier = defender.tierBonus(defender.currentCard);
		return attackerTier - defenderTier >= 5;
	}

	/**
	 * Agility plus its pull minus the card's stat 5, so a card with a high stat 5 can make it
	 * negative.
	 */
	public final int tierBonus(byte card) {
		return agility + statDelta(this, (byte) 2, 2, false) - statValue((byte) 5, card);
	}

	/**
	 * Outside AI use the result is 1. Against an enemy it grows with the power gap, capped at 100:
	 * a non-boss of power 300 against this unit's 240 gives 30 + 60 / 3 = 50, a level lead of 3
	 * divides by 2 for 25, and isHard halves that to 12. Bosses start at 40 with a floor of 30.
	 * Siege doubles the result, which never falls below 1.
	 */
	public final int pathCost(Unit unit, boolean isEnemy, boolean

	isAI, boolean isHard) {
		if (!isAI)
			return 1;
		int step;
		if (isEnemy && unit != null) {
			if (unit.isBoss()) {
				step = Math.max(40 + (power(unit) - power(this)) / 3, 30);
				if (step > 100) {
					step = 100;
				}
			} else {
				step = Math.max(30 + (power(unit) - power(this)) / 3, 10);
				int diff = level - unit.level - 1;
				if (diff > 0) {
					step /= diff;
				}
				if (step > 100) {
					step = 100;
				}
			}
			if (isHard) {
				step /= 2;
			}
		} else {
			// level + 1 is switched on, so levels 10 through 27 map from 12 down to 2 and level 28
			// and up give 1; levels below 10 are forced to 12 afterwards.
			switch (level + 1) {
			case 11:
				step = 12;
				break;

			case 12:
				step = 11;
				break;

			case 13:
				step = 11;
				break;

			case 14:
				step = 10;
				break;

			case 15:
				step = 10;
				break;

			case 16:
				step = 9;
				break;

			case 17:
				step = 9;
				break;

			case 18:
				step = 8;
				break;

			case 19:
				step = 8;
				break;

			case 20:
				step = 7;
				break;

			case 21:
				step = 7;
				break;

			case 22:
				step = 6;
				break;

			case 23:
				step = 6;
				break;

			case 24:
				step = 5;
				break;

			case 25:
				step = 4;
				break;

			case 26:
				step = 3;
				break;

			case 27:
				step = 2;
				break;

			case 28:
				step = 2;
				break;

			default:
				step = 1;
				break;

			}
			if (level < 10) {
				step = 12;
			}
		}
		if (isSiege()) {
			step *= 2;
		}
		if (step <= 0) {
			step = 1;
		}
		return step;
	}

	/**
	 * One point per 10 experience; side-1 units outside the special classes add half of
	 * selectedUnit's points, so 250 and 300 give 25 + 15 = 40. Capped at 99.
	 */
	public static final int powerBonus(Unit unit) {
		int bonus = unit.experience / 10;
		if (selectedUnit != null && !isSpecialClass(unit.unitClass) && unit.side == 1) {
			bonus += selectedUnit.experience / 10 >> 1;
		}
		if (bonus >= 99) {
			bonus = 99;
		}
		return bonus;
	}

	public static final int cardAccuracyBonus(byte type) {
		return 0;
	}

	public static final int cardAvoidBonus(byte card) {
		return 0;
	}

	public static final int cardEvasionBonus(byte card) {
		return 0;
	}

	/**
	 * Card id lists for hands: row 0 is the full set, and the other rows are reached through
	 * groupIndex.
	 */
	public static final byte[][] unitCardGroups = {
			{ 6, 7, 8, 9, 12, 13, 14, 15, 16, 22, 24, 30, 32, 33, 34, 37, 38,
					39, 44, 46, 54, 55, 57, 58, 59, 60, 67, 68, 69, 78, 79, 80,
					81, 82, 83, 84, 85, 86, 88, 90, 91, 92, 93, 94, 95, 96, 97,
					100 },
			{ 1, 17, 25, 40, 49, 35, 89, 73, 74 }, { 2, 21, 26, 27, 41, 42, 43, 70 },
			{ 4, 5, 11, 19, 23, 24, 28, 71 }, { 50, 52, 56, 64, 76 }, { 3, 18, 29, 65, 74 },
			{ 31, 42, 45, 47, 48, 72 }, { 4, 5, 3, 8, 24, 66 }, { 74, 10, 23, 31, 77 },
			{ 56, 63, 76, 20, 11 }, { 75, 72, 71, 63, 64 }, { 9, 22, 30, 46, 57 }
	};

	/**
	 * Maps world.levelGroupOf results 0..12 to rows of unitCardGroups; the last two entries reuse
	 * row 1.
	 */
	public static final byte[] groupIndex = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1,

	1 };

	/**
	 * Each id becomes a fresh {id, default uses} entry, so hands never share arrays with the
	 * table.
	 */
	public static final Vector buildCardHand(byte tableId, boolean fullSet) {
		byte index = 0;
		index = fullSet ? (byte) 0 : groupIndex[world
				.levelGroupOf(tableId)];
		byte[] ids = null;
		if (index != -1) {
			ids = unitCardGroups[index];
		}
		if (ids == null) {
			return new Vector();
		} else {
			Vector hand = new Vector(ids.length);
			for (int i = 0; i < ids.length; i++) {
				byte[] card = new byte[2];
				card[0] = ids[i];
				card[1] = (byte) statValue((byte) 6, ids[i]);
				hand.addElement(card);
			}
			return hand;
		}
	}

	/**
	 * Sum of maxHp, unitCost, flankScore, defenseScore and range; class 11 adds 1000 on top.
	 */
	public static final int power(Unit unit) {
		int value = unit.maxHp;
		value += unitCost(unit);

		value += flankScore(unit);
		value += defenseScore(unit);
		value += unit.range;

		if (unit.unitClass == 11) {
			value += 1000;
		}
		return value;
	}

	public static final int teamPower() {
		int sum = 0;
		for (int i = 0; i < world.units.size(); i++) {
			Unit unit = (Unit) world.units.elementAt(i);
			if (unit.side == 0) {
				sum += power(unit);
			}
		}
		return sum;
	}

	/**
	 * Scaled from attackScore with no target, dividing after each multiply so each step truncates:
	 * score 40 times 3 is 120, hit 100 keeps 120, tierBonus 10 makes 132, and crit 20 gives 158.
	 * Sprite index 2 yields 0; indexes 3..16 add 20 percent, melee 50 percent and ranged 30
	 * percent.
	 */
	public static final int unitCost(Unit unit) {
		int score = 0;
		score = attackScore(unit, unit.currentCard, null, false);

		byte spriteIndex = unit.spriteIndexFor(unit.currentCard);
		if (spriteIndex == 2) {
			return 0;
		}
		score *= 3;
		score *= 50 + hitChance(unit, unit.currentCard, null) / 2;
		score /= 100;
		score *= 100 + unit.tierBonus(unit.currentCard);
		score /= 100;
		if (spriteIndex >= 3 && spriteIndex <= 16) {
			score *= 12;
			score /= 10;
		}
		if (isMelee(unit.currentCard)) {
			score *= 15;
			score /= 10;
		}
		if (unit.isRanged()) {
			score *= 13;
			score /= 10;
		}
		score *= 100 + critChance(unit, unit.currentCard, null);
		score /= 100;
		return score;
	}

	/**
	 * flankDamage tripled, then scaled in percent by 100 + half of avoidChance and by 100 +
	 * tierBonus; defenseScore applies the same steps to rearDamage.
	 */
	public static final int flankScore(Unit unit) {
		int score = 0;
		score = flankDamage(unit, null);
		score *= 3;
		score *= 100 + avoidChance(unit, unit.currentCard, null) / 2;
		score /= 100;
		score *= 100 + unit.tierBonus(unit.currentCard);
		score /= 100;
		return score;
	}

	public static final int defenseScore(Unit unit) {
		int score = 0;
		score = rearDamage(unit, null);
		score *= 3;
		score *= 100 + avoidChance(unit, unit.currentCard, null) / 2;
		score /= 100;
		score *= 100 + unit.tierBonus(unit.currentCard);
		score /= 100;
		return score;
	}

	/**
	 * Skips the draw when the 24-pixel square at the offset position lies wholly outside the map
	 * view; class 11 is always drawn.
	 */
	@Override
	public final void draw(Graphics g, int x, int y) {
		if (unitClass != 11) {
			if (pixelX + x >= world.screenWidth)
				return;
			if (pixelX + x + 24 <= 0)
				return;
			if (pixelY + y >= world.mapViewHeight)
				return;
			if (pixelY + y + 24 <= 0)
				return;
		}

		paintSprite(g, x, y, false);
	}

	/**
	 * Placeholders (moveState 4) and frozen units are not drawn. A stunned unit is offset 2 pixels
	 * left or right by facingLeft and keeps its normal frames even when selected. Class 11 is
	 * shifted 12 left and 24 up. Selected units, or any unit when alt is set, draw the icon
	 * animation of row 1 for side 2 and row 0 otherwise.
	 */
	public final void paintSprite(Graphics g, int x, int y, boolean alt) {
		if (moveState != 4 && !hasStatus((byte) 1)) {
			if (stunned) {
				int dx = facingLeft ? -2 : 2;
				int dy = ResourceLoader.frameTick() % 1;
				if (unitClass == 11) {
					super.draw(g, x + (-12 + dx), y + (-24 + dy));
				} else {
					super.draw(g, x + dx, y + dy);
				}
			} else if (unitClass == 11) {
				super.draw(g, x - 12, y - 24);
			} else if (!alt && moveState != 2) {
				super.draw(g, x, y);
			} else {
				int iconId = GameScreen.toTileIndex(unitClass, typeId);
				if (side == 2) {
					world.iconAnims[1][iconId].draw(g, pixelX + x, pixelY

					+ y);
				} else {
					world.iconAnims[0][iconId].draw(g, pixelX + x, pixelY

					+ y);

				}
			}
		}
	}

	/**
	 * Lays out left to right: the icon and 28 pixels when showName, then "hp/maxHp", with the
	 * total width raised to minWidth. The bar sits 15 pixels below y across that width, and the
	 * width is returned for the caller's layout.
	 */
	public final int drawInfo(Graphics g, int x, int y, int anchor,
			byte hp, int minWidth, boolean showName, boolean showBar,
			boolean showHp) {
		int textX = x;
		if (showName) {
			world.drawIcon(g, 0, x, y, anchor);
			textX += 28;
		}
		if (showHp) {
			String text = (new StringBuffer()).append(hp).append("/")
					.append(maxHp).toString();
			int textWidth = TextRenderer.numberWidth((byte) 0, text);
			TextRenderer.drawNumber(g, text, textX, y + 6, 0, 6);
			textX += textWidth;
		}
		int totalWidth = textX - x;
		if (totalWidth < minWidth) {
			totalWidth = minWidth;
		}
		int dy = y + 13 + 2;
		if (showBar) {
			world.drawHealthBar(g, this, hp, x, dy, totalWidth);
		}
		return totalWidth;
	}

	/**
	 * Shifts an index past gaps in a larger numbering: 10 stays 10, 20 becomes 24, 40 becomes 49
	 * and 70 becomes 81.
	 */
	public static final byte remapIndex(byte index) {
		byte result = index;
		if (index > 12) {
			result += 4;
		}
		if (index > 30) {
			result += 5;
		}
		if (index > 51) {
			result++;
		}
		if (index > 67) {
			result++;
		}
		return result;
	}

}
