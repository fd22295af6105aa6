import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless host, as the program runs it, and drives it
 * the way a player does: keys in, frames out.
 */
final class Host {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static Image frame;

	static synchronized void start() throws Exception {
		if (App.midlet == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "App" });
			for (int i = 0; i < 200 && GameScreen.state != 1; i++) {
				Thread.sleep(20);
			}
			frame = Image.createImage(240, 320);
		}
	}

	/**
	 * One key press: its game action as the canvas maps it, then a frame.
	 */
	static void press(int keyCode) {
		int action;
		switch (keyCode) {
			case LEFT_SOFT:	action = 7;		break;
			case RIGHT_SOFT:	action = 15;	break;
			case UP:		action = 1;		break;
			case DOWN:		action = 2;		break;
			case LEFT:		action = 3;		break;
			case RIGHT:		action = 4;		break;
			case FIRE:		action = 6;		break;
			default:		action = 14;	break;
		}
		GameScreen.handleKey(keyCode, action);
		frame();
	}

	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			press(digits.charAt(i));
		}
	}

	static void frame() {
		App.tick();
		GameScreen.paintState(new DrawContext(frame.getGraphics(), 240, 320));
	}

	/**
	 * The menu rows as the player reads them, labels and values.
	 */
	static String rows() throws Exception {
		java.lang.reflect.Field count = MenuScreen.class.getDeclaredField("itemCount");
		count.setAccessible(true);
		StringBuffer out = new StringBuffer();
		TextBuilder text = TextBuilder.obtain();
		for (int i = 0; i < count.getInt(null); i++) {
			MenuItem item = MenuScreen.menuItems[i];
			text.setLength(0);
			TextBuilder.format(item.labelId, text);
			if (item.valueId != MenuScreen.emptyTextId) {
				text.appendString("=");
				TextBuilder.format(item.valueId, text);
			}
			out.append(text.toString()).append('\n');
		}
		text.release();
		return out.toString();
	}
}
