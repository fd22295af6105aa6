import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnTheSoundPromptAndComesBackToItAfterAPause() throws Exception {
		Host.mainMenu();
		assertEquals(25, Host.firstMenu);
		App.midlet.pauseApp();
		App.midlet.startApp();
		Host.detach();
		assertEquals(25, MenuScreen.menuId);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(3, MenuScreen.menuId);
		assertTrue(!Settings.isSoundOn());
		assertTrue(Host.rows(), Host.rows().startsWith("\nNew game\nOptions\nHelp\nMore games\nAbout\nExit\n"));
		Settings.setSoundOn(true);
	}

	@Test
	public void theRightSoftKeyAsksToExitAndOkQuits() throws Exception {
		Host.mainMenu();
		Host.press(Host.RIGHT_SOFT);
		assertEquals(13, MenuScreen.menuId);
		Host.press(Host.UP);
		assertEquals(8, Host.row(MenuScreen.cursor).action);
	}
}
