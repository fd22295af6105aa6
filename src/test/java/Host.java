import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless host, as the program runs it, and drives it
 * the way a player does: keys in, frames out.
 */
final class Host {

	/**
	 * Negative codes as the canvas's key map takes them; digits are typed as their char codes.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static Image frame = null;

	private static GameScreen canvas;

	private static PrintStream console;

	private static ByteArrayOutputStream printed;

	static synchronized void start() throws Exception {
		// The game starts once per JVM; later calls reuse it.
		if (App.midlet == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/game.jad", "App" });
			// Waits up to 200 * 20 ms = 4 s for state 1.
			for (int i = 0; i < 200 && GameScreen.state != 1; i++) {
				Thread.sleep(20);
			}
			Field field = App.class.getDeclaredField("canvas");
			field.setAccessible(true);
			canvas = (GameScreen) field.get(App.midlet);
			// The 240 by 320 image that every frame is drawn into.
			frame = Image.createImage(240, 320);
			detach();
			// Menu 23 shows on some starts and needs one more fire.
			if (MenuScreen.menuId == 23) {
				press(FIRE);
			}
			press(FIRE);
		}
	}

	/**
	 * Takes the canvas off the display, so that only the test draws frames.
	 */
	static void detach() throws Exception {
		Display.getDisplay(App.midlet).setCurrent(new Form("test"));
		// Gives the display time to switch before the test draws.
		Thread.sleep(200);
	}

	/**
	 * The main menu of a game not yet started, in trial mode.
	 */
	static void mainMenu() throws Exception {
		start();
		Billing.setPaidForTest(false);
		GameScreen.level = 0;
		MenuScreen.clearStack();
		MenuScreen.switchMenu(16);
		// Menu 3 is the main menu the tests start from.
		MenuScreen.switchMenu(3);
		frame();
	}

	/**
	 * A new game on normal difficulty, in play on level 1.
	 */
	static void play() throws Exception {
		mainMenu();
		choose("New game");
		choose("Normal");
		frame();
		press(FIRE);
	}

	/**
	 * One key press: its game action from the canvas's own key map, then a frame.
	 */
	static void press(int keyCode) {
		GameScreen.handleKey(keyCode, canvas.keyAction(keyCode));
		frame();
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			// Each char is pressed as its code: '3' is 51.
			press(digits.charAt(i));
		}
	}

	static void frame() {
		App.tick();
		// One tick, then one paint into the test's image.
		GameScreen.paintState(new DrawContext(frame.getGraphics(), 240, 320));
	}

	/**
	 * Moves the pointer down to the row with this label and presses fire on it.
	 */
	static void choose(String label) throws Exception {
		point(label);
		press(FIRE);
	}

	/**
	 * Moves the pointer down to the row with this label.
	 */
	static void point(String label) throws Exception {
		// At most 60 steps down; after that the missing row is reported with the menu's rows.
		for (int i = 0; i < 60 && !label.equals(text(MenuScreen.menuItems[MenuScreen.cursor].labelId)); i++) {
			press(DOWN);
		}
		if (!label.equals(text(MenuScreen.menuItems[MenuScreen.cursor].labelId))) {
			throw new AssertionError("no row " + label + " in menu " + MenuScreen.menuId + ":\n" + rows());
		}
	}

	static String text(int id) {
		TextBuilder text = TextBuilder.obtain();
		TextBuilder.format(id, text);
		String s = text.toString();
		text.release();
		return s;
	}

	static MenuItem row(int index) {
		return MenuScreen.menuItems[index];
	}

	/**
	 * The menu rows as the player reads them, "label" or "label=value", a line each.
	 */
	static String rows() throws Exception {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < ((Integer) get(MenuScreen.class, "itemCount")).intValue(); i++) {
			out.append(text(row(i).labelId));
			if (row(i).valueId != MenuScreen.emptyTextId) {
				out.append('=').append(text(row(i).valueId));
			}
			out.append('\n');
		}
		return out.toString();
	}

	/**
	 * A private static field, read as the screen would show it.
	 */
	static Object get(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// Static fields only: the object passed is null.
		return field.get(null);
	}

	/**
	 * From here on, what the game prints is kept until printed() gives it.
	 */
	static void capture() {
		console = System.out;
		printed = new ByteArrayOutputStream();
		// Flushes at each println, so nothing is lost before printed() reads it.
		System.setOut(new PrintStream(printed, true));
	}

	static String printed() {
		// Restores the console; capture() must have been called first.
		System.setOut(console);
		return printed.toString();
	}
}
