import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the static screen state. Its thread runs the frame loop; paint and
 * keys are dispatched by state: 1 the menus, 12 a minigame (states[0] picks it), 3 and 4 play.
 */
public final class GameScreen extends Canvas implements Runnable {

	public static int state;

	public static int[] states = new int[8];

	public static boolean needsRepaint;

	/**
	 * The screen above the soft key labels; canvasRect is the whole canvas.
	 */
	public static int[] screenRect = { 0, 0, 240, 307 };

	public static int[] canvasRect = { 0, 0, 240, 320 };

	public static int[] hudRect = { 0, 0, 240, 307 };

	public static int[] viewRect = { 0, 25, 240, 246 };

	public static int[] listRect = { 0, 0, 240, 246 };

	public static int[] tempRect = new int[4];

	public static int[] screenOrigin = { 0, 0 };

	public static int[] cursorOffsets = { 0, 1, 2, 1 };

	public static int centerX = 120;

	public static int centerY = 160;

	public static int canvasHeight = 320;

	public static int textWidth = 230;

	public static int maxHeaderChars = 33;

	public static int menuTextWidth = 33;

	public static int gameTextWidth = 30;

	public static int textColumns = 31;

	public static short textBank = 0;

	public static short messageGroup = 0;

	public static Image arrowImage;

	public static boolean cornersVisible;

	public static int effectLevel;

	public static int cursorX;

	public static int cursorY;

	public static int messageX;

	public static int redrawFlags;

	public static boolean soundOn;

	public static int level;

	public static int checkpoint;

	public static int continues;

	public static boolean levelFinished;

	public static int fontSize = 8;

	public static boolean showFps;

	public static boolean showGrid;

	public static boolean showHitboxes;

	public static boolean showMemory;

	public static int result = -1;

	private static int infoScroll;

	private static int leftLabel;

	private static int rightLabel;

	private static int messageId = -1;

	private static int messageEnd;

	public GameScreen() {
		setFullScreenMode(true);
	}

	/**
	 * The loop runs until App.paused is set. The 40 ms sleep caps it near 25 frames a second. An
	 * interrupt ends the thread, and resume starts a new one.
	 */
	public final void run() {
		while (!App.paused) {
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected final void paint(Graphics g) {
		// The clock ticks once per painted frame, including repaints that keys ask for.
		App.tick();
		paintState(new DrawContext(g, getWidth(), getHeight()));
	}

	/**
	 * Moves on from the passing states, then draws the current one with its soft key labels.
	 */
	public static final void paintState(DrawContext dc) {
		// States 2, 15, 20 and 22 act once and hand over to another state in the same frame.
		switch (state) {
			case 2:
				// The sound prompt is answered: saved settings make later starts no first start.
				GameData.applySettings();
				if (level > 0) {
					MenuScreen.exitMenu();
				} else {
					MenuScreen.switchMenu(3);
				}
				break;
			case 15:
				// level is 1-based, so level + 1 reads levelNameIds[level]. After the last of the
				// 10 levels, play goes back to the menu.
				if (level < GameData.levelNameIds.length) {
					enterLevel(level + 1);
				} else {
					quit(false);
				}
				break;
			case 20:
				App.midlet.quit();
				// The MIDlet is being destroyed, so nothing is drawn.
				return;
			case 22:
				enterLevel(1);
				break;
		}
		// Bit 1 makes the next frame paint the whole screen, which covers the area the box used.
		if (messageId != -1 && App.tickTime >= messageEnd) {
			messageId = -1;
			redrawFlags |= 1;
		}
		// The labels are cleared every frame; each screen sets its own while it paints.
		leftLabel = 0;
		rightLabel = 0;
		DrawContext.textColor = 3;
		if (state == 1) {
			leftLabel = TextBuilder.idOf((short) 3, (short) 181);
			int menu = MenuScreen.menuId;
			// Menus 1, 24, 25 and 26 show no right label.
			if (menu != 1 && menu != 24 && menu != 25 && menu != 26) {
				rightLabel = TextBuilder.idOf((short) 3, (short) 78);
			}
			MenuScreen.paint(dc);
		} else if (state == 12) {
			if (states[0] == 0) {
				MastermindGame.render(dc);
			} else if (states[0] == 2) {
				Hints.paint(dc);
			} else {
				Upgrades.paint(dc);
			}
		} else if (state == 3 || state == 4) {
			Level.paint(dc);
		}
		DrawContext.textColor = 3;
		if (messageId != -1) {
			TextBuilder text = TextBuilder.obtain();
			TextBuilder.loadById(messageId, text);
			// Twenty chars of 7 pixels fit the 162-pixel box, which starts at messageX - 6. Three
			// lines are 36 pixels of text in a box 44 high.
			text.wrap(20);
			int h = text.lineCount() * 12;
			dc.fillRect(messageX - 6, centerY - h / 2 - 4, 162, h + 8, 0xFF000000);
			dc.drawRect(messageX - 6, centerY - h / 2 - 4, 162, h + 8, 0xFFFFFFFF);
			dc.drawText(text, messageX + 75, centerY, Graphics.HCENTER | Graphics.VCENTER);
			text.release();
		}
		dc.restoreClip();
		// The label strip is cleared each frame: 240 by 13 pixels on the default rects.
		dc.fillRect(0, screenRect[3], canvasRect[2], canvasRect[3] - screenRect[3], 0xFF000000);
		drawLabel(dc, leftLabel, 2, Graphics.LEFT);
		drawLabel(dc, rightLabel, canvasRect[2] - 2, Graphics.RIGHT);
		// Flags last for one frame only.
		redrawFlags = 0;
	}

	private static final void drawLabel(DrawContext dc, int id, int x, int anchor) {
		if (id != 0) {
			TextBuilder text = TextBuilder.obtain();
			TextBuilder.loadById(id, text);
			text.toUpperCase();
			dc.drawText(text, x, canvasRect[3] - 12, anchor);
			text.release();
		}
	}

	protected final void keyPressed(int keyCode) {
		handleKey(keyCode, keyAction(keyCode));
		// The repaint makes the key's effect show without waiting for the loop.
		repaint();
	}

	/**
	 * The game's key actions: 1 up, 2 down, 3 left, 4 right, 6 fire, 7 left soft key, 15 right soft
	 * key, 5 clear, 14 none. Digits give 14 so that they only build codes.
	 */
	public final int keyAction(int keyCode) {
		// The digit keys '0' to '9' send codes 48 to 57.
		if (keyCode >= 48 && keyCode <= 57) {
			return 14;
		}
		// These three negative codes are taken as the left soft key, the right soft key and clear.
		if (keyCode == -6) {
			return 7;
		}
		if (keyCode == -7) {
			return 15;
		}
		if (keyCode == -8) {
			return 5;
		}
		switch (getGameAction(keyCode)) {
			case UP:		return 1;
			case DOWN:		return 2;
			case LEFT:		return 3;
			case RIGHT:		return 4;
			case FIRE:		return 6;
		}
		return 14;
	}

	public static final void handleKey(int keyCode, int action) {
		if (state == 1) {
			MenuScreen.handleKeyPress(keyCode, action);
		} else if (state == 12) {
			if (states[0] == 0) {
				MastermindGame.handleKey(action);
			} else if (states[0] == 2) {
				Hints.handleKey(action);
			} else {
				Upgrades.handleKey(action, 0);
			}
		} else if (state == 3 || state == 4) {
			Level.handleKey(action);
		}
	}

	public static final void setState(int newState) {
		state = newState;
		needsRepaint = true;
	}

	public static final void refresh() {
		needsRepaint = true;
	}

	public static final void scroll(int lines) {
		infoScroll += lines;
	}

	public static final void resetScroll() {
		infoScroll = 0;
	}

	/**
	 * An intro page: the image, the title as a heading and the body, which scrolls by line.
	 */
	public static final void drawInfoPage(DrawContext dc, String title, String body, Image image) {
		dc.clearScreen(screenRect);
		int y = 4;
		if (image != null) {
			dc.drawImage(image, centerX, y, Graphics.HCENTER | Graphics.TOP);
			y += image.getHeight() + 4;
		}
		TextBuilder text = TextBuilder.obtain();
		text.appendString(title);
		text.toUpperCase();
		MenuScreen.drawCenteredText(text, menuTextWidth);
		dc.drawText(text, centerX, y, Graphics.HCENTER);
		y += 18;
		text.setLength(0);
		text.appendString(body);
		text.wrap(menuTextWidth - 2);
		int lines = text.lineCount();
		// The number of 12-pixel rows that fit between y and 4 pixels above the bottom of the
		// screen.
		int rows = (screenRect[3] - 4 - y) / 12;
		// The stored scroll is clamped, so extra scroll keys past either end do not build up. Text
		// that fits gives 0.
		infoScroll = Math.max(Math.min(infoScroll, lines - rows), 0);
		// Lines above and below the window are dropped, so only the visible rows are drawn.
		for (int i = 0; i < infoScroll; i++) {
			text.removeFirstLine();
		}
		for (int i = infoScroll + rows; i < lines; i++) {
			text.removeLastLine();
		}
		if (lines > rows) {
			drawScrollBar(dc, screenRect[2] - 2, y, rows * 12, infoScroll, infoScroll + rows, lines, rows);
		}
		dc.drawText(text, 6, y, Graphics.LEFT);
		text.release();
	}

	public static final void setBackButton(short id) {
		leftLabel = TextBuilder.idOf((short) 3, id);
	}

	public static final void setActionButton(short bank, short id) {
		rightLabel = TextBuilder.idOf(bank, id);
	}

	/**
	 * A bar 5 pixels wide whose right edge is x, with a thumb for the rows first to last of total.
	 */
	public static final void drawScrollBar(DrawContext dc, int x, int y, int h, int first, int last, int total, int visible) {
		dc.fillRect(x - 5, y, 5, h, 0xFF404040);
		// The thumb is proportional and at least 4 pixels. For a 120-pixel bar showing 10 of 40
		// lines, it is 30.
		int thumb = Math.max(h * (last - first) / Math.max(total, 1), 4);
		// The thumb moves over the h - thumb pixels that are free, in step with first over the
		// rows that can scroll.
		int top = y + (h - thumb) * first / Math.max(total - visible, 1);
		// The thumb is kept inside the bar.
		dc.fillRect(x - 4, Math.min(top, y + h - thumb), 3, thumb, 0xFFC0C0C0);
	}

	/**
	 * The frame of the menus shown over the game: background, border, the stats line and the
	 * preview area. Their soft key labels are the menus' own, set in paintState.
	 */
	public static final void drawFrame(DrawContext dc, boolean preview, boolean border, boolean stats, boolean background, boolean softKeys) {
		if (background) {
			dc.fillRect(0, 0, screenRect[2], screenRect[3], 0xFF18202C);
		}
		if (border) {
			dc.drawRect(3, 3, screenRect[2] - 7, screenRect[3] - 5, 0xFF5070A0);
		}
		if (stats) {
			dc.drawLine(6, 17, screenRect[2] - 6, 17, 0xFF5070A0);
		}
		if (preview) {
			// The line sits on the 12-pixel text grid. With a 307 screen it lands at 266 both with
			// and without the stats line.
			int y = (screenRect[3] - 48 - (stats ? 12 : 0)) / 12 * 12 + (stats ? 26 : 14);
			dc.drawLine(6, y, screenRect[2] - 6, y, 0xFF5070A0);
		}
	}

	/**
	 * A message box over the screen. A bank of -1 takes the message away.
	 */
	public static final void showMessage(short bank, short id) {
		messageId = bank < 0 ? -1 : TextBuilder.idOf(bank, id);
	}

	public static final void setMessageVisible(boolean visible) {
		// Two seconds on the frame clock. An end of 0 makes the next frame take the message away.
		messageEnd = visible ? App.tickTime + 2000 : 0;
	}

	public static final void showNotice(short bank, short id, byte style) {
		messageGroup = bank;
		SpriteSheet.showPopup(id, style);
		SpriteSheet.dirtyFlags |= 8;
	}

	public static final void showDebug(boolean on) {
		showFps = on;
		showMemory = on;
	}

	public static final void setFontSize(int size) {
		fontSize = size;
	}

	public static final void vibrate(int pattern, int repeat, int millis) {
		Display.getDisplay(App.midlet).vibrate(millis);
	}

	/**
	 * The header is drawn in the plain text colour.
	 */
	public static final void prepareHeader() {
		DrawContext.textColor = 3;
	}

	/**
	 * Difficulty 1 to 4 sets the player's base health: 125, 100, 75 or 50.
	 */
	public static final void applyDifficulty() {
		// Both health values are set. The max makes difficulty 0 give 125, the same as 1.
		Player.baseStats.values[0] = Player.baseStats.values[1] = (short) (150 - 25 * Math.max(GameData.difficulty, 1));
	}

	public static final int lastScreen() {
		// Trial play runs in state 4, bought play in state 3.
		return GameData.isTrialMode() ? 4 : 3;
	}

	public static final void changeScreen(int newState) {
		App.loadImages();
		// Until the next tick, the frame gap reads zero.
		App.lastTick = App.tickTime;
		setState(newState);
	}

	/**
	 * STAND-IN for the level engine's views over play (map, objectives, journal), which are not
	 * rebuilt: play resumes.
	 */
	public static final void showScreen(int view) {
		// Every view goes back to the play state.
		changeScreen(lastScreen());
	}

	public static final void setResult(int value) {
		result = value;
	}

	public static final void resetState() {
		result = -1;
		levelFinished = false;
		messageId = -1;
		// states[0] returns to 0, which selects MastermindGame.
		for (int i = 0; i < states.length; i++) {
			states[i] = 0;
		}
	}

	/**
	 * Shows the intro of a level (menu 1), whose OK starts it.
	 */
	public static final void enterLevel(int number) {
		levelFinished = false;
		// Menu 1 gets the level number through lastKey.
		MenuScreen.lastKey = (short) number;
		// number is 1-based, 1 to 10; level 1 reads levelNameIds[0].
		Options.titleId = TextBuilder.idOf((short) 3, GameData.levelNameIds[number - 1]);
		// The new level starts with no terminals solved.
		Level.solved = 0;
		MenuScreen.switchMenu(1);
	}

	public static final void startLevel(int number, boolean intro, boolean resumed) {
		App.loadImages();
		Level.start(number);
		MenuScreen.exitMenu();
	}

	/**
	 * Leaves play for the main menu. The game stays in progress, so the menu offers to continue.
	 */
	public static final void quit(boolean exit) {
		App.loadImages();
		MenuScreen.switchMenu(3);
	}
}
