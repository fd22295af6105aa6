/**
 * The state of the game in progress: difficulty, play time, the level's secrets and the results
 * that the terminals leave.
 */
public final class GameData {

	/**
	 * The bank 3 names of the levels; menu 33 lists all but the last, a bonus level.
	 */
	public static short[] levelNameIds = { 200, 201, 202, 203, 204, 205, 206, 207, 208, 209 };

	public static short[] results = new short[8];

	public static byte difficulty = 2;

	public static int entryPoint;

	public static int playTime;

	public static int sessionStart;

	public static int moves;

	public static int pendingEvent;

	public static int secretsFound;

	public static int secretsTotal;

	public static int selection = -1;

	public static boolean paused;

	public static boolean debugPaths;

	public static boolean debugTriggers;

	public static final boolean hasSavedGame() {
		// Any level above 0 counts as a game in progress.
		return GameScreen.level > 0;
	}

	/**
	 * Trial mode lasts until the full game is bought.
	 */
	public static final boolean isTrialMode() {
		return !Billing.isPaid();
	}

	public static final void applySettings() {
		Settings.set(2, TextBuilder.currentSlot);
		Settings.set(3, GameScreen.fontSize);
		Settings.save();
	}

	public static final void reset(boolean full) {
		for (int i = 0; i < results.length; i++) {
			results[i] = 0;
		}
		pendingEvent = 0;
		secretsFound = 0;
		secretsTotal = 0;
		// The session is timed on the frame clock, not the wall clock.
		sessionStart = App.tickTime;
		// A partial reset keeps the entry point.
		if (full) {
			entryPoint = 0;
		}
	}

	public static final void setPaused(boolean on) {
		paused = on;
	}

	public static final void setSelection(int item) {
		selection = item;
	}

	/**
	 * Moves the player to the middle of the area.
	 */
	public static final void teleport(int x, int y, int w, int h) {
		// Integer halves, so x 10 and w 21 give 20.
		GameScreen.cursorX = x + w / 2;
		GameScreen.cursorY = y + h / 2;
	}
}
