/*
 * Plays through a new game, the pause menu, the end of a level, header messages and the message
 * log, using key presses and the Level class's view of three terminals. draw sets bit 2 of
 * SpriteSheet.dirtyFlags before each SpriteSheet.draw. header draws and then copies the top 25
 * rows of the 240-pixel-wide frame, so that two moments of a scrolling message can be compared.
 * Tests move App.tickTime by hand to step message timers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

	@Test
	public void aNewGameLeadsThroughDifficultyAndTheIntroToPlay() throws Exception {
		Host.mainMenu();
		Level.solved = 1;
		Host.choose("New game");
		assertEquals(16, MenuScreen.menuId);
		// Hard sets difficulty 4 and shows intro page 1 for the docking bay, and Fire then starts
		// level 1 in state 4.
		Host.choose("Hard");
		assertEquals(4, GameData.difficulty);
		assertEquals(1, MenuScreen.menuId);
		assertTrue(Host.rows(), Host.rows().contains("Docking bay\n\nTime=0:00\nSecrets=0/0\nObjectives=0/3\nDeaths=0\nRank=Agent\n"));
		Host.press(Host.FIRE);
		assertEquals(4, GameScreen.state);
		assertEquals(1, GameScreen.level);
		assertEquals(50, Player.stats.get(1));
		MenuScreen.switchMenu(3);
		// A second New game from menu 3 opens 14 instead of the difficulty menu 16.
		Host.choose("New game");
		assertEquals(14, MenuScreen.menuId);
	}

	@Test
	public void thePauseMenuKeepsTheTrialWallAndItsPageQuits() throws Exception {
		Host.play();
		Host.press(Host.LEFT_SOFT);
		assertEquals(29, MenuScreen.menuId);
		// While Billing.isPaid is false, rows 3 to 5 and row 10 carry flag 4 and rows 6 to 9 carry
		// none.
		assertEquals(0, Host.row(2).flags);
		for (int row = 3; row <= 10; row++) {
			assertEquals("row " + row, row <= 5 || row == 10 ? 4 : 0, Host.row(row).flags);
		}
		Host.choose("Quit");
		assertEquals(58, MenuScreen.menuId);
		// On quit page 58, Up then Fire lands on menu 3, whose first row now reads Continue.
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		assertEquals(3, MenuScreen.menuId);
		assertEquals("Continue", Host.text(Host.row(0).labelId));

		// Once paid, row 3 loses its flag and row 11 gets action 5.
		Billing.setPaidForTest(true);
		MenuScreen.switchMenu(29);
		assertEquals(0, Host.row(3).flags);
		assertEquals(5, Host.row(11).action);
		// A dead player gets Respawn as row 1 and flag 4 on row 2. Choosing it clears isDead and
		// sets state 3, and the paid flag is reset for other tests.
		Player.isDead = true;
		MenuScreen.switchMenu(29);
		assertEquals("Respawn", Host.text(Host.row(1).labelId));
		assertEquals(4, Host.row(2).flags);
		Host.choose("Respawn");
		assertFalse(Player.isDead);
		assertEquals(3, GameScreen.state);
		Billing.setPaidForTest(false);
	}

	@Test
	public void aFinishedLevelShowsItsRankAndGoesOnToTheNext() throws Exception {
		Host.play();
		Host.press(Host.LEFT_SOFT);
		// Skip level is chosen after 3666 is typed on the pause menu, and it marks the level
		// finished.
		Host.type("3666");
		Host.choose("Skip level");
		assertEquals(1, MenuScreen.menuId);
		assertTrue(GameScreen.levelFinished);
		Host.press(Host.FIRE);
		assertEquals(24, MenuScreen.menuId);
		// Fire goes from the level page to rank page 24 and then to the intro for the cargo hold.
		// The last Fire starts level 2 with rank 2 stored for level 1.
		assertTrue(Host.rows(), Host.rows().contains("Normal\n\nYour rank\nAgent\nVerdict\nSharp\n"));
		Host.press(Host.FIRE);
		assertEquals(1, MenuScreen.menuId);
		assertTrue(Host.rows(), Host.rows().contains("Cargo hold"));
		Host.press(Host.FIRE);
		assertEquals(2, GameScreen.level);
		assertEquals(2, Player.levelRank(1));
	}

	@Test
	public void headerMessagesLastTheirTimeLongOnesScrollAndPopupsExpire() throws Exception {
		Host.play();
		DrawContext dc = new DrawContext(Host.frame.getGraphics(), 240, 320);
		// Message 241 with flag 1 is still on the stack 1450 ticks after it was shown and gone at
		// 1550.
		SpriteSheet.showMessageWithFlags((short) 241, 1);
		int shown = App.tickTime;
		App.tickTime = shown + 1450;
		draw(dc);
		assertEquals(1, SpriteSheet.stackSize);
		App.tickTime = shown + 1550;
		draw(dc);
		assertEquals(0, SpriteSheet.stackSize);

		SpriteSheet.showMessageWithFlags((short) 163, 1);
		// The header is sampled before and after a real 1.3 second sleep and must differ as the
		// long message 163 scrolls.
		int[] before = header(dc);
		Thread.sleep(1300);
		assertFalse(java.util.Arrays.equals(before, header(dc)));

		// The notice keeps bit 8 of dirtyFlags set 1400 ticks on and has cleared it 200 ticks
		// later.
		GameScreen.showNotice((short) 3, (short) 324, (byte) -1);
		App.tickTime += 1400;
		draw(dc);
		assertEquals(8, SpriteSheet.dirtyFlags & 8);
		App.tickTime += 200;
		draw(dc);
		assertEquals(0, SpriteSheet.dirtyFlags & 8);
	}

	@Test
	public void theHintRowAndABlockedWayPushTheirTextsInPlay() throws Exception {
		Host.play();
		Host.press(Host.LEFT_SOFT);
		Host.choose("Hint");
		assertEquals(52, MenuScreen.menuId);
		// Fire on hint page 52 returns to play. After one frame, the top of entryStack is text 179
		// of group 3.
		Host.press(Host.FIRE);
		Host.frame();
		assertEquals(4, GameScreen.state);
		Object[] entries = (Object[]) Host.get(SpriteSheet.class, "entryStack");
		assertEquals(TextBuilder.getString((short) 3, (short) 179), entries[SpriteSheet.stackSize - 1].toString());
		// Up reaches Level.handleKey, which sets Player.blockedPending, and text 215 of group 0 is
		// then pushed.
		Host.press(Host.UP);
		assertEquals(TextBuilder.getString((short) 0, (short) 215), entries[SpriteSheet.stackSize - 1].toString());
	}

	@Test
	public void theMessageLogShowsNewAndLockedMessagesUntilATerminalIsSolved() throws Exception {
		Host.play();
		Host.press(Host.LEFT_SOFT);
		Host.choose("Messages");
		assertEquals(46, MenuScreen.menuId);
		String rows = Host.rows();
		assertTrue(rows, rows.contains("\u0087 Briefing: reach the docking\n"));
		assertTrue(rows, rows.contains("Locked message\nNote: the docking crew keeps a\n"));
		// Splitting with limit -1 keeps the empty string after the last newline, so length - 3 is
		// the index of the second-to-last row.
		assertEquals(4, Host.row(rows.split("\n", -1).length - 3).flags & 4);
		// Two backs return to play and Fire opens terminal 0. After Hints.resetLevel and one more
		// Fire, the log may no longer hold a locked message.
		Host.press(Host.RIGHT_SOFT);
		Host.press(Host.RIGHT_SOFT);
		Host.press(Host.FIRE);
		Hints.resetLevel();
		Host.press(Host.FIRE);
		Host.press(Host.LEFT_SOFT);
		Host.choose("Messages");
		assertTrue(Host.rows(), !Host.rows().contains("Locked message"));
	}

	private static void draw(DrawContext dc) {
		SpriteSheet.dirtyFlags |= 2;
		SpriteSheet.draw(dc);
	}

	private static int[] header(DrawContext dc) {
		draw(dc);
		int[] pixels = new int[240 * 25];
		// The copy covers the top 25 rows at a stride of 240, which matches the 240 * 25 array.
		Host.frame.getRGB(pixels, 0, 240, 0, 0, 240, 25);
		return pixels;
	}
}
