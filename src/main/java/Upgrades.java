/*
 * Runs a four-digit guessing puzzle with three pages, chosen by GameScreen.states[1]: intro (0),
 * puzzle (1) and result page (2). start draws the hidden digits and sets the tries, and handleKey
 * moves between pages and edits, locks and submits guesses. paint draws the current page from the
 * same static fields. After each full guess, updateBounds narrows the range of digits still
 * possible in each column, which paint shows by covering rows, and the sum of the hidden digits is
 * shown as a clue. exitScreen hands control back to the calling GameCanvas or, in tutorial mode,
 * to a menu.
 */
import javax.microedition.lcdui.Image;

public final class Upgrades {
	
	public static int startingLevel = 1;
	
	/**
	 * Screen resumed by exitScreen; start stores null here for tutorial mode.
	 */
	private static GameCanvas parentScreen = null;
	/**
	 * Read as triples per selection: two values picked by isRevealed, then a bit mask of unlocked
	 * difficulties.
	 */
	private static short[] levelData = null;
	public static Image backgroundImage = null;
	public static Image spriteSheet = null;
	public static Image iconImage = null;
	
	private static int buttonIndex;						// selected button on the result page
	private static int cursorColumn;						// column being edited
	
	private static int[] answerDigits = new int[4];						// answer
	private static int[] currentDigits = new int[4];					// values in slot
	private static int[] enteredDigits = new int[4];					// user determined answer
	/**
	 * Per column, the lowest digit not yet ruled out; start sets it to 0, and only updateBounds
	 * changes it after that.
	 */
	private static int[] lowBounds = new int[4];
	private static int[] highBounds = new int[4];
	/**
	 * Per column sprite frame 0..7; paint advances it only for the cursor column.
	 */
	private static int[] animFrames = new int[4];
	/**
	 * Sum of answerDigits, drawn after the equals sign as the player's clue; start keeps it in
	 * step whenever it overwrites a digit.
	 */
	private static int answerSum;
	private static int remainingTries;
	private static int difficulty;
	private static int columnCount;
	/**
	 * True once the puzzle is solved; together with remainingTries it decides canGuess, and it
	 * also switches getLevelValue and getMaxValue.
	 */
	private static boolean isRevealed;
	/**
	 * Set when a won puzzle is left for the result page; start and resetRound clear it.
	 */
	private static boolean showHint;
	
	public static int unitCount;
	/**
	 * Read only by spendCoins in this class.
	 */
	public static int unitPrice;
	private static int columnSpacing;
	private static int bonusScore;
	private static boolean isTutorial;
	
	/**
	 * Starts a tutorial round (null parent, difficulty 1, one column), then overrides start's page
	 * choice so the round opens on the intro page, not the result page.
	 */
	public static final void reset() {
		
		start(null, 1, 1);
		GameScreen.states[1] = 0;
		GameScreen.states[2] = 0;
	}
	
	public static final void start(GameCanvas parent, int difficultyLevel, int columns) {
		
		Upgrades.parentScreen = parent;
		isTutorial = null == parent;
		
		levelData = App.levelTable;
		GameScreen.setState(12);
		
		GameScreen.states[0] = 4;
		GameScreen.states[1] = 2;
		GameScreen.states[2] = 0;
		
		GameScreen.states[4] = 0;
		GameScreen.states[3] = App.tickTime;							// animation timer
		
		GameScreen.refresh();
		GameScreen.resetScroll();
		showHint = false;
		
		// Clamped, e.g. a level of 12 becomes 9 and 0 becomes 1; columns are kept in 1..18 and are
		// the key for the player's stored tries and solved flag.
		difficulty = Math.max(Math.min(difficultyLevel, 9), 1);
		columnCount = Math.max(Math.min(columns, 18), 1);
		remainingTries = isTutorial?4:Player.getUpgradeTries(columnCount);							// number of moves to try and solve puzzle
		isRevealed = isTutorial?false:Player.isUpgradeSolved(columnCount);									// puzzle already solved for this level
		answerSum = 0;
		
		// A new puzzle is drawn only while guesses remain; otherwise the digits and bounds from
		// the last round stay in the static arrays.
		if (canGuess()) {
			answerSum = 0;
			for (int slot = 0; slot < 4; ++slot) {
				// For a non-negative random value this gives 0..8, while the player can still dial
				// up to 9.
				answerDigits[slot] = App.nextRandom() % 9;
				// Every dial starts at 5.
				currentDigits[slot] = 5;
				answerSum += answerDigits[slot];
			}
			
			for (int slot = 0; slot < enteredDigits.length; ++slot) {
				enteredDigits[slot] = -1;
				lowBounds[slot] = 0;							// 0 is answer limit lower bound
				highBounds[slot] = 9;								// 9 is answer limit upper bound
				animFrames[slot] = 0;
			}
			
			// higher scores reveal more answer digits in advance
			final int score = isTutorial? 0 : Player.current.getSkill();
			// Skill thresholds, e.g. a skill of 55 gives 2 pre-solved columns and 19 gives none.
			final int cheats = (score >= 80 ? 3 : (score >= 50 ? 2 : (score >= 20 ? 1 : 0)));
			
			// give initial digits to player
			while(cheats > countMatches()) {
				final int pick = App.nextRandom() % 4;
				answerSum -= answerDigits[pick] - 5;
				answerDigits[pick] = 5;
			}
			
			isRevealed = false;
		}
		
		// initialise system
		buttonIndex = 0;
		cursorColumn = 0;
		
		bonusScore = 0;
		// Four columns share the width left after 10 px margins and one 24 px dish; e.g. a 240 px
		// wide area gives (240 - 44) / 4 = 49.
		columnSpacing = (GameScreen.screenRect[2] - GameScreen.screenRect[0] - 20 - 24) / 4;
	}
	
	/**
	 * Resets the page state as start does but keeps the current puzzle; if no guess is left, it
	 * leaves the screen at once.
	 */
	public static void resetRound() {
		// initialise system
		GameScreen.setState(12);
		
		GameScreen.states[0] = 4;
		GameScreen.states[1] = 2;
		GameScreen.states[2] = 0;
		
		GameScreen.states[4] = 0;
		
		showHint = false;
		GameScreen.refresh();
		
		if (!canGuess()) {
			exitScreen();
		}
	}
	
	private static boolean canGuess() {
		return (!isRevealed) && remainingTries > 0;
	}
	
	/**
	 * Handles a key for the current page; on the puzzle page, states[2] further selects editing
	 * (0), won (1) or lost (2). repeats is not read.
	 */
	public static final void handleKey(int id, int repeats) {
		switch(GameScreen.states[1]) {
			case 0: {
				
				if ( id == 7 ) {
					exitScreen();
					return;
				}
				
				// Outside tutorial mode, 5 or 15 opens the result page.
				if ( id == 5 || id == 15 ) {
					if (!isTutorial) {
						GameScreen.states[1] = 2;
						GameScreen.states[4] = 0;
						GameScreen.refresh();
					}
					return;
					
				} else if ( id == 6 ) {
					GameScreen.states[1] = 1;
					GameScreen.refresh();
					return;
				}
				
				// Keys 1 and 2 scroll by one step, 4 and 3 by eleven.
				if ( id == 1 ) {
					GameScreen.scroll(-1);
					return;
				} else if ( id == 2 ) {
					GameScreen.scroll(1);
					return;
					
				} else if ( id == 4 ) {
					GameScreen.scroll(11);
					return;
				} else if ( id == 3 ) {
					GameScreen.scroll(-11);
					return;
				}
				
			} break;
			
			// upgrade menu
			case 1: {
				
				if (GameScreen.states[2] == 2) {			// lose state
				
					if ( id == 6 ) {
						// When no tries are left, confirming exits in tutorial mode and otherwise
						// opens the result page.
						if (remainingTries == 0) {
							if (isTutorial) {
								exitScreen();
							} else {
								GameScreen.states[1] = 2;
								GameScreen.refresh();
							}
						} else {
							// clear entered ones 
							cursorColumn = 0;
							// Correctly guessed columns stay locked; only wrong ones are reopened.
							for (int index = 0; index < enteredDigits.length; ++index) {
								if (enteredDigits[index] != answerDigits[index]) {
									enteredDigits[index] = -1;
								}
							}
							
							// find first empty
							while (enteredDigits[cursorColumn] != -1) {
								++cursorColumn;
							}
							
							GameScreen.states[2] = 0;											// moving state (normal)
						}
					}
					if ( id == 7 ) {
						if (remainingTries != 0 || isTutorial) {
							exitScreen();
							return;
						}
					}
					if ( id == 5 || id == 15 ) {
						// With tries left this goes to the intro page; with none, the key only
						// repaints.
						if (remainingTries != 0) {
							GameScreen.states[1] = 0;
							GameScreen.resetScroll();
						}
						
						GameScreen.refresh();
						return;
					}
				
				} else if (GameScreen.states[2] == 1) {				// win state
					
					if ( id == 6 ) {
						if (isTutorial) {
							exitScreen();
						} else {
							GameScreen.states[1] = 2;
							GameScreen.refresh();
							
							// Marks the solve both here and in the player's stored data, so later
							// rounds for this column count start revealed.
							showHint = true;
							isRevealed = true;
							Player.markUpgradeSolved(columnCount);
						}
					}
					if ( id == 7 ) {
						if (remainingTries != 0 || isTutorial) {
							exitScreen();
							return;
						}
					}
					
				} else {
					if ( id == 7 ) {
						exitScreen();
						return;
					}
					
					if ( id == 5 || id == 15 ) {
						GameScreen.states[1] = 0;
						GameScreen.resetScroll();
						GameScreen.refresh();
						return;
					}
					
					
					if ( id == 6 ) {
						// Copies the dial value into the locked answer for this column.
						enteredDigits[cursorColumn] = currentDigits[cursorColumn];			// lock in
						
						// move cursor
						cursorColumn += 1;
						// Skips columns kept from earlier correct guesses.
						while (cursorColumn < 4 && enteredDigits[cursorColumn] != -1) {
							cursorColumn += 1;
						}
						
						// last column
						if (cursorColumn == 4) {
							GameScreen.refresh();						// submit answer
							
							// Bounds are narrowed from currentDigits, which still hold the guess
							// just submitted.
							updateBounds();
							
							remainingTries -= 1;
							
							// Every column was locked from its dial, so comparing dials with the
							// answer checks the whole guess.
							final boolean won = countMatches() == 4;
							
							if (won) {
								GameScreen.states[2] = 1;									// paint check mark
								isRevealed = true;
								
								if (!isTutorial) {
									// reward
									bonusScore = Player.awardBonus(7, 2);
								}
							} else {
								
								if (!isTutorial) {
									Player.recordFailedAttempt(columnCount);			// wrong one
								}
								GameScreen.states[2] = 2;									// paint cross
							}
						}
					} else if ( id == 1 ) {
						// Dials stay within 0..9.
						if (currentDigits[cursorColumn] < 9) {
							currentDigits[cursorColumn] += 1;
						}
					} else if ( id == 2 ) {
						if (currentDigits[cursorColumn] > 0) {
							currentDigits[cursorColumn] -= 1;
						}
					}
				}
			} break;
			
			// result page
			case 2: {
				// The result page has two buttons toggled by 3 and 4; 6 on button 0 opens menu 83,
				// and on button 1 it returns to the intro page if guesses remain or exits if not.
				if (canGuess()) {
					if (id == 7 || id == 15) {
						exitScreen();
						return;
					} else if (id == 3 || id == 4) {
						buttonIndex = (buttonIndex + 1) % 2;
					} else if (id == 6) {

						if (buttonIndex == 0) {
							MenuScreen.switchMenu(83);
						} else {
							GameScreen.states[1] = 0;
							GameScreen.resetScroll();
							GameScreen.refresh();
						}
						return;
					}
				} else {
					if (id == 7 || id == 15) {
						exitScreen();
						return;
					} else if (id == 3 || id == 4) {
						buttonIndex = (buttonIndex + 1) % 2;
					} else if (id == 6) {

						if (buttonIndex == 0) {
							MenuScreen.switchMenu(83);
						} else {
							exitScreen();
						}
						return;
					}
				}
			} break;
			
			default: {
			} break;
		}
	}
	
	/**
	 * lowBounds holds the lowest digit still possible and highBounds the highest. For example,
	 * with answer 3, a guess of 5 lowers highBounds to 4 and a guess of 1 raises lowBounds to 2.
	 * A correct guess pins both to that digit.
	 */
	private static final void updateBounds() {
		for (int slot = 0; slot < 4; ++slot) {
			
			final int diff = currentDigits[slot] - answerDigits[slot];
			
			if (diff > 0) {
				highBounds[slot] = Math.min(currentDigits[slot] - 1, highBounds[slot]);
			} else if (diff < 0) {
				lowBounds[slot] = Math.max(currentDigits[slot] + 1, lowBounds[slot]);
			} else {
				highBounds[slot] = currentDigits[slot];
				lowBounds[slot] = currentDigits[slot];
			}
		}
	}
	
	/**
	 * Clears the screen, steps the cursor animation, draws the current page, then requests another
	 * repaint.
	 */
	public static final void paint(DrawContext g) {
		
		// clear back
		g.clearRect(0, 0, GameScreen.screenRect[2], GameScreen.screenRect[3]);
		
		// cursor
		if (App.tickTime - GameScreen.states[3] > 100) {
			GameScreen.states[3] = App.tickTime;
			
			for (int slot = 0; slot < 4; ++slot) {
				if (slot == cursorColumn) {
					animFrames[slot] += 1;
					animFrames[slot] %= 8;
				}
			}
		}
		
		switch(GameScreen.states[1]) {
			
			// intro page
			case 0: {
				GameScreen.drawInfoPage(g,
					TextBuilder.getString((short) 0, (short) 192), 
					TextBuilder.getString((short) 0, (short) 193), 
					iconImage);
				
				GameScreen.setBackButton((short) 51);
				if (!isTutorial) {
					GameScreen.setActionButton((short) 3, (short) 78);
				}
					
				
			} break;
			
			// upgrade screen
			case 1: {
				
				// background
				g.fillRect(  GameScreen.screenRect[0], 
					GameScreen.screenRect[1], 
					GameScreen.screenRect[2], 
					GameScreen.screenRect[3], 
					-1640710);
				
				final TextBuilder text = TextBuilder.obtain();
				
				/* cloud area */
				int canvasLength = GameScreen.screenRect[2] - GameScreen.screenRect[0] - 20;
				int sloty = GameScreen.screenRect[1];
				int slotx = GameScreen.screenRect[0];
				
				// Cloud strip 54 px tall across the whole width.
				g.fillRect(slotx, sloty, GameScreen.screenRect[2] - GameScreen.screenRect[0], 54, -3741972);
				sloty += 4;
				
				g.drawRegion(  spriteSheet, 
					16, 
					16, 
					10,
					47, 
					slotx, 
					sloty);
				g.drawRegion(  spriteSheet, 
					16, 
					16, 
					10,
					47, 
					GameScreen.screenRect[2], 
					sloty,
					24, 
					2
					);
				
				slotx += 10;
				g.tileRegion( spriteSheet, 
					52,
					16, 
					4,
					47, 
					slotx,
					4, 
					canvasLength, 
					47);
				
				
				/* row rendering */
				sloty += 12;
				
				// horizontal spacing
				final int spacing = columnSpacing - 24;
				
				// slot top
				for (int slot = 0; slot < 4 + 1; ++slot) {
					
					// dish
					g.drawRegion( spriteSheet, 
						28,
						27, 
						24, 
						22,
						slotx, 
						sloty);
					
					// slot top number
					text.setLength(0);
					
					// Slots 0..3 show the locked digits and stay blank while a slot holds -1; slot
					// 4 shows answerSum.
					if (slot < 4) {
						if (enteredDigits[slot] != -1) {
							text.appendNumber(enteredDigits[slot]);
						}
					} else {
						text.appendNumber(answerSum);
					}
					
					g.drawText( text, 
						slotx + 12 - 2, 
						sloty + 11, 
						3);
					
					// operator
					if (slot > 0) {
						text.setLength(0);
						
						// The operator is centred in the gap before this dish, and the sum is
						// preceded by "=".
						if (slot == 4) {
							text.appendString("=");
						}else {
							text.appendString("+");
						}
						
						g.drawText( text, 
							slotx - spacing / 2 - 1, 
							sloty + 11, 
							3);
					}
					// Moves by columnSpacing in total, the same step used for the graphs below.
					slotx += spacing + 24;
				}
				
				
				/* score area */
				final TextBuilder text1 = text;
				final DrawContext canvas = g;
				
				// pulsing cursor color
				final int shade = 187 + Math.abs(1000 - App.tickTime % 2000) * 68 / 1000;
				// shade runs from 255 at a tick count of 0 mod 2000 down to 187 at 1000, so red
				// and green pulse together every 2000 ticks.
				final int color = 0xff000000 + (shade << 16) + (shade << 8);
				
				int ty = GameScreen.screenRect[1] + 61;
				int x = GameScreen.screenRect[0];
				
				// frame
				canvas.fillRect(x, ty, GameScreen.screenRect[2] - GameScreen.screenRect[0], 103, -3741972);
				
				ty += 12;
				x += 10;
				
				for (int count = 0; count < 4; ++count) {
					final int posX = x + 12;
					
					// graph area
					canvas.drawRegion(spriteSheet, 
						0, 
						0, 
						16, 
						80, 
						posX - 8, 
						ty);
						
					text1.setLength(0);
					text1.appendNumber(9);
					
					canvas.drawText(  text1, 
						posX - 1, 
						ty - 7, 
						3);
						
					text1.setLength(0);
					text1.appendNumber(0);
					
					canvas.drawText(  text1, 
						posX - 1, 
						ty + 80 + 8, 
						3);
					
					// begin displaying answers
					final int lowx = posX - 8;
					
					// hide impossible answers
					for (int index = 0; index < lowBounds[count]; ++index) {
						// Each digit has an 8 px row with 9 at the top; e.g. a low bound of 3
						// covers the rows for 0, 1 and 2 at ty+72, ty+64 and ty+56.
						canvas.drawRegion( spriteSheet, 
							16, 
							71 - animFrames[count], 
							16, 
							8,
							lowx, 
							ty + ((9 - index) << 3), 
							20, 
							1);
					}	
					
					// hide impossible answers
					for (int index = 9; index > highBounds[count]; --index) {
						// Covers the rows above the high bound, from 9 downward.
						canvas.drawRegion( spriteSheet, 
							16, 
							71 - animFrames[count], 
							16, 
							8,
							lowx, 
							ty + ((9 - index) << 3), 
							20, 
							0);
					}
					
					// player mark
					final int markY = ty + 4 + (9 - currentDigits[count]) * 72 / 9;
					
					// markY is ty + 4 + (9 - digit) * 8; e.g. digit 5 gives ty+36, the middle of
					// its row at ty+32..ty+40.
					if (cursorColumn == count) {
						canvas.drawRect(posX - 8, markY - 4, 15, 7, color);
						canvas.drawRect(posX - 8 + 1, markY - 4 + 1, 13, 5, color);
					}else {
						canvas.drawRect(posX - 8, markY - 4, 15, 7, 0xffffffff);
					}
					
					// mark number
					text1.setLength(0);
					text1.appendNumber(currentDigits[count]);
					
					canvas.drawText(  text1, 
						posX - 1, 
						markY + 1, 
						3);
					
					// skip
					x += columnSpacing;
				}
				
				// presentation
				text.setLength(0);
				
				// A result popup is drawn while the round is won or lost.
				if (GameScreen.states[2] != 0) {
					TextBuilder pop = TextBuilder.obtain();
					
					pop.setLength(0);
					// Won: the tutorial message, or the bonus message with bonusScore as an
					// argument when a bonus was given.
					if (isRevealed) {
						
						// win screen
						if (isTutorial) {
							TextBuilder.load( (short)0, (short)237, pop);
						}else {
							TextBuilder.clearArgs();
							
							if (bonusScore > 0) {
								TextBuilder.pushNumber(bonusScore);
								TextBuilder.load( (short)0, (short)234, pop);
							} else {
								TextBuilder.load( (short)0, (short)235, pop);
							}
						}
					} else {
						// Lost: show the tries left, or the final message when none remain.
						if (remainingTries > 0) {
							TextBuilder.load( (short)0, (short)206, pop);
							pop.appendNumber(remainingTries);
						} else {
							if (isTutorial) {
								TextBuilder.load( (short)0, (short)238, pop);
							}else {
								TextBuilder.load( (short)0, (short)198, pop);
							}
						}
					}
					
					// Wrapped at 20, and the box is sized from the result: 12 px per line plus 6
					// px side and 4 px top and bottom padding.
					pop.wrap(20);
					
					final int pwid = pop.width();
					final int phei = pop.lineCount() * 12;
					
					canvas.fillRect(  GameScreen.centerX - pwid / 2 - 6,  
						GameScreen.centerY - phei / 2 - 4, 
						pwid + 12, 
						phei + 8,
						0xff000000);
					
					canvas.drawRect(  GameScreen.centerX - pwid / 2 - 6, 
						GameScreen.centerY - phei / 2 - 4, 
						pwid + 12, 
						phei + 8,
						0xffffffff);
					
					canvas.drawText(  pop, 
						GameScreen.centerX, 
						GameScreen.centerY, 
						3);
					pop.release();
						
					TextBuilder.load(  (short)0, (short)205, text);
					
					// With no tries left the action button is not set; the back button is set only
					// while tries remain or in tutorial mode.
					if (remainingTries > 0) {
						GameScreen.setActionButton((short)3, (short)78);
					}
					
					if (remainingTries > 0 || isTutorial) {
						GameScreen.setBackButton((short)51);
					}
					
				} else {
					TextBuilder.load( (short)0, (short)204, text);
					
					GameScreen.setActionButton((short)3, (short)78);
					GameScreen.setBackButton((short)51);
				}
				
				text.trim();
				
				canvas.drawText(  text, 
					(GameScreen.screenRect[2] - GameScreen.screenRect[0]) / 2, 
					GameScreen.screenRect[3] - 12,
					3);
				text.release();
				
			} break;
			
			// result page
			case 2: {
				TextBuilder text;
				final DrawContext canvas = g;
				
				// Result page: header art, title, coin count and message, then two selectable
				// labels.
				GameScreen.setBackButton((short)51);								// back-menu
				
				// background
				paintHeader(canvas, true);
				
				// title
				(text = TextBuilder.obtain()).setLength(0);
				TextBuilder.load((short)3, (short)326, text);
				text.trim();
				MenuScreen.drawCenteredText(text, (GameScreen.screenRect[2] / 7) - 4);			// framed text
				
				canvas.drawText( text, 
					15, 
					14, 
					0);
				
				// coins
				TextBuilder.clearArgs();
				text.setLength(0);
				// The coin count is pushed as an argument for string 194, then text is cleared and
				// reused.
				text.appendNumber(Player.inventory[24]);
				TextBuilder.pushArg(text);
				text.setLength(0);
				
				// response
				TextBuilder.load((short)0, (short)194, text);
				text.trim();
				canvas.drawText( text, 
					GameScreen.centerX, 
					27, 
					17);
				
				// upgrade values
				text.setLength(0);
				
				// Message 195 while guessing is possible; otherwise 196, preceded by 197 when
				// showHint is set.
				if (canGuess()) {
					TextBuilder.load((short)0, (short)195, text);
					
				} else {
					if (Upgrades.showHint) {
						TextBuilder.load((short)0, (short)197, text);
					}
					
					TextBuilder.load((short)0, (short)196, text);
				}

				text.wrap(15);
				canvas.drawText( text, 
					25, 
					53, 
					20);
				
				// Buttons sit below the wrapped text: 12 px per line plus a 10 px gap.
				int y = 53 + (12 * text.lineCount() + 10);
				int cursorX = 40;
				
				// back or menu selection
				{
					int firstLabelId, secondLabelId;
					
					if (canGuess()) {
						firstLabelId = 199;
						secondLabelId = 200;
						
					} else {
						firstLabelId = 139;
						secondLabelId = 138;
					}
					
					text.setLength(0);
					TextBuilder.load((short)0, (short)firstLabelId, text);
					text.trim();
					canvas.drawText(  text, 
					40, 
					y, 
					20);
					
					// The second label starts 23 px after the first one, and the pointer moves to
					// it when buttonIndex is 1.
					int x = 40 + (text.width() + 23);
					if (buttonIndex == 1) {
						cursorX = x;
					}
					
					text.setLength(0);
					TextBuilder.load((short)0, (short)secondLabelId, text);
					text.trim();
					canvas.drawText(  text, 
					x, 
					y, 
					20);
					
					// draw cursor
					canvas.drawPointer(  cursorX - 5 + GameScreen.cursorOffsets[App.tickTime / 100 % 4], 
					y, 
					24);
				}
				
				// clean up
				text.release();
				
			} break;
			
			default: {
			} break;
		}
		
		GameScreen.needsRepaint = true;
		
		g.flush();
	}
	
	// draw header
	public static final void paintHeader(DrawContext g, boolean buttons) {
		// Fills the background, draws the 66 px edge art at both sides with 12 px strips tiled
		// between them, and adds an optional button panel.
		g.fillRect(  GameScreen.screenRect[0], 
			GameScreen.screenRect[1], 
			GameScreen.screenRect[2], 
			GameScreen.screenRect[3], 
			-1640710);
		
		// edges
		int x = GameScreen.screenRect[0];
		int y = GameScreen.screenRect[1];
		
		g.drawRegion( backgroundImage, 
			39, 
			0, 
			66, 
			152,
			x, 
			y);
		
		x += 66;
		// Tiles only while a strip would end before the right edge art begins.
		while (x + 66 < GameScreen.screenRect[2]) {
			g.drawRegion( backgroundImage, 
				93, 
				0, 
				12, 
				152,
				x, 
				y);
			
			x += 12;
		}
		
		x = GameScreen.screenRect[2] - 66;
		g.drawRegion( backgroundImage, 
			39, 
			0, 
			66, 
			152,
			x, 
			y,
			0,
			2);
		
		//top level
		if (buttons) {
			
			// button background
			y = 155;
			x = 13;
			
			g.fillRect(x, y, 53, 38, -3741972);
			
			// draw the buttons
			x += 2;
			y += 4;
			
			// Two rows of three 15x16 icons spaced 17 px apart; each row rewinds x by 51 to its
			// start.
			for (int row = 0; row < 2; ++row) {
				for (int column = 0; column < 3; ++column) {
					g.drawRegion( backgroundImage, 
						0, 
						0, 
						15, 
						16,
						x, 
						y);
					
					x += 17;
				}
				
				x -= 17 * 3;
				y += 16;
			}
			
			// bookmark left
			g.drawRegion( backgroundImage, 
				0, 
				17, 
				17, 
				38,
				69, 
				155);
			
			// bookmark right
			g.drawRegion( backgroundImage, 
				18, 
				1, 
				20, 
				20,
				90, 
				155);
		}
	}
	
	public static final boolean isUnlocked(int selection) {
		// Tests the difficulty's bit in the third value of the triple; e.g. difficulty 3 checks
		// mask 8.
		return (levelData[3*selection + 2] & 0x1 << difficulty) == (0x1 << difficulty);
	}
	
	public static final short getLevelValue(int selection) {
		// Picks the first or the second value of the triple, depending on whether the puzzle is
		// solved.
		return levelData[3*selection + (isRevealed ? 1 : 0) ];
	}
	
	public static final boolean spendCoins(int itemId) {
		// The full cost is checked first, so coins are never taken in part; e.g. 3 units at 10
		// need at least 30.
		if (Player.inventory[24] < unitPrice * unitCount) {
			return false;
		}
		
		for (int count = 0; count < unitCount; ++count) {
			Player.inventory[24] -= unitPrice;
			
			Player.giveItem(0, itemId, 1, false);
		}
		
		return true;
	}
	
	/**
	 * Returns 8 once the puzzle is solved and 10 before that.
	 */
	public static final int getMaxValue() {
		return isRevealed ? 8 : 10;
	}
	
	/**
	 * Counts the columns whose dial equals the hidden digit, 0..4.
	 */
	private static final int countMatches() {
		int matches = 0;
		for (int slot = 0; slot < 4; ++slot) {
			if (currentDigits[slot] == answerDigits[slot]) {
				++matches;
			}
		}
		
		return matches;
	}
	
	/**
	 * Sets every dial to the answer and pins all bounds to it.
	 */
	public static final void syncToTarget() {
		
		for (int slot = 0; slot < 4; ++slot) {
			currentDigits[slot] = answerDigits[slot];
		}

		updateBounds();
	}
	
	/**
	 * Outside tutorial mode it records result 2 in slot 7, goes to state 3 and resumes the parent;
	 * in tutorial mode it sets setting 10 and opens menu 18.
	 */
	private static final void exitScreen() {
		if (!isTutorial) {
			GameData.results[7] = 2;
		}
		
		if (!isTutorial) {
			GameScreen.setState(3);
			parentScreen.resume();
			parentScreen = null;
		} else {
			Settings.set(10, 1);
			MenuScreen.switchMenu(18);
		}
	}
}
