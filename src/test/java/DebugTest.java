/*
 * Drives the debug menu through the headless host: typing 3666 on the main menu opens menu 65,
 * whose rows show their values and change the fields they name. It also covers the memory page,
 * the level list, and the codes 4332 and 1666 typed in play, which unlock every weapon and restart
 * the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class DebugTest {

	@Test
	public void theCodeOpensTheDebugMenuWhoseTogglesShowTheirValues() throws Exception {
		Host.mainMenu();
		Host.type("3666");
		assertEquals(65, MenuScreen.menuId);
		assertEquals(1, Host.row(0).action);
		assertEquals(3, Host.row(0).param);
		Host.choose("Invincible");
		assertTrue(Player.invincible);
		assertTrue(Host.rows(), Host.rows().contains("Invincible=On\n"));
		Host.press(Host.FIRE);
		assertTrue(Host.rows(), Host.rows().contains("Invincible=Off\n"));
	}

	@Test
	public void fontSizeAndLayerMaskCycle() throws Exception {
		Host.mainMenu();
		Host.type("3666");
		// At 14 the fire from choose shows 15; the next fire wraps the size to 2.
		GameScreen.fontSize = 14;
		Host.choose("Font size");
		assertTrue(Host.rows(), Host.rows().contains("Font size=15\n"));
		Host.press(Host.FIRE);
		assertEquals(2, GameScreen.fontSize);
		Options.layerMask = 63;
		// Each choose steps the mask once; seven steps from 63 run through these labels and end
		// back at 63.
		String[] shown = { "No roofs", "TCPS", "TCP", "TC", "T", "None", "All" };
		for (int i = 0; i < shown.length; i++) {
			Host.choose("Layers");
			assertTrue(Host.rows(), Host.rows().contains("Layers=" + shown[i] + "\n"));
		}
		assertEquals(63, Options.layerMask);
	}

	@Test
	public void theMemoryPageAndTheLevelList() throws Exception {
		Host.mainMenu();
		Host.type("3666");
		Host.choose("Memory");
		assertEquals(67, MenuScreen.menuId);
		String rows = Host.rows();
		Matcher figures = Pattern.compile("Memory\nUsed KB=([0-9]+)\nAt start KB=[0-9]+\nFree KB=([0-9]+)\nHeap KB=([0-9]+)\n").matcher(rows);
		assertTrue(rows, figures.find());
		int used = Integer.parseInt(figures.group(1));
		int heap = Integer.parseInt(figures.group(3));
		// Heap is total memory in KB rounded up; the 1 of slack in the next check leaves room for
		// that rounding.
		assertEquals((Runtime.getRuntime().totalMemory() + 1023) / 1024, heap);
		assertTrue(rows, used > 0 && used + Integer.parseInt(figures.group(2)) <= heap + 1);
		Host.press(Host.RIGHT_SOFT);
		Host.choose("Level select");
		assertEquals(66, MenuScreen.menuId);
		Host.choose("Labs");
		assertEquals(4, GameScreen.level);
		assertEquals(4, GameScreen.state);
	}

	@Test
	public void codesUnlockEverythingAndRestartTheLevel() throws Exception {
		Host.mainMenu();
		Host.type("1666");
		assertEquals(3, MenuScreen.menuId);
		Host.play();
		// A solved terminal is set so that the restart can be seen clearing it.
		Level.solved = 1;
		Host.press(Host.LEFT_SOFT);
		Host.type("4332");
		assertEquals(0x7FFF, Player.weaponMask);
		Host.press(Host.RIGHT_SOFT);
		Host.press(Host.LEFT_SOFT);
		Host.type("1666");
		assertEquals(0, Level.solved);
		assertEquals(1, GameScreen.level);
		assertEquals(4, GameScreen.state);
	}
}
