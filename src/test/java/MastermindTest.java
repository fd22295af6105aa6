/*
 * Plays the keypad-code minigame with key presses, reading the game's private arrays choices and
 * answer through Host.get so that each test can enter right or wrong digits. cursor mirrors the
 * keypad cell under the game's cursor. tutorial and the terminal test set it to -1 after their
 * opening Fire, and enter moves forward from it with Right presses modulo 16, so the field and the
 * game must stay in step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Random;

import org.junit.Test;

public class MastermindTest {

	private static int cursor;

	/**
	 * Moves the keypad cursor right to a cell holding the digit and enters it.
	 */
	private static void enter(int digit) throws Exception {
		int[] choices = (int[]) Host.get(MastermindGame.class, "choices");
		int cell = 0;
		// The first of the 16 cells that holds the digit is used.
		while (choices[cell] != digit) {
			cell++;
		}
		// Right wraps over 16 cells, so the press count is the forward distance. For example, from
		// cursor -1 to cell 2 it is (2 + 1 + 16) % 16 = 3 presses.
		Host.press(Host.RIGHT, (cell - cursor + 16) % 16);
		cursor = cell;
		Host.press(Host.FIRE);
	}

	private static int[] answer() throws Exception {
		return (int[]) Host.get(MastermindGame.class, "answer");
	}

	/**
	 * Returns the first keypad digit that differs from the one given, so entering it is surely
	 * wrong.
	 */
	private static int wrong(int digit) throws Exception {
		int[] choices = (int[]) Host.get(MastermindGame.class, "choices");
		for (int cell = 0; cell < 16; cell++) {
			if (choices[cell] != digit) {
				return choices[cell];
			}
		}
		throw new AssertionError("every key holds " + digit);
	}

	private static void tutorial() throws Exception {
		Host.mainMenu();
		Host.choose("Help");
		Host.choose("Keypad code");
		// Help's keypad code runs in GameScreen state 12 with 0 in states[0].
		assertEquals(12, GameScreen.state);
		assertEquals(0, GameScreen.states[0]);
		Host.press(Host.FIRE);
		cursor = -1;
	}

	@Test
	public void theTutorialOpensOnTheRightCodeAndEndsOnTheMenus() throws Exception {
		tutorial();
		int[] answer = answer();
		for (int i = 0; i < 4; i++) {
			enter(answer[i]);
		}
		// states[2] reads 1 after a right code and 2 after a wrong one.
		assertEquals(1, GameScreen.states[2]);
		Host.press(Host.FIRE);
		assertEquals(18, MenuScreen.menuId);
	}

	@Test
	public void anEarlyWrongDigitFailsAtOnceAndTheFourthDigitDecides() throws Exception {
		tutorial();
		enter(wrong(answer()[0]));
		// A wrong first digit ends the round at once and sets lastGuessWrong.
		assertEquals(2, GameScreen.states[2]);
		assertEquals(Boolean.TRUE, Host.get(MastermindGame.class, "lastGuessWrong"));
		tutorial();
		int[] answer = answer();
		for (int i = 0; i < 3; i++) {
			enter(answer[i]);
		}
		// After three right digits the result is still 0, so only the fourth digit settles it.
		assertEquals(0, GameScreen.states[2]);
		enter(wrong(answer[3]));
		assertEquals(2, GameScreen.states[2]);
	}

	@Test
	public void twoGamesInARowNeverShareASecret() throws Exception {
		Host.start();
		for (int i = 0; i < 20; i++) {
			// Each of twenty starts in a row must change Player.secret from the value before it.
			byte last = Player.secret;
			MastermindGame.startNewGame();
			assertNotEquals(last, Player.secret);
		}
	}

	/**
	 * Seed 6862 gives secret 4 and a 4 in cells 3, 7, 11 and 15, the only cells that a stride of
	 * four from cell 3 visits.
	 */
	@Test(timeout = 10000)
	public void aSecretInEveryCellOfItsStrideStillGivesACode() throws Exception {
		Host.start();
		// The timeout fails the test if the code search never ends when every cell of the stride
		// holds the secret. After it, no answer digit may be 4.
		Player.secret = 0;
		((Random) Host.get(App.class, "random")).setSeed(6862);
		MastermindGame.startNewGame();
		assertEquals(4, Player.secret);
		for (int digit : answer()) {
			assertNotEquals(4, digit);
		}
	}

	@Test
	public void aSolvedTerminalRecordsTheChosenSideAndUsesTheFlaggedTool() throws Exception {
		int[] recorded = new int[2];
		for (int side = 0; side < 2; side++) {
			Host.play();
			Player.giveItem(0, 3, 1, false);
			// Right moves the level's choice from terminal 0 to 1, and Fire there calls
			// MastermindGame.startGame.
			Host.press(Host.RIGHT);
			Host.press(Host.FIRE);
			assertEquals(0, GameScreen.states[0]);
			Host.press(Host.FIRE);
			cursor = -1;
			int[] answer = answer();
			for (int i = 0; i < 4; i++) {
				enter(answer[i]);
			}
			assertEquals(1, GameScreen.states[2]);
			// side Right presses pick the first or second answer. These record story state 5 or 6,
			// and in both cases the chip is spent, effect 15 is set and play resumes.
			Host.press(Host.RIGHT, side);
			Host.press(Host.FIRE);
			recorded[side] = Player.storyStates[1];
			assertEquals(1, GameData.results[7]);
			assertEquals(0, Player.inventory[3]);
			assertEquals(1, Player.effects[15]);
			assertEquals(4, GameScreen.state);
		}
		assertEquals(5, recorded[0]);
		assertEquals(6, recorded[1]);
	}
}
