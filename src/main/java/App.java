/*
 * Runs the MIDlet's life cycle and holds the static services that the rest of the game calls: a
 * millisecond clock that tick advances once a frame, random numbers, resource opening, memory
 * figures and the shared images. startApp sets up settings, text, menus and images once, then
 * shows the canvas. resume starts the canvas thread, and pauseApp sets paused, which ends that
 * thread's loop. images loads or drops every shared image in one pass and totals their estimated
 * size.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game, keeps the clock and the random numbers, and loads resources.
 */
public final class App extends MIDlet {

	/**
	 * Set on the first startApp call; while it is null, startApp runs the one-time setup.
	 */
	public static App midlet;

	/**
	 * The frame time in ms, set once a frame, and the one before it.
	 */
	public static int tickTime;

	public static int lastTick;

	/**
	 * Starts true so that no frame loop runs until resume; GameScreen's thread loops only while
	 * this is false.
	 */
	public static boolean paused = true;

	public static long startMemory;

	public static long peakMemory;

	public static int frameRate;

	/**
	 * The upgrade shop, three shorts a row: the price before and after the station's puzzle is
	 * solved, and the difficulties (bits 1 to 4) that offer the upgrade.
	 */
	public static short[] levelTable = {
		20, 15, 0x16,
		40, 30, 0x16,
		30, 22, 0x16,
		25, 18, 0x16,
		25, 18, 0x16,
		35, 26, 0x06,
		35, 26, 0x06,
		15, 11, 0x16,
		10, 7, 0x16,
		45, 34, 0x06,
		50, 38, 0x02,
	};

	private static final long START = System.currentTimeMillis();

	private static Random random = new Random();

	private static int imageBytes;

	public MoreGames service = new MoreGames();

	private GameScreen canvas;

	protected final void startApp() {
		if (midlet == null) {
			midlet = this;
			startMemory = usedMemory();
			// Settings slot 3 holds the font size and slot 2 the text slot. A false result from
			// load means nothing was saved, so menu 23 is opened on top of menu 25.
			boolean saved = Settings.load();
			GameScreen.fontSize = Settings.get(3);
			TextBuilder.selectSlot(Settings.get(2));
			MenuScreen.loadMenuData();
			SpriteSheet.initStack();
			loadImages();
			canvas = new GameScreen();
			MenuScreen.switchMenu(25);
			if (!saved) {
				MenuScreen.openMenu(23);
			}
		} else if (paused) {
			// A later start while paused goes back to menu 25 rather than to the screen that was
			// left.
			MenuScreen.switchMenu(25);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp() {
		paused = true;
		Settings.stopSound();
	}

	protected final void destroyApp(boolean unconditional) {
		paused = true;
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Starts the frame loop again, with no time passed while it stood.
	 */
	public final void resume() {
		// Both ticks get the same time, so the first frame after a stop sees no elapsed time.
		// paused is cleared before the thread starts because the thread's loop checks it.
		lastTick = tickTime = now();
		if (paused) {
			paused = false;
			new Thread(canvas).start();
		}
	}

	public static final int now() {
		return (int) (System.currentTimeMillis() - START);
	}

	public static final void tick() {
		lastTick = tickTime;
		tickTime = now();
		// Equal ticks would divide by zero, so the rate keeps its old value; a 40 ms frame gives
		// 1000 / 40 = 25.
		if (tickTime > lastTick) {
			frameRate = 1000 / (tickTime - lastTick);
		}
		peakMemory = Math.max(peakMemory, usedMemory());
	}

	public static final int nextRandom() {
		// The unsigned shift drops the sign bit, giving 0 to 2^31 - 1.
		return random.nextInt() >>> 1;
	}

	public static final int randomByte() {
		// Keeps the low eight bits: 0 to 255.
		return random.nextInt() & 0xFF;
	}

	public static final InputStream openResource(String name) throws IOException {
		InputStream stream = App.class.getResourceAsStream(name);
		// getResourceAsStream returns null for a missing resource; the IOException gives callers a
		// single failure path.
		if (stream == null) {
			throw new IOException(name + " not found");
		}
		return stream;
	}

	public static final void reportError(Throwable e, int code) {
		System.out.println("error " + code + ": " + e);
	}

	public static final void fatal(int code) {
		throw new IllegalStateException("fatal error " + code);
	}

	public static final int usedMemory() {
		return (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	}

	public static final int freeMemory() {
		return (int) Runtime.getRuntime().freeMemory();
	}

	public static final int heapSize() {
		return (int) Runtime.getRuntime().totalMemory();
	}

	public static final int imageMemory() {
		return imageBytes;
	}

	/**
	 * Level data that is read again when a level starts: the help pages of bank 2.
	 */
	public static final void unloadResources() {
		TextBuilder.unloadBank(2);
	}

	public static final void loadImages() {
		images(true);
	}

	public static final void unloadImages() {
		images(false);
	}

	private static final void images(boolean load) {
		// Reset first because image adds the size of every image it keeps, whether it is loaded
		// now or was loaded earlier.
		imageBytes = 0;
		MenuScreen.backgroundImage = image(load, MenuScreen.backgroundImage, "menu");
		Hints.titleImage = image(load, Hints.titleImage, "hints_title");
		Hints.pegImage = image(load, Hints.pegImage, "hints_peg");
		Hints.diskSprites = image(load, Hints.diskSprites, "hints_disks");
		Hints.buttonImage = image(load, Hints.buttonImage, "hints_intro");
		MastermindGame.backgroundImage = image(load, MastermindGame.backgroundImage, "keypad_intro");
		MastermindGame.spriteSheet = image(load, MastermindGame.spriteSheet, "keypad");
		Upgrades.backgroundImage = image(load, Upgrades.backgroundImage, "upgrades_back");
		Upgrades.spriteSheet = image(load, Upgrades.spriteSheet, "upgrades");
		Upgrades.iconImage = image(load, Upgrades.iconImage, "upgrades_intro");
		GameScreen.arrowImage = image(load, GameScreen.arrowImage, "arrows");
		SpriteSheet.cornerFrame = image(load, SpriteSheet.cornerFrame, "corner");
		SpriteSheet.iconSheet = image(load, SpriteSheet.iconSheet, "icons");
		SpriteSheet.alertIcon = image(load, SpriteSheet.alertIcon, "alert");
		SpriteSheet.altBarImage = image(load, SpriteSheet.altBarImage, "edge");
		SpriteSheet.barImage = image(load, SpriteSheet.barImage, "edge_alt");
		SpriteSheet.statusIcons = image(load, SpriteSheet.statusIcons, "status");
		SpriteSheet.actionIcons = image(load, SpriteSheet.actionIcons, "actions");
		SpriteSheet.hudImage = image(load, SpriteSheet.hudImage, "hud");
		SpriteSheet.popupImage = image(load, SpriteSheet.popupImage, "popup");
		SpriteSheet.auxImage = image(load, SpriteSheet.auxImage, "overlay");
		SpriteSheet.selectFrame = image(load, SpriteSheet.selectFrame, "frame");
		SpriteSheet.headerImage = image(load, SpriteSheet.headerImage, "header");
		SpriteSheet.gaugeImage = image(load, SpriteSheet.gaugeImage, "gauge");
		SpriteSheet.panelBar = image(load, SpriteSheet.panelBar, "panel");
	}

	private static final Image image(boolean load, Image current, String name) {
		if (!load) {
			// Unloading drops this reference, so the image can be garbage collected once nothing
			// else refers to it.
			return null;
		}
		// Images already held are kept and only counted. A failed load reports code 0 and leaves
		// the field null.
		if (current == null) {
			try {
				current = Image.createImage("/img/" + name + ".png");
			} catch (IOException e) {
				reportError(e, 0);
				return null;
			}
		}
		// Estimated at 4 bytes a pixel: a 240 by 320 image counts 307200.
		imageBytes += current.getWidth() * current.getHeight() * 4;
		return current;
	}
}
