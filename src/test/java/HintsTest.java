/*
 * Plays the disk puzzle through the headless host, reached from Help or from a terminal in play.
 * Layouts are loaded as text: a column count, then five digits a column, top row first. The tests
 * cover the move counter, free drops, passing a full column, winning and losing, the fallback for
 * bad text, and how a terminal's result reaches GameData and Level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HintsTest {

	/**
	 * Three columns, a column of five digits each, top row first: one move from solved.
	 */
	private static final String ONE_MOVE_LEFT = "3" + "00211" + "00022" + "00333";

	/**
	 * Puts the layout in a pooled builder, the form loadPuzzle takes it in.
	 */
	private static TextBuilder puzzle(String text) {
		TextBuilder puzzle = TextBuilder.obtain();
		puzzle.appendString(text);
		return puzzle;
	}

	/**
	 * Reads the private short move counter by reflection.
	 */
	private static int movesLeft() throws Exception {
		return ((Short) Host.get(Hints.class, "movesLeft")).intValue();
	}

	/**
	 * Help then Disk puzzle opens the puzzle state, 12, with states[0] at 2.
	 */
	private static void tutorial() throws Exception {
		Host.mainMenu();
		Host.choose("Help");
		Host.choose("Disk puzzle");
		assertEquals(12, GameScreen.state);
		assertEquals(2, GameScreen.states[0]);
	}

	@Test
	public void theTutorialIsSolvedAndLeadsBackToTheMenus() throws Exception {
		tutorial();
		Hints.loadPuzzle(null, puzzle(ONE_MOVE_LEFT));
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		assertEquals(1, GameScreen.states[2]);
		assertEquals(29, movesLeft());
		Host.press(Host.FIRE);
		assertEquals(18, MenuScreen.menuId);
		assertEquals(1, Settings.get(10));
		Host.choose("OK");
		assertEquals(3, MenuScreen.menuId);
	}

	@Test
	public void aDropOnItsOwnColumnIsFreeAndAFullColumnIsPassed() throws Exception {
		tutorial();
		Hints.loadPuzzle(null, puzzle("3" + "00021" + "12222" + "00333"));
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		// Left then right brings the cursor back to the column it came from, so this drop costs no
		// move and 30 remain.
		Host.press(Host.LEFT);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		assertEquals(30, movesLeft());
		Host.press(Host.FIRE);
		// Column 1 holds five disks, so one step right from the start lands on column 2.
		Host.press(Host.RIGHT);
		assertEquals(2, ((Short) Host.get(Hints.class, "cursorColumn")).intValue());
		Host.press(Host.FIRE);
		assertEquals(29, movesLeft());
	}

	@Test
	public void solvingWithTheLastMoveWinsAndOutOfMovesLoses() throws Exception {
		tutorial();
		// With speed 1 the one winning move leaves 0 moves; below, moving two columns misplaces
		// that move, and states[2] turns 2.
		Hints.loadPuzzleWithSpeed(null, puzzle(ONE_MOVE_LEFT), 1);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		assertEquals(0, movesLeft());
		assertEquals(1, GameScreen.states[2]);
		Hints.loadPuzzleWithSpeed(null, puzzle(ONE_MOVE_LEFT), 1);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT, 2);
		Host.press(Host.FIRE);
		assertEquals(2, GameScreen.states[2]);
	}

	@Test
	public void aBrokenOrEmptyPuzzleTextFallsBackToARandomPuzzle() throws Exception {
		tutorial();
		Host.capture();
		Hints.loadPuzzle(null, puzzle("4001"));
		// The column count from the text is kept and a random puzzle of three disks a column fills
		// it; empty text gives three columns.
		assertEquals(4, ((Integer) Host.get(Hints.class, "columnCount")).intValue());
		assertEquals(12, disks());
		Hints.loadPuzzle(null, puzzle(""));
		assertEquals(3, ((Integer) Host.get(Hints.class, "columnCount")).intValue());
		assertEquals(9, disks());
		String printed = Host.printed();
		assertTrue(printed, printed.contains("loaded puzzle has errors"));
		assertTrue(printed, printed.contains("loaded puzzle is empty"));
	}

	/**
	 * Counts the filled cells of the grid's five rows and six columns.
	 */
	private static int disks() throws Exception {
		short[][] grid = (short[][]) Host.get(Hints.class, "grid");
		int count = 0;
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 6; col++) {
				count += grid[row][col] != 0 ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void aTerminalRecordsItsResultAndPlayResumes() throws Exception {
		Host.play();
		Host.press(Host.FIRE);
		assertEquals(12, GameScreen.state);
		assertEquals(2, GameScreen.states[0]);
		Host.press(Host.FIRE);
		Host.press(Host.LEFT_SOFT);
		assertEquals(2, GameScreen.states[1]);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		// A lost terminal records 2 in results[7] and play goes on; the win then records 1 and
		// sets bit 0 of Level.solved.
		assertEquals(2, GameData.results[7]);
		assertEquals(4, GameScreen.state);
		Host.press(Host.FIRE);
		Hints.resetLevel();
		Host.press(Host.FIRE);
		assertEquals(1, GameData.results[7]);
		assertEquals(1, GameScreen.result);
		assertEquals(1, Level.solved);
		assertEquals(4, GameScreen.state);
	}
}
