/*
 * Checks the pointer on the main menu: Up and Down wrap and step over blank and hidden rows, Right
 * and Left jump to the last and first rows, and the right soft key leaves a submenu with the
 * pointer back on the row that opened it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

	@Test
	public void thePointerWrapsAndSkipsBlankAndHiddenRows() throws Exception {
		Host.mainMenu();
		assertEquals("New game", Host.text(Host.row(MenuScreen.cursor).labelId));
		Host.press(Host.UP);
		assertEquals("Exit", Host.text(Host.row(MenuScreen.cursor).labelId));
		// More games is passed over because MoreGames.isAvailable returns false. Exit to About to
		// Help therefore takes two Ups, and Help to About, Exit and New game takes three Downs,
		// which also skips the blank first row.
		Host.press(Host.UP, 2);
		assertEquals("Help", Host.text(Host.row(MenuScreen.cursor).labelId));
		Host.press(Host.DOWN, 3);
		assertEquals("New game", Host.text(Host.row(MenuScreen.cursor).labelId));
	}

	@Test
	public void pagingStopsAtTheEndsAndBackReturnsToTheRowLeft() throws Exception {
		Host.mainMenu();
		Host.press(Host.RIGHT);
		assertEquals("Exit", Host.text(Host.row(MenuScreen.cursor).labelId));
		Host.press(Host.LEFT);
		assertEquals("New game", Host.text(Host.row(MenuScreen.cursor).labelId));
		Host.choose("Options");
		assertEquals(17, MenuScreen.menuId);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(3, MenuScreen.menuId);
		assertEquals("Options", Host.text(Host.row(MenuScreen.cursor).labelId));
	}
}
