/*
 * Runs a code-guessing minigame. startGame picks a secret number and a 4x4 keypad of digits 1 to
 * 6, derives a four-digit answer from the keypad, and resets the shared static state. handleKey
 * steps through an info page, a keypad view where digits go into four slots, and result views, all
 * keyed by GameScreen.states[1] (page) and GameScreen.states[2] (0 playing, 1 solved, 2 failed).
 * render reads the same fields and states to draw the active view, and drawSlots and drawCursor
 * are shared by several views. With an owning canvas the round ends through endRound and finish,
 * which hand a result back and resume the owner; without one, finish opens a menu, and startGame
 * must run before handleKey or render.
 */
import javax.microedition.lcdui.Image;

public final class MastermindGame {
    
    public static int gameMode = 1;
    
    /**
     * Canvas that started the round; null marks single play, and finish clears it after resuming
     * it.
     */
    private static GameCanvas owner = null;
    
    /**
     * Drawn behind the info page shown while GameScreen.states[1] is 0.
     */
    public static Image backgroundImage = null;
    /**
     * Source of every sprite drawn here: arrow halves at sheet x 0, the keypad frame quarter at x
     * 39, the marker left of the keypad at x 106, and the slot bar and cursor in the row at y 67.
     */
    public static Image spriteSheet = null;
    
    // game state
    private static int secretColor = 0;
    /**
     * The 16 keypad cells, each 1 to 6, laid out left to right and top to bottom as a 4x4 grid.
     */
    private static int[] choices = new int[16];
    /**
     * Target code of four keypad values, none equal to secretColor.
     */
    private static int[] answer = new int[4];
    /**
     * Entered digits; 0 marks an empty slot, which drawSlots leaves blank and the partial check
     * skips.
     */
    private static int[] guess = new int[4];
    
    /**
     * Keypad cell under the cursor, or -1 before any cell is chosen, in which case key 6 enters
     * nothing.
     */
    private static int cursor;
    /**
     * Index of the slot the next digit goes into; it stops at 3, so the fourth digit is written to
     * slot 3 and triggers the full check.
     */
    private static int guessCount = 0;
    /**
     * Choice in the solved view of a shared round: 0 for the left option (text 178), 1 for the
     * right (text 179); it picks the state endRound records.
     */
    private static int selectedSide = 0; 
    /**
     * First visible line of the long description; handleKey changes it without bounds and render
     * clamps it.
     */
    private static int scrollOffset = 0;
    
    /**
     * Only 0 or 1 after startGame; it selects the endRound state and the framed label on the
     * failure view.
     */
    private static short level = 0;
    /**
     * Tick from which the cursor blink is timed; reset on each cursor move so the cursor shows at
     * once.
     */
    private static int startTick = 0;
    
    /**
     * Set when a partial guess mismatches; the failure view then shows text 176 instead of 175.
     */
    private static boolean lastGuessWrong = false;
    /**
     * Decides between the menu exit and the owner hand-back in finish, and limits the keys taken
     * in result views.
     */
    private static boolean singlePlayer;
    
    // start a game without owner at level 0
    public static final void startNewGame() {
        // Single play: no owner, so skill counts as 0 and level is 0.
        startGame(null, (short)0);
    }
    
    // start game with given gameCanvas and level
    public static final void startGame(GameCanvas gameCanvas, short level) {
        owner = gameCanvas;
        singlePlayer = (gameCanvas == null);
        
        // Clears the first three state slots, so the round opens on the info page with no result.
        GameScreen.setState(12);
        GameScreen.states[0] = 0;
        GameScreen.states[1] = 0;
        GameScreen.states[2] = 0;
        
        GameScreen.resetScroll();
        GameScreen.refresh();
        
        MastermindGame.level = level;
        // Any level other than 0 or 1 falls back to 0, so later code only sees those two.
        if (level != 0 && MastermindGame.level != 1) {
            MastermindGame.level = 0;
        }
        
        // calculate possible colours
        int maxColors = 20000;
        // Single player counts as skill 0, which gives the widest colour range.
        int skill = (singlePlayer ? 0 : Player.current.getSkill());
        // The skill s shrinks the range: maxColors = (20000 + 4*(100-s)^2) / 10000. For s=0
        // this is 6, for s=50 it is 3, for s=100 it is 2. Integer division rounds down.
        maxColors += 4 * (100 - skill) * (100 - skill);
        maxColors /= 10000;
        
        // determine secret colour
        do {
            // Draws 1 to maxColors and retries until it differs from Player.secret, so consecutive
            // rounds never share a secret; with maxColors 2 and a previous secret of 1, the only
            // result is 2.
            secretColor = 1 + App.nextRandom() % maxColors;
        }
        while (secretColor == Player.secret);
        // Kept for the next round's comparison above.
        Player.secret = (byte)secretColor;
        
        // determine choices
        boolean guaranteeSpecial = (singlePlayer ? true : Player.current.getSkill() < 50);
        // Fills all 16 cells with 1 to 6. When guaranteeSpecial is false (a shared round with
        // skill 50 or more), a cell that drew secretColor is drawn again, so the secret value
        // never shows on the keypad; otherwise any cell may hold it.
        for (int i = 0; i < 16; i++) {
            choices[i] = 1 + App.nextRandom() % 6;
            if (choices[i] == secretColor && !guaranteeSpecial) {
                i--;
                continue;
            }
        }
        // Cell 0 gets the value after secretColor, wrapping 6 to 1 (secret 3 gives 4, secret 6
        // gives 1), so it never equals the secret; the answer search below relies on this to stop.
        choices[0] = 1 + (secretColor % 6);
        
        // No cell selected; render draws the marker to the left of the keypad instead.
        cursor = -1;
        int seed = -1;
        
        // determine answer
        for (int i = 0; i < 4; i++) {
            // The answer is picked by stepping through the cells in strides of secretColor,
            // starting one before it. For secret 3 the seeds run 2, 5, 8, 11 unless a skip occurs.
            // A cell holding the secret value is skipped for the next cell, so the search ends at
            // cell 0 at the latest.
            seed = (seed + secretColor) % 16;
            while (choices[seed] == secretColor) {
                seed = (seed + 1) % 16;
            }
            answer[i] = choices[seed];
        }
        
        // clear guess
        for (int i = 0; i < 4; i++) {
            guess[i] = 0;
        }
        
        // Per-round progress restarts: first slot, left option, blink timer, and the
        // early-mismatch flag.
        guessCount = 0;
        selectedSide = 0;
        startTick = App.tickTime;
        lastGuessWrong = false;
    }
    
    // process key presses
    public static final void handleKey(int keyCode) {
        // confirm or back keys leave a finished round
        if ((GameScreen.states[2] == 2 || 
            (GameScreen.states[2] == 1 && singlePlayer)) && (keyCode == 7 ||
            keyCode == 15 || keyCode == 6)) {
            // Result 0 leaves a failed round, or a solved single round, where there is no choice
            // left to make.
            finish(0);
            return;
        }
        
        // Info page: confirm keys end or settle the round from here, arrows scroll the page text,
        // and key 6 opens the keypad view.
        if (GameScreen.states[1] == 0) {
            if (keyCode == 7 || keyCode == 15) {
                switch (GameScreen.states[2]) {
                    case 0:
                        // Leaving from the info page mid-round gives up with result 2, the same as
                        // key 7 in the keypad view.
                        finish(2);
                        return;
                    case 1:
                        // A solved shared round can also be confirmed from the info page, using
                        // whichever side was last selected.
                        if (selectedSide == 0) {
                            endRound((level == 0 ? 3 : 5));
                            finish(1);
                            return;
                        }
                        endRound((level == 0 ? 4 : 6));
                        finish(1);
                        return;
                    case 2:
                        finish(0);
                        return;
                }
                
                return;
            }
            
            if (keyCode == 1) {
                GameScreen.scroll(-1);
                return;
            }
            if (keyCode == 2) {
                GameScreen.scroll(1);
                return;
            }
            // Keys 4 and 3 scroll by 11, a larger step than the single steps of keys 1 and 2.
            if (keyCode == 4) {
                GameScreen.scroll(11);
                return;
            }
            if (keyCode == 3) {
                GameScreen.scroll(-11);
                return;
            }

            if (keyCode == 6) {
                // states[2] is kept, so a solved or failed round reopens on its result view.
                GameScreen.states[1] = 1;
                GameScreen.refresh();
                return;
            }
            
            return;
        }
        
        if (GameScreen.states[1] == 1) {
            // Playing: keys 3 and 4 move the cursor, 5 and 15 return to the info page, 6 enters a
            // digit and 7 gives up.
            if (GameScreen.states[2] == 0) {
                if (keyCode == 3) {
                    // Adding 15 mod 16 steps back one cell and wraps 0 to 15; from -1 nothing
                    // moves, so the first move must be key 4, which takes -1 to 0.
                    if (cursor > -1) {
                        cursor = (cursor + 15) % 16;
                        startTick = App.tickTime;
                    }
                    return;
                }
                if (keyCode == 4) {
                    // Wraps 15 to 0.
                    cursor = (cursor + 1) % 16;
                    startTick = App.tickTime;
                    return;
                }
                
                if (keyCode == 5 || keyCode == 15) {
                    GameScreen.states[1] = 0;
                    GameScreen.resetScroll();
                    GameScreen.refresh();
                    return;
                }

                if (keyCode == 6) {
                    if (cursor > -1) {
                        // Writes the chosen cell's value into the current slot; guessCount only
                        // advances while below 3.
                        guess[guessCount] = choices[cursor];
                        if (guessCount < 3) {
                            guessCount++;
                            
                            // Checks only filled slots, so each digit is judged as soon as it is
                            // entered and the first mismatch fails the round at once. Example:
                            // with answer 4 2 5 1, entering 4 then 3 fails on the second digit.
                            boolean correct = true;
                            for (int i = 0; i < 4; i++) {
                                if (guess[i] != 0 && guess[i] != answer[i]) {
                                    correct = false;
                                    break;
                                }
                            }
                            if (!correct) {
                                // wrong answer, stop game
                                GameScreen.refresh();
                                // Failure view; states[3] gets the current time from App.now().
                                GameScreen.states[2] = 2;
                                GameScreen.states[3] = App.now();
                                
                                lastGuessWrong = true;
                            }
                            return;
                        }
                        
                        // Fourth digit: the whole guess must match. Earlier digits already passed
                        // the partial check, so in effect this tests slot 3.
                        boolean correct = true;
                        for (int i = 0; i < 4; i++) {
                            if (guess[i] != answer[i]) {
                                correct = false;
                                break;
                            }
                        }
                        if (correct) {
                            // correct answer, show result
                            GameScreen.refresh();
                            GameScreen.states[2] = 1;
                            GameScreen.states[3] = App.now();
                            return;
                        }

                        // wrong answer on fourth guess
                        GameScreen.refresh();
                        GameScreen.states[2] = 2;
                        GameScreen.states[3] = App.now();
                    }
                    
                    return;
                }
                
                if (keyCode == 7) {
                    // Gives up with result 2.
                    finish(2);
                    return;
                }
                
                return;
            }
            // In result views only a solved shared round takes the keys below; other keys in
            // failed or single rounds do nothing.
            if (GameScreen.states[2] != 1 || singlePlayer) {
                return;
            }
            
            if (keyCode == 1) {
                // Unbounded here; render clamps it to the description's line range.
                scrollOffset--;
                return;
            }
            if (keyCode == 2) {
                scrollOffset++;
                return;
            }
            if (keyCode == 3 || keyCode == 4) {
                // With two options, left and right both toggle; the description restarts at its
                // top.
                selectedSide = (selectedSide + 1) % 2;
                scrollOffset = 0;
                return;
            }
            
            if (keyCode == 6 || keyCode == 7) {
                // States 3 and 4 on level 0, or 5 and 6 on level 1, record the left or right
                // choice.
                if (selectedSide == 0) {
                    endRound((level == 0 ? 3 : 5));
                    finish(1);
                    return;
                }
                endRound((level == 0 ? 4 : 6));
                finish(1);
            }
        }
    }
    
    // render active scene
    public static final void render(DrawContext graphics) {
        // Clips to the full screen size before drawing any view.
        graphics.setClip(0, 0, GameScreen.screenRect[2], GameScreen.screenRect[3]);
        
        // Info page uses texts 168 and 169 over backgroundImage.
        if (GameScreen.states[1] == 0) {
            // draw input area
            final String title = TextBuilder.getString((short) 0, (short) 168);
            final String body = TextBuilder.getString((short) 0, (short) 169);
            GameScreen.drawInfoPage(graphics, title, body, backgroundImage);

            GameScreen.setBackButton((short) 51);
        }
        else {
            switch (GameScreen.states[2]) {
                case 0:
                    // Half of screenRect[2] minus screenRect[0], used as the horizontal centre for
                    // every part of this view.
                    int centerH = (GameScreen.screenRect[2] - GameScreen.screenRect[0]) / 2;
                    int centerY = GameScreen.screenRect[1];
                    
                    GameScreen.setActionButton((short) 3, (short) 78);
                    GameScreen.setBackButton((short) 51);
                    
                    TextBuilder textBuilder = TextBuilder.obtain();
                    
                    // draw background
                    graphics.fillRect(GameScreen.screenRect[0], GameScreen.screenRect[1], GameScreen.screenRect[2],
                            GameScreen.screenRect[3], -13354445);
                    
                    // draw arrow buttons
                    centerY += 13;
                    // One arrow pair sits on either side of the keypad, 5 below its top.
                    drawArrowButtons(centerY + 5, graphics);
                    
                    // draw keypad frame
                    graphics.drawRegion(spriteSheet, 39, 0, 67, 67, centerH - 67, centerY, 20, 0);
                    // The same 67x67 quarter is reused for all four corners of the 134x134 frame,
                    // told apart only by the transform argument.
                    graphics.drawRegion(spriteSheet, 39, 0, 67, 67, centerH, centerY, 20, 2);
                    graphics.drawRegion(spriteSheet, 39, 0, 67, 67, centerH - 67, centerY + 67, 20, 1);
                    graphics.drawRegion(spriteSheet, 39, 0, 67, 67, centerH, centerY + 67, 20, 3);
                    
                    // draw cursor
                    if (cursor == -1) {
                        // The marker sits at the frame's left edge, with the cursor centred 12 px
                        // into it and blinking like the keypad cursor.
                        int cursorX = centerH - 67 - 21 + 12;
                        int cursorY = centerY + 6 + 12 + 1;
                        graphics.drawRegion(spriteSheet, 106, 0, 30, 27, centerH - 67 - 21,
                                centerY + 6, 20, 0);
                        drawCursor(cursorX, cursorY, true, graphics);
                    }
                    
                    // draw keypad
                    for (int i = 0; i < 16; i++) {
                        // Grid of 32 px columns and 31 px rows with centred values: cell 5 (column
                        // 1, row 1) lands at centerH - 16, centerY + 52.
                        int x = centerH - 48 + (i % 4) * 32;
                        int y = centerY + 6 + (i / 4) * 31 + 15;
                        
                        textBuilder.setLength(0);
                        textBuilder.appendNumber(choices[i]);
                        graphics.drawText(textBuilder, x, y, 3);
                        
                        if (cursor == i) {
                            drawCursor(x, y, true, graphics);
                        }
                    }
                    
                    // draw slot
                    centerY += 145;
                    // Slots with the cursor go 145 below the arrow row.
                    drawSlots(centerH, centerY, true, textBuilder, graphics);
                    
                    // draw info text
                    int textY = GameScreen.screenRect[1];
                    textBuilder.setLength(0);
                    // Texts 170 and 171 are followed by secretColor, so the secret value is shown
                    // to the player.
                    TextBuilder.load((short) 0, (short) 170, textBuilder);
                    TextBuilder.load((short) 0, (short) 171, textBuilder);
                    textBuilder.appendNumber(secretColor);
                    textBuilder.trim();
                    graphics.drawText(textBuilder, centerH, textY + 7, 3);

                    // Two more hint lines follow, at screen top + 152 and + 189.
                    textY += 147;
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (short) 172, textBuilder);
                    textBuilder.trim();
                    graphics.drawText(textBuilder, centerH, textY + 5, 3);

                    textY += 35;
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (short) 173, textBuilder);
                    textBuilder.trim();
                    graphics.drawText(textBuilder, centerH, textY + 7, 3);
                    
                    // Each obtain is paired with a release before its case ends.
                    textBuilder.release();
                        
                    break;
                case 2:
                    // Failure view: the entered guess without cursor, a message, arrows, and
                    // description 184 on level 1 or 185 otherwise.
                    centerH = (GameScreen.screenRect[2] - GameScreen.screenRect[0]) / 2;
                    centerY = GameScreen.screenRect[1];
                    
                    GameScreen.setBackButton((short) 51);
                    textBuilder = TextBuilder.obtain();
                    
                    // draw background
                    graphics.fillRect(GameScreen.screenRect[0], GameScreen.screenRect[1], GameScreen.screenRect[2],
                            GameScreen.screenRect[3], -13354445);
                    
                    // draw guess
                    drawSlots(centerH, centerY + 9 + 8, false, textBuilder, graphics);
                    
                    // draw info
                    textBuilder.setLength(0);
                    // 176 when a partial guess failed, 175 when the full four-digit check failed.
                    TextBuilder.load((short) 0,
                            (lastGuessWrong ? (short) 176 : (short) 175), textBuilder);
                    textBuilder.trim();
                    graphics.drawText(textBuilder, centerH, centerY + 9, 3);

                    // draw arrow buttons
                    centerY += 41;
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (short) 238, textBuilder);
                    textBuilder.trim();
                    graphics.drawText(textBuilder, centerH, centerY + 9, 3);
                    // Arrows sit at screen top + 57, not at the shifted centerY.
                    drawArrowButtons(GameScreen.screenRect[1] + 57, graphics);
                    
                    // draw framed label on level 1
                    if (level == 1) {
                        // Nested rectangles in two alternating colours, inset 3, 10 and 7 px in
                        // turn, draw a double border around text 183 centred on centerY + 50.
                        graphics.fillRect(centerH - 53, centerY + 50 - 26, 107, 52, -10747893);
                        graphics.fillRect(centerH - 50, centerY + 50 - 23, 101, 46, -13354445);
                        graphics.fillRect(centerH - 40, centerY + 50 - 13, 80, 26, -10747893);
                        graphics.fillRect(centerH - 33, centerY + 50 - 6, 66, 12, -13354445);
                        
                        textBuilder.setLength(0);
                        TextBuilder.load((short) 0, (short) 183, textBuilder);
                        textBuilder.trim();
                        graphics.drawText(textBuilder, centerH, centerY + 50 + 2, 3);
                    }
                    
                    // draw text
                    int descriptionId = (level == 1 ? 184 : 185);
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (short) descriptionId, textBuilder);
                    textBuilder.wrap(22);
                    graphics.drawText(textBuilder, centerH, centerY + 50 + 30, 3);
                    
                    textBuilder.release();

                    break;
                case 1:
                    // Solved view: the guess (now equal to the answer) and text 174, then either
                    // single-play hints or the two-option choice.
                    centerH = (GameScreen.screenRect[2] - GameScreen.screenRect[0]) / 2;
                    centerY = GameScreen.screenRect[1];
                    
                    GameScreen.setBackButton((short) 51);
                    textBuilder = TextBuilder.obtain();
                    
                    // draw background
                    graphics.fillRect(GameScreen.screenRect[0], GameScreen.screenRect[1], GameScreen.screenRect[2],
                            GameScreen.screenRect[3], -13354445);
                    
                    // draw secret code
                    drawSlots(centerH, centerY + 17, false, textBuilder, graphics);
                    
                    // draw text
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (short) 174, textBuilder);
                    textBuilder.trim();
                    graphics.drawText(textBuilder, centerH, centerY + 9, 3);

                    // Single play has no choice: only hint 237, arrows and description 185.
                    if (singlePlayer) {
                        // draw arrow buttons
                        centerY += 41;
                        textBuilder.setLength(0);
                        TextBuilder.load((short) 0, (short) 237, textBuilder);
                        textBuilder.trim();
                        graphics.drawText(textBuilder, centerH, centerY + 9, 3);
                        drawArrowButtons(GameScreen.screenRect[1] + 57, graphics);

                        // draw second description
                        textBuilder.setLength(0);
                        TextBuilder.load((short) 0, (short) 185, textBuilder);
                        textBuilder.wrap(22);
                        graphics.drawText(textBuilder, centerH, centerY + 80, 3);
                        
                        textBuilder.release();
                        break;
                    }
                    
                    // player choice
                    centerY += 65;
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (short) 177, textBuilder);
                    textBuilder.trim();
                    graphics.drawText(textBuilder, centerH, centerY, 3);
                    
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (short) 178, textBuilder);
                    textBuilder.trim();
                    
                    // The pointer goes left of the selected option's text, by half its measured
                    // width plus 5. Example: a 60 px text on the left gives centerH - 45 - 30 - 5
                    // = centerH - 80.
                    int cursorOffset = 0;
                    if (selectedSide == 0) {
                        cursorOffset = textBuilder.width();
                        cursorOffset = centerH - 45 - cursorOffset / 2 - 5;
                    }
                    graphics.drawText(textBuilder, centerH - 45, centerY + 20, 3);
                    
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (short) 179, textBuilder);
                    textBuilder.trim();
                    if (selectedSide == 1) {
                        cursorOffset = textBuilder.width();
                        cursorOffset = centerH + 45 - cursorOffset / 2 - 5;
                    }
                    graphics.drawText(textBuilder, centerH + 45, centerY + 20, 3);
                    
                    // Cycles through four entries of cursorOffsets, one step per 100 ticks, to
                    // animate the pointer.
                    graphics.drawPointer(cursorOffset + GameScreen.cursorOffsets[(App.tickTime / 100) % 4],
                            centerY + 20, 10);
                    
                    // draw description
                    int descriptionWidth = GameScreen.screenRect[2] - GameScreen.screenRect[0] - 10;
                    int descriptionY = GameScreen.screenRect[3] - 4 - 82;
                    int descriptionX = GameScreen.screenRect[0] + 5;
                    
                    graphics.fillRect(descriptionX, descriptionY, descriptionWidth, 82, -12170173);
                    
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (short) 182, textBuilder);
                    textBuilder.trim();
                    graphics.drawText(textBuilder, descriptionX + 7, descriptionY + 5, 20);
                    
                    textBuilder.setLength(0);
                    TextBuilder.load((short) 0, (selectedSide == 0 ? (short) 180 :
                        (short) 181), textBuilder);
                    textBuilder.wrap(22);
                    
                    // More than five lines needs scrolling: the text is rewrapped one narrower to
                    // leave room for the scrollbar, then cut to a five-line window.
                    if (textBuilder.lineCount() > 5) {
                        // display scrollbar
                        textBuilder.setLength(0);
                        TextBuilder.load((short) 0, (selectedSide == 0 ?
                            (short) 180 : (short) 181), textBuilder);
                        textBuilder.wrap(21);

                        int lines = textBuilder.lineCount();
                        scrollOffset = Math.min(Math.max(scrollOffset, 0), lines - 5);
                        for (int i = 0; i < scrollOffset; i++) {
                            textBuilder.removeFirstLine();
                        }
                        for (int i = scrollOffset + 5; i < lines; i++) {
                            textBuilder.removeLastLine();
                        }
                       
                        // Scrollbar sits 154 + 3 px right of the text start and is 60 high,
                        // showing lines scrollOffset to scrollOffset + 5 of the total.
                        cursorOffset = descriptionX + 7 + 154 + 3;
                        GameScreen.drawScrollBar(graphics, cursorOffset, descriptionY + 20, 60,
                            scrollOffset, Math.min(scrollOffset + 5, lines), lines, 5);
                    }

                    graphics.drawText(textBuilder, descriptionX + 7, descriptionY + 20, 20);
                    
                    textBuilder.release();

                    break;
            }
        }
        
        // Every view ends by marking a repaint and flushing.
        GameScreen.needsRepaint = true;
        graphics.flush();
    }
    
    // draw arrow buttons
    private static final void drawArrowButtons(int y, DrawContext graphics) {
        // Each button is a 39x62 half drawn twice, the second 62 lower with another transform; the
        // left pair uses transforms 2 and 3 at centerH - 88, the right pair 0 and 1 at centerH +
        // 49.
        int centerH = (GameScreen.screenRect[2] - GameScreen.screenRect[0]) / 2;
        graphics.drawRegion(spriteSheet, 0, 0, 39, 62, centerH - 67 - 39 + 18, y,
                20, 2);
        graphics.drawRegion(spriteSheet, 0, 0, 39, 62, centerH - 67 - 39 + 18, y + 62,
                20, 3);
        
        graphics.drawRegion(spriteSheet, 0, 0, 39, 62, centerH + 67 - 18, y, 20, 0);
        graphics.drawRegion(spriteSheet, 0, 0, 39, 62, centerH + 67 - 18, y + 62, 20, 1);
    }
    
    // draw the four guess slots
    private static final void drawSlots(int x, int y, boolean showCursor, TextBuilder sb, DrawContext graphics) {
        // draw slot indicator
        graphics.drawRegion(spriteSheet, 0, 67, 70, 24, x - 70, y, 20, 0);
        // A 70x24 half drawn at x - 70 and again at x with transform 2 makes a 140 px bar centred
        // on x.
        graphics.drawRegion(spriteSheet, 0, 67, 70, 24, x, y, 20, 2);

        for (int i = 0, digitY = y + 9 + 3; i < 4; i++) {
            // The four slots sit at x - 49, x - 16, x + 17 and x + 50.
            int slotX = x - 49 + i * 33;
            int digit = guess[i];
            if (digit != 0) {
                sb.setLength(0);
                sb.appendNumber(digit);
                graphics.drawText(sb, slotX, digitY, 3);
            }

            // Each slot gets a 10 px underline, filled or not.
            graphics.drawLine(slotX - 5, digitY + 6, slotX + 5, digitY + 6, -9665718);
            
            // The cursor marks the next slot to fill and does not blink here.
            if (showCursor && guessCount == i) {
                drawCursor(slotX, digitY, false, graphics);
            }
        }
    }
    
    /**
     * Draws the 16x16 cursor centred near x + 1, y. With blink set it hides while bit 0x200 of the
     * ticks since startTick is set: shown for 512 ticks, hidden for 512, starting shown.
     */
    private static final void drawCursor(int x, int y, boolean blink, DrawContext graphics) {
        if (blink && ((App.tickTime - startTick) & 0x200) != 0) {
            return;
        }

        graphics.drawRegion(spriteSheet, 70, 67, 16, 16, x + 1, y, 3, 0);
    }
    
    // show correct answer
    public static final void revealAnswer() {
        // Fills the slots with the answer and jumps to the solved view from whatever page was
        // showing; guessCount is left as it was.
        for (int i = 0; i < 4; i++) {
            guess[i] = answer[i];
        }
        
        GameScreen.states[1] = 1;
        GameScreen.states[2] = 1;
        GameScreen.refresh();
    }
    
    private static final void endRound(int state) {
        // Only the first set flag among 0x8, 0x10, 0x20 and 0x40 counts: it uses item 3, 4, 5 or 6
        // and applies effect 15.
        if ((Player.flags & 0x8) != 0) {
            Player.useItem(3);
            Player.applyEffect((short) 15, true);
        }
        else if ((Player.flags & 0x10) != 0) {
            Player.useItem(4);
            Player.applyEffect((short) 15, true);
        }
        else if ((Player.flags & 0x20) != 0) {
            Player.useItem(5);
            Player.applyEffect((short) 15, true);
        }
        else if ((Player.flags & 0x40) != 0) {
            Player.useItem(6);
            Player.applyEffect((short) 15, true);
        }

        // The passed state (3 to 6) is recorded whether or not an item was used.
        Player.setState(1, state, 1);
    }

    // close game
    private static final void finish(int result) {
        // Shared round: the result goes to the screen and GameData.results[7], the screen moves to
        // state 3, and the owner resumes and is dropped.
        if (!singlePlayer) {
            GameScreen.setResult(result);
            GameData.results[7] = (short)result;
        }
        
        if (!singlePlayer) {
            GameScreen.setState(3);
            
            // owner is set here, since singlePlayer is false only when startGame received a
            // canvas.
            owner.resume();
            owner = null;
            return;
        }
        
        // Single play ignores the result: it sets setting 10 to 1 and switches to menu 18.
        Settings.set(10, 1);
        MenuScreen.switchMenu(18);
    }
    
}
