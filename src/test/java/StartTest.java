import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnTheSoundPromptThenShowsTheMainMenu() throws Exception {
		Host.start();
		assertEquals(25, MenuScreen.menuId);
		Host.press(Host.FIRE);
		Host.frame();
		assertEquals(3, MenuScreen.menuId);
		assertTrue(Settings.isSoundOn());
		assertTrue(Host.rows(), Host.rows().startsWith("\nNew game\nOptions\nHelp\nMore games\nAbout\nExit\n"));
	}
}
