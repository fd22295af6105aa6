/**
 * The player's progress. The statics hold inventory, ammo, counters, messages and ranks. An
 * instance is a stat block: 0 health, 1 most health, 2 armour (of 200), 3 attack, 4 defence,
 * 5 hacking skill (0 to 100), 6 speed, 7 luck, and the equipped weapon.
 */
public final class Player {

	public static Player baseStats = new Player();

	public static Player stats = new Player();

	/**
	 * current starts as the same object as stats, so awardBonus reads the live stat block;
	 * pointing it elsewhere changes whose hacking skill counts.
	 */
	public static Player current = stats;

	/**
	 * Items 0 to 10, keys 11 and 12, supply crates 16 and 17, backpack 18, coins 24.
	 */
	public static short[] inventory = new short[25];

	public static short[] ammo = new short[8];

	public static int weaponMask;

	public static int flags;

	public static int[] effects = new int[24];

	public static int[] objectives = new int[2];

	public static int[] records = new int[8];

	public static int[] storyStates = new int[8];

	public static short[] messageIds = new short[16];

	public static int messageCount;

	private static byte[] messageFlags = new byte[16];

	private static int[] levelRanks = new int[16];

	private static int[] bestRanks = new int[16];

	private static int[] upgradeFailures = new int[19];

	private static int upgradeSolved;

	public static byte secret;

	public static boolean isDead;

	public static boolean invincible;

	public static boolean freeCamera;

	public static boolean infiniteAmmo;

	public static boolean altHud;

	public static boolean flipped;

	public static boolean hideInfo;

	public static boolean noticePending;

	public static boolean blockedPending;

	public static int mode;

	public static Combatant target;

	public static int kills;

	public static int shots;

	public static int hits;

	public static int deaths;

	public static int score;

	public static int bonus;

	public static int itemsCollected;

	public static int enemiesKilled;

	public static int damageTaken;

	public static int distance;

	public static int jumps;

	public static int restarts;

	public static int totalTime;

	public static int timerStart;

	/**
	 * Each instance gets its own array, in the order of the class comment: 100 of 100 health, no
	 * armour, 10 attack and defence, 30 hacking skill, 10 speed and luck.
	 */
	public short[] values = { 100, 100, 0, 10, 10, 30, 10, 10 };

	public int weapon;

	static {
		// Runs after every static field above is set, so a fresh class already holds a new game
		// with its timer read from App.tickTime.
		resetProgress();
	}

	public final int get(int index) {
		return values[index];
	}

	public final int getSkill() {
		// Clamped whatever is stored, so awardBonus counts at most ten steps of skill.
		return Math.max(0, Math.min(values[5], 100));
	}

	/**
	 * A new game: the base stats, a backpack, two medkits, 50 coins, fists and pistol.
	 */
	public static final void resetProgress() {
		// Copies the values rather than sharing the array, so later changes to stats never reach
		// baseStats.
		System.arraycopy(baseStats.values, 0, stats.values, 0, stats.values.length);
		stats.weapon = 1;
		for (int i = 0; i < inventory.length; i++) {
			inventory[i] = 0;
		}
		inventory[0] = 2;
		inventory[18] = 1;
		inventory[24] = 50;
		// The array is replaced, not cleared: a reference kept to the old one no longer sees the
		// ammo.
		ammo = new short[] { 0, 24, 0, 0, 0, 0, 2, 100 };
		// Bits 0 and 1 only; equipWeapon refuses any other slot until more bits are set.
		weaponMask = 3;
		messageCount = 0;
		for (int i = 0; i < levelRanks.length; i++) {
			levelRanks[i] = 0;
			bestRanks[i] = 0;
		}
		for (int i = 0; i < upgradeFailures.length; i++) {
			upgradeFailures[i] = 0;
		}
		upgradeSolved = 0;
		isDead = false;
		deaths = 0;
		totalTime = 0;
		timerStart = App.tickTime;
		syncFlags();
	}

	/**
	 * Flags 0x8 to 0x40 tell that the player carries the terminal tools, items 3 to 6.
	 */
	private static final void syncFlags() {
		// 0x78 is bits 3 to 6 (0x8 | 0x10 | 0x20 | 0x40); all other bits of flags are kept. Item 3
		// sets 0x8, item 6 sets 0x40.
		flags &= ~0x78;
		for (int item = 3; item <= 6; item++) {
			if (inventory[item] > 0) {
				flags |= 0x8 << (item - 3);
			}
		}
	}

	/**
	 * Adds count of an item; found items are counted as collected.
	 */
	public static final void giveItem(int category, int id, int count, boolean found) {
		// A negative count takes items away, and with found set it also lowers itemsCollected.
		inventory[id] += count;
		if (found) {
			itemsCollected += count;
		}
		syncFlags();
	}

	/**
	 * Uses one of an owned item. Medkits heal, armour and repair kits add armour, stims raise the
	 * hacking skill. The rest works by itself (keys, tools, crates, ammo) and is not used from the
	 * menus; a terminal uses up its tool.
	 */
	public static final boolean useItem(int id) {
		// Only ids 0 to 10 can be used; the id is checked before the inventory is read.
		if (id > 10 || inventory[id] <= 0) {
			return false;
		}
		short[] v = stats.values;
		switch (id) {
			// Heals stop at most health: 90 of 100 plus a medkit gives 100, not 115.
			case 0:		v[0] = (short) Math.min(v[0] + 25, v[1]);			break;
			case 1:		v[0] = (short) Math.min(v[0] + 60, v[1]);			break;
			case 2:		v[2] = (short) Math.min(v[2] + 50, 200);			break;
			case 7:		v[5] = (short) Math.min(v[5] + 10, 100);			break;
			case 8:		ammo[7] = 100;									break;
			case 10:	v[2] = (short) Math.min(v[2] + 25, 200);			break;
			// Items without an effect here are used up, except in state 1, where they are refused
			// and kept.
			default:
				if (GameScreen.state == 1) {
					return false;
				}
		}
		// Every successful use passes here, so records[6] counts item uses.
		inventory[id]--;
		records[6]++;
		syncFlags();
		return true;
	}

	public static final void applyEffect(short effect, boolean on) {
		effects[effect] = on ? 1 : 0;
	}

	/**
	 * Records a story state that the level scripts read; the third value is the script that the
	 * level engine would run on it.
	 */
	public static final void setState(int index, int value, int script) {
		storyStates[index] = value;
	}

	public static final boolean canTrade() {
		return inventory[24] > 0;
	}

	public static final void equipWeapon(int slot) {
		if ((weaponMask & 1 << slot) != 0) {
			stats.weapon = slot;
		}
	}

	public static final void unlockAll() {
		weaponMask = 0x7FFF;
		// Starts at 1, so ammo[0] is left as it is; ammo[6] is then set back to 5.
		for (int i = 1; i < ammo.length; i++) {
			ammo[i] = 99;
		}
		ammo[6] = 5;
		inventory[11] = 1;
		inventory[12] = 1;
		inventory[18] = 1;
		syncFlags();
	}

	/**
	 * A reward in coins: the base plus the factor for each 10 points of hacking skill.
	 */
	public static final int awardBonus(int base, int factor) {
		// Skill counts in whole tens: skill 37, base 20 and factor 5 give 20 + 5 * 3 = 35 coins.
		int coins = base + factor * (current.getSkill() / 10);
		inventory[24] += coins;
		bonus += coins;
		records[7] += coins;
		return coins;
	}

	/**
	 * A station's puzzle allows three wrong tries.
	 */
	public static final int getUpgradeTries(int station) {
		// Never below 0 however many failures: 5 failures give 0 tries.
		return Math.max(3 - upgradeFailures[station], 0);
	}

	public static final void recordFailedAttempt(int station) {
		upgradeFailures[station]++;
	}

	public static final boolean isUpgradeSolved(int station) {
		return (upgradeSolved & 1 << station) != 0;
	}

	public static final void markUpgradeSolved(int station) {
		upgradeSolved |= 1 << station;
	}

	public static final boolean isMessageLocked(int slot) {
		return (messageFlags[slot] & 1) != 0;
	}

	public static final boolean isMessageNew(int slot) {
		return (messageFlags[slot] & 2) != 0;
	}

	/**
	 * Adds a message of bank 0 to the log; flag 1 locks it until a terminal is solved, flag 2
	 * marks it new.
	 */
	public static final void addMessage(short id, int messageFlag) {
		// Once 16 messages are logged, further ones are dropped.
		if (messageCount < messageIds.length) {
			messageIds[messageCount] = id;
			messageFlags[messageCount++] = (byte) messageFlag;
		}
	}

	/**
	 * Unlocks the note of the level being played, bank 0 text 60 + level.
	 */
	public static final void unlockMessages() {
		for (int i = 0; i < messageCount; i++) {
			if ((messageFlags[i] & 1) != 0 && messageIds[i] == 60 + GameScreen.level) {
				// Writing 2 clears the lock and marks the message new in one step; locked notes of
				// other levels stay locked.
				messageFlags[i] = 2;
			}
		}
	}

	/**
	 * The rank of the level being played, 1 to 6: one for each solved terminal and found secret,
	 * one for no deaths.
	 */
	public static final int currentRank(boolean store) {
		// Recounted first, so objectives[0] matches Level.solved as it is now.
		updateTotals();
		// Two terminals, one secret and no deaths give 1 + 2 + 1 + 1 = 5.
		int rank = 1 + objectives[0] + GameData.secretsFound + (deaths == 0 ? 1 : 0);
		rank = Math.min(rank, 6);
		if (store) {
			levelRanks[GameScreen.level] = rank;
			// The best rank only rises; levelRanks keeps the latest.
			bestRanks[GameScreen.level] = Math.max(bestRanks[GameScreen.level], rank);
		}
		return rank;
	}

	public static final int levelRank(int level) {
		return levelRanks[level];
	}

	public static final int bestRank(int level) {
		return bestRanks[level];
	}

	public static final int highestRank() {
		int rank = 0;
		for (int i = 0; i < levelRanks.length; i++) {
			rank = Math.max(rank, levelRanks[i]);
		}
		return rank;
	}

	/**
	 * Rank 0 is no rank; the names of ranks 0 to 6 are bank 3 texts 190 to 196.
	 */
	public static final short rankNameId(int rank) {
		return (short) (190 + rank);
	}

	/**
	 * The level's objectives are its three terminals.
	 */
	public static final void updateTotals() {
		objectives[0] = 0;
		for (int i = 0; i < 3; i++) {
			// Only bits 0 to 2 of Level.solved count.
			if ((Level.solved & 1 << i) != 0) {
				objectives[0]++;
			}
		}
		objectives[1] = 3;
	}

	public static final void formatTime(int millis, TextBuilder text) {
		// Parts of a second are dropped: 125400 ms shows as "2:05".
		int seconds = millis / 1000;
		text.appendNumber(seconds / 60);
		text.appendChar(':');
		if (seconds % 60 < 10) {
			text.appendChar('0');
		}
		text.appendNumber(seconds % 60);
	}

	/**
	 * Finishes the level: its rank is kept, its time added, and menu 1 shows the summary.
	 */
	public static final void skipLevel(int level) {
		currentRank(true);
		// The session start moves to now, so the same span is never added twice.
		GameData.playTime += App.tickTime - GameData.sessionStart;
		GameData.sessionStart = App.tickTime;
		GameScreen.levelFinished = true;
		MenuScreen.lastKey = (short) level;
		MenuScreen.switchMenu(1);
	}

	public static final void respawn(boolean atStart) {
		isDead = false;
		stats.values[0] = stats.values[1];
		restarts++;
	}

	/**
	 * STAND-IN for the level engine's 3D view: the empty view of the level stand-in.
	 */
	public static final void draw(DrawContext dc) {
		int[] r = GameScreen.viewRect;
		// The lower half takes r[3] - r[3] / 2 so an odd height is covered: 101 pixels split into
		// 50 and 51.
		dc.fillRect(r[0], r[1], r[2], r[3] / 2, 0xFF202830);
		dc.fillRect(r[0], r[1] + r[3] / 2, r[2], r[3] - r[3] / 2, 0xFF303020);
	}
}
