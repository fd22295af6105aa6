/*
 * Plays the Upgrades digit puzzle and its shop through key presses, reading the game's private
 * arrays through Host.get. submit turns each open dial with Up or Down to the wanted digit and
 * locks it with Fire. It skips slots whose enteredDigits entry is not -1, so it still works once
 * some digits are fixed. tutorial starts the puzzle from Help, and terminal reaches it as the
 * level's third terminal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpgradesTest {

	private static int[] field(String name) throws Exception {
		return (int[]) Host.get(Upgrades.class, name);
	}

	/**
	 * Turns each dial that is not locked yet to the digit and locks it in.
	 */
	private static void submit(int[] digits) throws Exception {
		int[] entered = field("enteredDigits");
		int[] dials = field("currentDigits");
		for (int slot = 0; slot < 4; slot++) {
			if (entered[slot] == -1) {
				// Up raises and Down lowers the dial one step per press until it matches the
				// wanted digit.
				while (dials[slot] < digits[slot]) {
					Host.press(Host.UP);
				}
				while (dials[slot] > digits[slot]) {
					Host.press(Host.DOWN);
				}
				Host.press(Host.FIRE);
			}
		}
	}

	/**
	 * Each answer digit plus one, so every slot is wrong and its answer becomes that slot's high
	 * bound.
	 */
	private static int[] offByOne() throws Exception {
		int[] answer = field("answerDigits");
		return new int[] { answer[0] + 1, answer[1] + 1, answer[2] + 1, answer[3] + 1 };
	}

	private static void tutorial() throws Exception {
		Host.mainMenu();
		Host.choose("Help");
		Host.choose("Digit puzzle");
		assertEquals(12, GameScreen.state);
		assertEquals(4, GameScreen.states[0]);
		assertEquals(0, GameScreen.states[1]);
		Host.press(Host.FIRE);
	}

	@Test
	public void theTutorialIsWonAndLeadsBackToTheMenus() throws Exception {
		tutorial();
		submit(field("answerDigits"));
		assertEquals(1, GameScreen.states[2]);
		Host.press(Host.FIRE);
		assertEquals(18, MenuScreen.menuId);
	}

	@Test
	public void fourWrongTriesLoseTheTutorialAndEachNarrowsTheBounds() throws Exception {
		tutorial();
		int[] answer = field("answerDigits").clone();
		// Four wrong tries follow. Each one shows states[2] = 2 with the high bounds at the answer
		// and the low bounds at 0, and for the first three Fire resumes entry with 0. After the
		// last, Fire leaves for menu 18.
		for (int tries = 4; tries > 0; tries--) {
			submit(offByOne());
			assertEquals(2, GameScreen.states[2]);
			for (int slot = 0; slot < 4; slot++) {
				assertEquals(answer[slot], field("highBounds")[slot]);
				assertEquals(0, field("lowBounds")[slot]);
			}
			if (tries > 1) {
				Host.press(Host.FIRE);
				assertEquals(0, GameScreen.states[2]);
			}
		}
		Host.press(Host.FIRE);
		assertEquals(18, MenuScreen.menuId);
	}

	private static void terminal() throws Exception {
		Host.play();
		// Left steps the choice from terminal 0 back to 2 ((0 + 2) % 3 in Level.handleKey). Fire
		// there calls Upgrades.start, so states[1] reads 2.
		Host.press(Host.LEFT);
		Host.press(Host.FIRE);
		assertEquals(4, GameScreen.states[0]);
		assertEquals(2, GameScreen.states[1]);
	}

	@Test
	public void aSolvedStationPaysItsBonusAndLowersThePrices() throws Exception {
		terminal();
		// Level value 0 is 20 before the station is solved and 15 after.
		assertEquals(20, Upgrades.getLevelValue(0));
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		submit(field("answerDigits"));
		assertEquals(1, GameScreen.states[2]);
		// Coins in inventory[24] rise from their starting 50 by 7 + 2 * 3, which is 63.
		assertEquals(50 + 7 + 2 * 3, Player.inventory[24]);
		Host.press(Host.FIRE);
		assertEquals(2, GameScreen.states[1]);
		assertEquals(15, Upgrades.getLevelValue(0));
		assertTrue(Player.isUpgradeSolved(1));
		Host.press(Host.LEFT_SOFT);
		// The left soft key records result 2 and returns to play.
		assertEquals(2, GameData.results[7]);
		assertEquals(4, GameScreen.state);
	}

	@Test
	public void aHighSkillRevealsDigitsAndWrongTriesAreKept() throws Exception {
		terminal();
		// With stat 5 at 80, a restart at difficulty 2 and level 1 must give at least three answer
		// digits of 5.
		Player.stats.values[5] = 80;
		Upgrades.start(new GameCanvas(2), 2, 1);
		int fives = 0;
		for (int slot = 0; slot < 4; slot++) {
			fives += field("answerDigits")[slot] == 5 ? 1 : 0;
		}
		assertTrue(fives >= 3);
		// With states[1] set to 1, the wrong try is counted against upgrade 1, and
		// getUpgradeTries(1) must then read 2.
		GameScreen.states[1] = 1;
		submit(offByOne());
		assertEquals(2, Player.getUpgradeTries(1));
	}

	@Test
	public void buyingChargesTheWholeBatchOrNothing() throws Exception {
		terminal();
		// Fire opens shop 83 with 50 coins, where a medkit costs 20 and no repair kit is listed.
		Host.press(Host.FIRE);
		assertEquals(83, MenuScreen.menuId);
		assertTrue(Host.rows(), Host.rows().startsWith("Shop\nCoins: 50\n"));
		Host.choose("Upgrades");
		assertTrue(Host.rows(), Host.rows().contains("Medkit=20\n"));
		assertFalse(Host.rows(), Host.rows().contains("Repair kit"));
		Host.choose("Medkit");
		assertEquals(86, MenuScreen.menuId);
		// Two Ups set unitCount to 2, and Fire charges 2 * 20 = 40 coins, leaving 10 coins and 4
		// medkits.
		Host.press(Host.UP, 2);
		assertEquals(2, Upgrades.unitCount);
		Host.press(Host.FIRE);
		assertEquals(84, MenuScreen.menuId);
		assertEquals(10, Player.inventory[24]);
		assertEquals(4, Player.inventory[0]);
		// One more medkit at 20 exceeds the 10 coins left, so page 87 refuses it and no coins are
		// taken.
		Host.choose("Medkit");
		Host.press(Host.FIRE);
		assertEquals(87, MenuScreen.menuId);
		assertTrue(Host.rows(), Host.rows().contains("You need more coins.\n"));
		assertEquals(10, Player.inventory[24]);
		Host.press(Host.RIGHT_SOFT);
		Host.press(Host.RIGHT_SOFT);
		Host.choose("Supplies");
		// The small crate costs exactly the 10 coins left, leaving 0 coins and one item 16.
		Host.choose("Small crate");
		Host.press(Host.FIRE);
		assertEquals(85, MenuScreen.menuId);
		assertEquals(0, Player.inventory[24]);
		assertEquals(1, Player.inventory[16]);
		// Two backs leave the shop for the terminal's state 12 with states[1] still 2.
		Host.press(Host.RIGHT_SOFT);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(12, GameScreen.state);
		assertEquals(2, GameScreen.states[1]);
	}
}
