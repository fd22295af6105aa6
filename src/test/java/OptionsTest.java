/*
 * Checks the options, language, help and about menus through key presses, and that the toggles and
 * the language choice come back from Settings.load. Each choose on a toggle row flips it, and the
 * rows show the new value at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void togglesAreShownAndKeptAcrossAStart() throws Exception {
		Host.mainMenu();
		Host.choose("Options");
		Host.choose("Vibration");
		Host.choose("Sound");
		assertTrue(Host.rows(), Host.rows().contains("Vibration=Off\nSound=Off\nLanguage=English\n"));
		Host.press(Host.RIGHT_SOFT);
		assertEquals(3, MenuScreen.menuId);
		// Leaving options sets GameScreen.messageId to text 212 of group 3.
		assertEquals(TextBuilder.idOf((short) 3, (short) 212), ((Integer) Host.get(GameScreen.class, "messageId")).intValue());
		// Both values are set on in memory, yet load must bring back Off, which shows that the
		// toggled values were stored.
		Settings.setSoundOn(true);
		Settings.setVibrationOn(true);
		Settings.load();
		assertFalse(Settings.isSoundOn());
		assertFalse(Settings.isVibrationOn());
		Host.choose("Options");
		Host.choose("Vibration");
		Host.choose("Sound");
		Host.press(Host.RIGHT_SOFT);
		Settings.load();
		assertTrue(Settings.isSoundOn() && Settings.isVibrationOn());
	}

	@Test
	public void anotherLanguageIsShownAtOnceAndKept() throws Exception {
		Host.mainMenu();
		Host.choose("Options");
		Host.choose("Language");
		assertEquals(23, MenuScreen.menuId);
		assertTrue(Host.rows(), Host.rows().startsWith("Back    \nENGLISH \nDEUTSCH \nFRAN"));
		Host.choose("Back    ");
		assertEquals(17, MenuScreen.menuId);
		Host.choose("Language");
		// Two Downs from Back reach DEUTSCH. Picking it selects text slot 1 and returns to options
		// with the language row already in German.
		Host.press(Host.DOWN, 2);
		Host.press(Host.FIRE);
		assertEquals(17, MenuScreen.menuId);
		assertEquals(1, TextBuilder.currentSlot);
		assertTrue(Host.rows(), Host.rows().contains("=Deutsch"));
		Host.press(Host.RIGHT_SOFT);
		// With menu 25 pushed beneath it, menu 23 lists no Back row and starts with ENGLISH.
		MenuScreen.pushMenu(25, 0);
		MenuScreen.switchMenu(23);
		assertTrue(Host.rows(), Host.rows().startsWith("ENGLISH \nDEUTSCH \n"));
		// Setting 2 is overwritten in memory, and reloading must give 1 again, the stored German
		// choice.
		Settings.set(2, 0);
		Settings.load();
		assertEquals(1, Settings.get(2));
		// English is restored so that later tests find their English row texts.
		TextBuilder.selectSlot(0);
		GameData.applySettings();
	}

	@Test
	public void helpPagesShowHeadingsAndScroll() throws Exception {
		Host.mainMenu();
		Host.choose("Help");
		Host.choose("Weapons");
		assertEquals(10, MenuScreen.menuId);
		assertEquals("Weapons", Host.text(Host.row(0).labelId));
		// The heading row has flags 74 and body rows have flags 2.
		assertEquals(74, Host.row(0).flags);
		assertEquals(2, Host.row(1).flags);
		// The cursor moves one row per press on a help page and stops at 0 instead of wrapping.
		Host.press(Host.DOWN, 3);
		assertEquals(3, MenuScreen.cursor);
		Host.press(Host.UP, 5);
		assertEquals(0, MenuScreen.cursor);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(4, MenuScreen.menuId);
	}

	@Test
	public void aboutShowsTheVersionOfTheBuild() throws Exception {
		Host.mainMenu();
		Host.choose("About");
		assertEquals(8, MenuScreen.menuId);
		String version = App.midlet.getAppProperty("MIDlet-Version");
		// The version comes from the MIDlet-Version property and must start with two dotted
		// numbers.
		assertTrue(version, version.matches("[0-9]+\\.[0-9]+.*"));
		assertTrue(Host.rows(), Host.rows().contains("Version\n" + version + "\n"));
	}
}
