/**
 * STAND-IN for the level engine (3D view, enemies, level scripts), which is not rebuilt. Play shows
 * an empty view with the HUD of SpriteSheet.draw and the level's three terminals: left and right
 * choose one, fire starts its minigame, the left soft key opens the pause menu. There is no corridor
 * to walk, so up is blocked.
 */
final class Level {

	/**
	 * One bit for each solved terminal of this level.
	 */
	public static int solved;

	private static int terminal;

	/**
	 * The disk puzzle that the terminal of an even level holds: four columns of five digits, top
	 * row first. Odd levels shuffle a new one.
	 */
	private static final String PUZZLE = "4" + "00241" + "00312" + "00123" + "00434";

	public static final void start(int number) {
		GameScreen.level = number;
		GameScreen.levelFinished = false;
		GameData.playTime += App.tickTime - GameData.sessionStart;
		GameData.sessionStart = App.tickTime;
		Options.titleId = TextBuilder.idOf((short) 3, GameData.levelNameIds[number - 1]);
		solved = 0;
		terminal = 0;
		Player.addMessage((short) (50 + number), 2);
		Player.addMessage((short) (60 + number), 1);
		SpriteSheet.showMessageAt((short) 3, GameData.levelNameIds[number - 1]);
	}

	public static final void paint(DrawContext dc) {
		dc.clearScreen(GameScreen.screenRect);
		SpriteSheet.dirtyFlags |= 0x27;
		SpriteSheet.draw(dc);
		TextBuilder text = TextBuilder.obtain();
		for (int i = 0; i < 3; i++) {
			int x = 20 + i * 70;
			dc.fillRect(x, 90, 60, 60, (solved & 1 << i) != 0 ? 0xFF206020 : 0xFF404850);
			dc.drawRect(x, 90, 60, 60, i == terminal ? 0xFFFFC040 : 0xFF808080);
			text.setLength(0);
			TextBuilder.load((short) 3, (short) (300 + i), text);
			dc.drawText(text, x + 30, 114, 1);
		}
		text.release();
		GameScreen.setBackButton((short) 50);
	}

	public static final void handleKey(int action) {
		if (action == 7) {
			MenuScreen.switchMenu(29);
		} else if (action == 1) {
			Player.blockedPending = true;
		} else if (action == 3 || action == 4) {
			terminal = (terminal + (action == 3 ? 2 : 1)) % 3;
		} else if (action == 6) {
			GameCanvas canvas = new GameCanvas(terminal);
			if (terminal == 0 && GameScreen.level % 2 == 0) {
				TextBuilder text = TextBuilder.obtain();
				text.appendString(PUZZLE);
				Hints.loadPuzzle(canvas, text);
				text.release();
			} else if (terminal == 0) {
				Hints.startNewGame(canvas, 3 + GameScreen.level % 4);
			} else if (terminal == 1) {
				MastermindGame.startGame(canvas, (short) (GameScreen.level % 2));
			} else {
				Upgrades.start(canvas, GameData.difficulty, GameScreen.level);
			}
		}
	}
}
