/**
 * The terminal of a level that a minigame runs on. resume() takes the result back to play.
 */
public final class GameCanvas {

	private int terminal;

	public GameCanvas(int terminal) {
		this.terminal = terminal;
	}

	/**
	 * A solved terminal counts as an objective and unlocks the level's locked messages. The
	 * header shows the result: bank 0 texts 240 failed, 241 solved, 242 left.
	 */
	public final void resume() {
		// A result of 1 is solved and 0 is failed. Any other value changes no record and shows
		// text 240 plus that value.
		int result = GameData.results[7];
		if (result == 1) {
			// One bit per terminal, so terminal numbers must stay below 32.
			Level.solved |= 1 << terminal;
			Player.unlockMessages();
			Player.records[1]++;
		} else if (result == 0) {
			Player.records[2]++;
		}
		SpriteSheet.showMessage((short) (240 + result));
		GameScreen.changeScreen(GameScreen.lastScreen());
	}
}
