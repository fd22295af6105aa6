/*
 * Runs a disk-sorting puzzle on a grid of five rows and three to six columns, which is solved when
 * every disk sits in the column matching its value, within a limited number of moves. A game is
 * started by generatePuzzle, which scrambles a solved layout with random legal moves, or by
 * loadPuzzleWithSpeed, which reads a layout from digit text; startRandomGame, startNewGame and
 * loadPuzzle all lead to one of these. Both starting methods end in initBoard and then put the
 * cursor on the topmost disk of the leftmost filled column. handleKey and paint then share
 * GameScreen.states: index 1 picks the page (0 info, 1 board, 2 quit confirmation) and index 2 the
 * outcome (0 playing, 1 solved, 2 out of moves). All state is static, so only one puzzle is live
 * at a time, and exitWithResult hands control back to the screen given at start, or to the menu
 * when none was given.
 */
import javax.microedition.lcdui.Image;

public final class Hints {

	/**
	 * Selection on the quit-confirmation page: with OPTION_OK, key 6 ends the game; with
	 * OPTION_CANCEL, it returns to the board.
	 */
	private static final int OPTION_CANCEL = 0;

	private static final int OPTION_OK = 1;

	/**
	 * Codes passed to exitWithResult: RESULT_WIN after solving, RESULT_TIMEDOUT when moves run
	 * out, RESULT_FINISHED when the player leaves an unsolved game.
	 */
	private static final int RESULT_WIN = 1;

	private static final int RESULT_FINISHED = 2;

	private static final int RESULT_TIMEDOUT = 0;

	public static int startMode = 1;

	/**
	 * Screen resumed by exitWithResult; it is null in standalone games and is cleared once
	 * resumed.
	 */
	private static GameCanvas returnScreen = null;

	/**
	 * These images must be assigned before a game starts: initBoard reads pegImage's size, and
	 * paint draws all four.
	 */
	public static Image titleImage = null;

	public static Image pegImage = null;

	public static Image diskSprites = null;

	public static Image buttonImage = null;

	/**
	 * Columns in play, kept within 3..6 by both starting methods.
	 */
	private static int columnCount;

	/**
	 * Cell under the cursor. When not carrying, it is the top disk of a column; while carrying,
	 * the carried disk occupies this cell. It stays -1 if a start finds no disk.
	 */
	private static short cursorRow;

	private static short cursorColumn;

	private static boolean carryingDisk;

	/**
	 * Reduced only when a carried disk is dropped in a column other than the one it was picked
	 * from.
	 */
	private static short movesLeft;

	private static int optionIndex;

	/**
	 * First visible line of a long board message; handleKey may push it out of range, and paint
	 * clamps it back.
	 */
	private static int scrollOffset;

	private static int pickedColumn;

	/**
	 * True when no return screen was given; such games use skill 0 and record no result.
	 */
	private static boolean standalone;

	/**
	 * grid[row][col], with row 0 at the top and row 4 at the bottom. 0 is empty, and value n is a
	 * disk that belongs in column n-1.
	 */
	private static short[][] grid = new short [5][6];

	/**
	 * shuffleFrom[c] is the column c last sent a disk to, and shuffleTo[c] the column c last
	 * received one from; together they reject a move that undoes the previous move between two
	 * columns.
	 */
	private static byte[] shuffleFrom = new byte [6];

	private static byte[] shuffleTo = new byte [6];

	private static int tileWidth;

	private static int tileHeight;

	public static final void startRandomGame() {
		int columns;
		// Yields 3..5 columns when nextRandom is non-negative; for example, 4 columns give
		// maxMoves 30.
		int maxMoves = (columns = App.nextRandom() % 3 + 3 ) * 10 - 10;
		// With 4 columns the budget falls in 5..29.
		generatePuzzle(null, columns, App.nextRandom() % (maxMoves - 5) + 5);
	}

	/**
	 * Shared reset run by both starting methods before they set movesLeft and the cursor; it opens
	 * on the info page with the outcome set to playing.
	 */
	private static final void initBoard() {
		tileWidth = pegImage.getWidth();
		tileHeight = pegImage.getHeight();
		optionIndex = OPTION_CANCEL;
		GameScreen.setState(12);
		GameScreen.states[0] = 2;
		GameScreen.states[1] = 0;
		GameScreen.states[2] = 0;
		GameScreen.resetScroll();
		GameScreen.refresh();
		carryingDisk = false;
	}

	/**
	 * Uses the same fixed budget of 30 moves as startNewGame.
	 */
	public static final void loadPuzzle(GameCanvas screen, TextBuilder text) {
		loadPuzzleWithSpeed(screen, text, 30);
	}

	public static final void startNewGame(GameCanvas screen, int columns) {
		generatePuzzle(screen, columns, 30);
	}

	/**
	 * Text layout: a column-count digit, then five row digits (top to bottom) for each column in
	 * turn. For example, "3" followed by 15 digits gives three columns.
	 */
	public static final void loadPuzzleWithSpeed(GameCanvas screen, TextBuilder text, int moves) {
		returnScreen = screen;
		standalone = (screen == null);
		// Columns past the loaded ones keep nothing from an earlier, wider puzzle.
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 6; col++) {
				grid[row][col] = 0;
			}
		}
		try {
			// Reading past the end of the text is expected to throw
			// ArrayIndexOutOfBoundsException, which the handlers below turn into a random layout.
			columnCount = ( text.charAt(0) - '0' );
			// Out-of-range digits are clamped, so '9' gives 6 columns and '1' gives 3.
			columnCount = Math.max(3, Math.min(columnCount, 6));
			try {
				for (int col = 0; col < columnCount; col++) {
					for (int row = 0; row < 5; row++) {
						// Column 1, row 2 reads character 2 + 5 + 1 = 8.
						grid[row][col] = (short) ( text.charAt(row + col * 5 + 1) - '0' );
					}
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				// Too few digits for columnCount columns: the clamped count is kept and each color
				// gets three random disks.
				System.out.println("loaded puzzle has errors, so a random puzzle was created to replace it");
				fillRandom(grid, 5, columnCount, 3);
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			System.out.println("loaded puzzle is empty, random puzzle with 3 columns has been created");
			columnCount = 3;
			fillRandom(grid, 5, columnCount, 3);
		}
		initBoard();
		// A loaded layout is not checked for being already solved, unlike a generated one.
		movesLeft = (short) moves;
		// Scans columns left to right and rows top to bottom, so the cursor lands on the top disk
		// of the first non-empty column.
		cursorRow = -1;
		for (int col = 0; col < columnCount; col++) {
			for (int row = 0; row < 5; row++) {
				if (grid[row][col] != 0) {
					cursorRow = (short) row;
					cursorColumn = (short) col;
					break;
				}
			}
			if (cursorRow != -1) break;
		}
	}

	public static final void generatePuzzle(GameCanvas screen, int columns, int moves) {
		columnCount = Math.max(3, Math.min(columns, 6));
		returnScreen = screen;
		standalone = (screen == null);
		// Difficulty rises as skill falls; a standalone game uses the hardest setting.
		int skill = (standalone ? 0 : Player.current.getSkill());
		// Scales from moves/2 at skill 100 to moves at skill 0. For example, moves 30 at skill 0
		// gives (300000 + 300000) / 20000 = 30 shuffles; at skill 100 it gives 15.
		int shuffles = (moves * 10000 + moves * (100 - skill) * (100 - skill)) / 20000;
		//create solvable puzzles
		do {
			//clear all data
			for (int row = 0; row < grid.length; row++) {
				for (int col = 0; col < grid[row].length; col++) {
					grid[row][col] = 0;
				}
			}
			//fill the bottom three rows
			for (int col = 0; col < columnCount; col++) {
				for (int row = 0; row < 3; row++) {
					// Rows 4, 3 and 2 of column col get value col+1, which is the solved layout.
					grid[5 - row - 1][col] = (short) (col + 1);
				}
			}
			//shuffle!
			int lastTo = 0;
			// lastTo starts at 0, so the first move never comes from column 0. Each column starts
			// as its own partner, so no move counts as an undo before any has happened.
			for (byte b = 0; b < columnCount; b++) {
				shuffleFrom[b] = b;
				shuffleTo[b] = b;
			}
			for (int i = 0; i < shuffles; i++) {
				// Maps a byte onto a column index; for 3 columns the divisor is 258 / 3 = 86, so
				// 0..255 gives 0..2.
				int from = App.randomByte() / ((columnCount + 255) / columnCount);
				int to = App.randomByte() / ((columnCount + 255) / columnCount);
				//don't select the same peg
				if (from == to) {
					// A rejected pick is retried without counting, so exactly `shuffles` moves are
					// made.
					i--;
				} else
				//don't move the same disk back
				if (from == lastTo) {
					i--;
				} else
				//don't re-shuffle
				if (shuffleTo[from] == to && shuffleFrom[to] == from) {
					i--;
				} else
				//check if moving is possible
				if (grid[4][from] == 0 || grid[0][to] != 0) {
					// Columns are packed from row 4, so an empty bottom cell means the source is
					// empty and a filled top cell means the target is full.
					i--;
				} else {
					int fromRow;
					// Climbs while the cell above is filled, stopping on the source's top disk.
					for (fromRow = 4; fromRow > 0 && grid[fromRow-1][from] != 0; fromRow--);
					int toRow;
					// Climbs to the lowest empty cell; it stops by row 0 because the target's top
					// cell is known to be empty.
					for (toRow = 4; grid[toRow][to] != 0; toRow--);
					grid[toRow][to] = grid[fromRow][from];
					grid[fromRow][from] = 0;
					shuffleFrom[from] = (byte) to;
					shuffleTo[to] = (byte) from;
					lastTo = to;
				}
			}
			//repeat if the shuffle left the puzzle already solved
		} while (isSolved(grid));
		// Scrambling repeats from scratch until the result is unsolved.
		initBoard();
		movesLeft = (short) moves;
		cursorRow = -1;
		for (int col = 0; col < columnCount; col++) {
			for (int row = 0; row < 5; row++) {
				if (grid[row][col] != 0) {
					cursorRow = (short) row;
					cursorColumn = (short) col;
					break;
				}
			}
			if (cursorRow != -1) break;
		}
	}

	/**
	 * Places `pegs` disks of each value at random empty cells among the first `columns` columns,
	 * then packs every column downward.
	 */
	private static final void fillRandom(short[][] target, int rows, int columns, int pegs) {
		for (int row = 0; row < target.length; row++) {
			for (int col = 0; col < target[row].length; col++) {
				target[row][col] = 0;
			}
		}
		for (int col = 0; col < columns; col++) {
			for (int n = 0; n < pegs; n++) {
				// A byte 0..255 divided by 52 gives a row from 0 to 4.
				int row = App.randomByte() / 52;
				int pos = App.randomByte() / ((columns + 255) / columns);
				if (target[row][pos] == 0) {
					target[row][pos] = (short) (col + 1);
				} else {
					// The placement is retried when the cell is already taken.
					n--;
				}
			}
		}
		// When a disk has an empty cell below it, rows 0..row shift down one. For example, a
		// column of A,0,B,0,0 settles to 0,0,0,A,B in one pass.
		for (int col = 0; col < columns; col++) {
			for (int row = 0; row < 5 - 1; row++) {
				if (target[row][col] != 0 && target[row + 1][col] == 0) {
					for (int k = row; k >= 0; k--) {
						target[k + 1][col] = target[k][col];
					}
					target[0][col] = 0;
				}
			}
		}
	}

	/**
	 * Behaviour depends first on the page in states[1], then on the outcome in states[2].
	 */
	public static final void handleKey(int key) {
		if (GameScreen.states[1] == 0) {
			// Leaving from the info page reports the current outcome, so an unsolved game counts
			// as finished.
			if (key == 7 || key == 15) {
				switch(GameScreen.states[2]) {
					case 0:		exitWithResult(RESULT_FINISHED);
								break;
					case 1:		exitWithResult(RESULT_WIN);
								break;
					case 2:		exitWithResult(RESULT_TIMEDOUT);
								break;
				}
				return;
			}
			if (key == 6) {
				GameScreen.states[1] = 1;
				scrollOffset = 0;
				GameScreen.refresh();
				return;
			}
			if (key == 1) {
				GameScreen.scroll(-1);
				return;
			}
			if (key == 2) {
				GameScreen.scroll(1);
				return;
			}
			// Keys 4 and 3 scroll the info page by 11 steps; keys 2 and 1 scroll it by one.
			if (key == 4) {
				GameScreen.scroll(11);
				return;
			}
			if (key == 3) {
				GameScreen.scroll(-11);
				return;
			}
			return;
		}
		if (GameScreen.states[1] == 1) {
			if (GameScreen.states[2] == 0) {
				switch(key) {
					case 1:
						scrollOffset--;
						return;
					case 2:
						scrollOffset++;
						return;
					case 3:
						// moveCursor wraps the column, so moving left from column 0 reaches the
						// last column.
						moveCursor((short) (cursorColumn - 1));
						return;
					case 4:
						moveCursor((short) (cursorColumn + 1));
						return;
					case 5:
					case 15:
						GameScreen.states[1] = 0;
						GameScreen.resetScroll();
						GameScreen.refresh();
						return;
					case 6:
						// The disk is already in place, because moveCursor moved it; dropping only
						// ends carrying and charges the move.
						if (carryingDisk) {
							carryingDisk = ! carryingDisk;
							if (pickedColumn != cursorColumn) {		//dropping on another column costs a move
								movesLeft--;
							}
							// The solved check comes before the move check, so a final move that
							// solves the puzzle counts as a win.
							if ( isSolved(grid) ) {
								GameScreen.states[2] = 1;
								scrollOffset = 0;
								GameScreen.refresh();
								return;
							}
							if (movesLeft == 0) {
								GameScreen.states[2] = 2;
								scrollOffset = 0;
								GameScreen.refresh();
								return;
							}
						} else {
							// A disk can only be picked up where one exists; an empty column's
							// bottom cell is ignored.
							if (grid[cursorRow][cursorColumn] != 0) {
								carryingDisk = ! carryingDisk;
								pickedColumn = cursorColumn;
							}
						}
						return;
					case 7:
						GameScreen.states[1] = 2;
						GameScreen.refresh();
						return;
				}
				return;
			} else
			if (GameScreen.states[2] == 1) {
				switch(key) {
					case 1:
						scrollOffset--;
						return;
					case 2:
						scrollOffset++;
						return;
					case 6:
					case 7:
						exitWithResult(RESULT_WIN);
						return;
				}
				return;
			} else
			if (GameScreen.states[2] == 2) {
				switch(key) {
					case 1:
						scrollOffset--;
						return;
					case 2:
						scrollOffset++;
						return;
					case 6:
					case 7:
						exitWithResult(RESULT_TIMEDOUT);
						return;
				}
				return;
			}
		} else
		if (GameScreen.states[1] == 2) {
			// Confirmation page: key 6 acts on the selection, keys 3 and 4 toggle it, and key 15
			// cancels.
			if (key == 6) {
				if (optionIndex == OPTION_OK) {
					exitWithResult(RESULT_FINISHED);
				} else {
					GameScreen.states[1] = 1;
					GameScreen.refresh();
				}
				return;
			}
			if (key == 3 || key == 4) {
				optionIndex = (optionIndex == OPTION_CANCEL ? OPTION_OK : OPTION_CANCEL);
				return;
			}
			if (key == 15) {
				GameScreen.states[1] = 1;
				GameScreen.refresh();
				return;
			}
			return;
		}
	}

	/**
	 * Moves the cursor one column. If a disk is carried, it moves too, skipping full columns in
	 * the same direction; if every other column is full, nothing changes.
	 */
	private static final void moveCursor(short target) {
		// With 4 columns, target -1 becomes 3 and target 4 becomes 0.
		short column = (short) ( (target + columnCount) % columnCount );
		if (cursorColumn != column) {
			//lowest empty row in the target column
			short freeRow = -1;
			// freeRow is the lowest empty row, or -1 if the column is full.
			for (int row = 4; row >= 0; row--) {
				if (grid[row][column] == 0) {
					freeRow = (short) row;
					break;
				}
			}
			//make a move
			if (carryingDisk) {
				// A wrapped step gives dir of ±(columnCount-1), which still acts as one step under
				// the modulo. For example, moving from column 0 to 3 of 4 gives dir 3, and the
				// next scan is column 2.
				short dir = (short) (column - cursorColumn);
				short scan;
				// The body runs only while no free row has been found; a column with room stops
				// the scan one step past it.
				for (scan = (short) ( (column+dir+columnCount)%columnCount ); scan != cursorColumn && freeRow == -1; scan = (short) ( (scan+dir+columnCount)%columnCount )) {
					for (int row = 4; row >= 0; row--) {
						if (grid[row][scan] == 0) {
							freeRow = (short) row;
							break;
						}
					}
				}
				// Steps back to the column where space was found, or to the target itself when it
				// had room.
				short landing = (short) ( (scan-dir+columnCount)%columnCount );
				if (freeRow != -1) {
					grid[freeRow][landing] = grid[cursorRow][cursorColumn];
					grid[cursorRow][cursorColumn] = 0;
					cursorRow = freeRow;
					cursorColumn = landing;
				}
			} else {
				//point at the top disk of the column
				cursorRow = (short) ( freeRow == 4 ? freeRow : freeRow + 1 );
				cursorColumn = column;
			}
		}
	}

	public static final void paint(DrawContext dc) {
		dc.setClip(0,0, GameScreen.screenRect[2], GameScreen.screenRect[3]);
		if (GameScreen.states[1] == 0) {
			GameScreen.drawInfoPage(dc, TextBuilder.getString((short) 0, (short) 162),
					TextBuilder.getString((short) 0, (short) 163), buttonImage);
			GameScreen.setBackButton((short) 51);
		} else {
			dc.fillRect(0,0, GameScreen.screenRect[2], GameScreen.screenRect[3], 0xff000000);
			dc.drawImage(titleImage, 6, 1);
			// All six peg images are drawn whatever columnCount is; disks appear only in used
			// columns.
			for (int i = 0; i < 6; i++) {
				dc.drawImage(pegImage, 8 + i * (tileWidth+1), 58);
			}
			for (int i = 0; i < columnCount; i++) {
				dc.drawRegion(diskSprites, 0 + i * 9,16-3, 9,9, 16 + i * (tileWidth+1),58+tileHeight+3);
			}
			TextBuilder text;
			(text = TextBuilder.obtain()).setLength(0);
			TextBuilder.load((short) 0, (short) 165, text);
			text.appendSeparator();
			text.appendNumber(movesLeft);
			dc.drawText(text, 44,15, 1);
			// Centers the swatches, each 4 wide on a 7 pitch, on x=130; 3 columns span 18 pixels,
			// so startX is 121.
			int startX = 130 - (4+7*(columnCount-1))/2;
			text.setLength(0);
			TextBuilder.load((short) 0, (short) 98, text);
			text.appendSeparator();
			dc.drawText(text,130,22+1, 1);
			for (int col = 0; col < columnCount; col++) {
				int color;
				switch (col) {
					case 0:		color = 0xffA9E94E;		break;
					case 1:		color = 0xffE77313;		break;
					case 2:		color = 0xffFD1100;		break;
					case 3:		color = 0xffC450FF;		break;
					case 4:		color = 0xffFFF395;		break;
					case 5:		color = 0xff101ADE;		break;
					default:	color = 0xffA9E94E;		break;
				}
				dc.fillRect(startX+col*7,11, 4, 11, color);
			}
			text.setLength(0);
			if (GameScreen.states[1] == 1) {
				int msgId;
				switch(GameScreen.states[2]) {
					case 0:		msgId = 164;
								GameScreen.setActionButton((short) 3, (short) 78);
								break;
					case 1:		msgId = 166;
								break;
					default:	msgId = 167;
								break;
				}
				TextBuilder.load((short) 0, (short) msgId, text);
				// Text longer than three lines is rewrapped one character narrower, leaving room
				// for the scroll bar.
				text.wrap(22);
				if ( text.lineCount() > 3 ) {
					text.setLength(0);
					TextBuilder.load((short) 0, (short) msgId, text);
					text.wrap(21);
					int lineCount = text.lineCount();
					// The clamped value is stored back, so later key presses scroll from a valid
					// line.
					int first = scrollOffset = Math.min(Math.max(scrollOffset, 0), lineCount - 3);
					for (int i = 0; i < first; i++) {
						text.removeFirstLine();
					}
					for (int i = first+3; i < lineCount; i++) {
						text.removeLastLine();
					}
					GameScreen.drawScrollBar(dc, 167, 153,36,
							first, Math.min(first+3,lineCount), lineCount, 3);
				}
				dc.drawText(text, 10,153, 4);
				GameScreen.setBackButton((short) 51);
			} else {
				// The pointer sits just left of the label at x 25 for OPTION_OK and at x 85 for
				// OPTION_CANCEL.
				int x = 20;
				if (optionIndex == OPTION_CANCEL) {
					x += 60;
				}
				text.setLength(0);
				TextBuilder.load((short) 0, (short) 186, text);
				text.wrap(22);
				dc.drawText(text, 10,147, 4);
				text.setLength(0);
				TextBuilder.load((short) 3, (short) 181, text);
				dc.drawText(text, 25,183, 4);
				text.setLength(0);
				TextBuilder.load((short) 3, (short) 182, text);
				dc.drawText(text, 85,183, 4);
				dc.drawPointer(x + GameScreen.cursorOffsets[ (App.tickTime/100) % 4 ], 183, 8 );
			}
			text.release();
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < columnCount; col++) {
					short cell;
					if ( (cell = grid[row][col]) != 0 ) {
						int px = 14+col*(tileWidth+1);
						dc.drawRegion(diskSprites, (cell-1)*13,0, 13,13,
								px,61+row*14);
					}
				}
			}
			int cursorX = 14+cursorColumn*(tileWidth+1);
			int cursorY = 61+cursorRow*14;
			int phase;
			int shade;
			//pulsing grey level for the cursor frame
			if ( ((phase = App.tickTime & 0x000003FF) < 511) ) {
				shade = (phase * 95 >> 9) + 160;
			} else {
				shade = (- 95 * (phase - 511) >> 9) + 255;
			}
			int argb = 0xff000000 | shade<<16 | shade<<8 | shade;
			// A double frame marks a carried disk.
			if (carryingDisk) {
				dc.drawRect(cursorX, cursorY, 13,13, argb);
				dc.drawRect(cursorX+1, cursorY+1, 11,11, argb);
			} else {
				dc.drawRect(cursorX, cursorY, 13,13, argb);
			}
		}
		GameScreen.needsRepaint = true;
		dc.flush();
	}

	/**
	 * Treats a grid as solved when each non-empty cell in column col holds col+1; an empty grid
	 * also passes.
	 */
	private static final boolean isSolved(short[][] target) {
		for (int row = 0; row < target.length; row++) {
			// Checks all six columns; unused ones hold 0 after every start, so they pass.
			for (int col = 0; col < target[0].length; col++) {
				if (target[row][col] != 0 && target[row][col] != col + 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Rebuilds the solved layout, puts the cursor on column 0's top disk and shows the board as
	 * won.
	 */
	public static final void resetLevel() {
		for (int col = 0; col < columnCount; col++) {
			for (int row = 0; row < 5; row++) {
				if (row < 3) {
					grid[4-row][col] = (short) (col + 1);
				} else {
					grid[4-row][col] = 0;
				}
			}
		}
		cursorRow = 2;
		cursorColumn = 0;
		GameScreen.states[1] = 1;
		GameScreen.states[2] = 1;
		GameScreen.refresh();
	}

	/**
	 * A game with a return screen stores the result, switches GameScreen state and resumes that
	 * screen. A standalone game updates a setting and opens a menu instead.
	 */
	private static final void exitWithResult(int result) {
		if (!standalone) {
			GameScreen.setResult(result);
			GameData.results[7] = (short) result;
		}
		if (! standalone) {
			GameScreen.setState(3);
			returnScreen.resume();
			returnScreen = null;
		} else {
			Settings.set(10, 1);
			MenuScreen.switchMenu(18);
		}
	}
}
