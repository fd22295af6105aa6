/*
 * Restarts the MIDlet to check the first-start language menu, the sound prompt after a pause, and
 * the exit prompt. For each restart App.midlet is set to null, startApp is called on the same
 * instance, and then Host.detach is called.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * In name order, so that the test that quits the MIDlet comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void aFirstStartAsksForTheLanguageOverTheSoundPromptAndLaterStartsDoNot() throws Exception {
		Host.start();
		// With the settings record store deleted, the next start opens language menu 23 without a
		// Back row.
		RecordStore.deleteRecordStore("settings");
		App app = App.midlet;
		App.midlet = null;
		app.startApp();
		Host.detach();
		assertEquals(23, MenuScreen.menuId);
		assertTrue(Host.rows(), Host.rows().startsWith("ENGLISH \nDEUTSCH \n"));
		// Down and Fire pick DEUTSCH, select text slot 1 and go on to sound prompt 25.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(25, MenuScreen.menuId);
		assertEquals(1, TextBuilder.currentSlot);
		Host.press(Host.FIRE);
		// A second start with the store kept goes straight to 25 and keeps German. English is then
		// restored.
		App.midlet = null;
		app.startApp();
		Host.detach();
		assertEquals(25, MenuScreen.menuId);
		assertEquals(1, TextBuilder.currentSlot);
		TextBuilder.selectSlot(0);
		GameData.applySettings();
	}

	@Test
	public void startsOnTheSoundPromptAndComesBackToItAfterAPause() throws Exception {
		Host.mainMenu();
		// A pause followed by a start comes back to prompt 25. Down and Fire answer with sound off
		// and land on the main menu, and sound is then turned on again for later tests.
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
		Host.press(Host.FIRE);
		// After OK the emulator's current MIDlet is no longer App.midlet. The name order sorts
		// this test last, so no test runs after the quit.
		assertTrue(MIDletBridge.getCurrentMIDlet() != App.midlet);
	}
}
