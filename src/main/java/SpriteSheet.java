/*
 * Keeps the HUD images and a five-slot queue of on-screen messages, and draws each HUD region
 * whose bit is set in dirtyFlags. Callers add messages through the show* methods or pushEntry,
 * which load or copy text into fixed buffers that initStack must allocate first. They can also
 * write a slot in place between beginEntry and finishEntry. Slot 0 is the message on show; it is
 * timed against App.tickTime and shifted out by removeOldest, and the next message then moves to
 * the front. draw handles bits 1, 2, 0x20, 4, 8 and 0x10 in that order and clears each one it
 * handles, except bit 8, which drawPopup clears when the popup set by showPopup expires.
 * frameTimeMs ends each frame holding the time that draw took.
 */
import javax.microedition.lcdui.Image;

final class SpriteSheet {

	public static int displayMode = 1;
	
    public static Image        cornerFrame;
    public static Image        iconSheet;
    public static Image        alertIcon;
    public static Image        altBarImage;
    public static Image        barImage;
    public static Image        statusIcons;
    public static Image        actionIcons;
    public static Image        hudImage;
    public static Image        popupImage;
    /**
     * drawMirroredImage writes popupImage's pixels here, so this must already hold at least width
     * × height ints of that image.
     */
    public static int[]					   pixelBuffer = null;
    public static Image        auxImage;
    public static Image        selectFrame;
    public static Image        headerImage;
    public static Image        gaugeImage;
    public static Image        panelBar;

    /**
     * Slot 0 is the message on show and higher slots wait their turn. The buffers stay in their
     * slots for good; removeOldest moves text between them rather than swapping references.
     */
    private static TextBuilder[] entryStack = new TextBuilder[5];
    /**
     * Runs parallel to entryStack. Bit 1 empties the queue before the push and doubles the first
     * timeout. Bit 2 wraps the text, caps the timeout at 1500 and draws it boxed. Bit 4 draws it
     * through drawEntryHighlight.
     */
    static int[]        entryFlags = new int[5];
    /**
     * Number of filled slots, from 0 to entryStack.length.
     */
    public static int            stackSize;

    /**
     * Tick at which slot 0 became the front entry. It is paired with displayTimeout, the number of
     * ticks that entry stays visible.
     */
    static int lastChangeTime;
    private static int     displayTimeout;

    public static int             focusItemId     = -1;
    public static int             focusTime       = 0;
    public static int             hoverItemId     = -1;
    public static int             hoverTime       = 0;
    private static TextBuilder   textPopup       = null;
    private static int             popupExpiry     = 0;
    private static int             popupColor      = 0;

    public static int             alertEndTime;
    public static int             alertLevel;
    public static int             alertKind;
    public static Combatant         lastSelected;
    private static int             displayedValue;
    private static int             previousValue;
    public static int             pendingCount;
    private static int             barChangeTime;

    /**
     * Reports true only for a boxed (flag 2) front entry whose time is up. An expired entry
     * without flag 2 still reports false.
     */
    public static boolean isTimedOut(){
    	if(stackSize > 0 &&
    			App.tickTime - lastChangeTime > displayTimeout &&
				(entryFlags[0] & 2) != 0)
    			return true;
    	return false;
    }
    /**
     * Gives each slot a builder of capacity 128. It must run before any push or beginEntry,
     * because those write straight into the slots. Running it again drops all queued text.
     */
    public static boolean initStack() {
        for (int i = 0; i < entryStack.length; i++) {
            entryStack[i] = new TextBuilder(128);
        }
        stackSize = 0;
        return true;
    }
    
    /**
     * Drops slot 0 by copying each later slot's text and flags down one place, then blanks the
     * freed last slot. The callers here only call it with at least one entry. When the dropped
     * entry was boxed, the screen is refreshed so the box is erased.
     */
    private static final void removeOldest() {
    	if((entryFlags[0] & 2) != 0)
    		GameScreen.refresh();
        for (int i = 0; i < stackSize - 1; i++) {
            entryStack[i].setLength(0);
            entryStack[i].appendText(entryStack[i + 1]);
            entryFlags[i] = entryFlags[i + 1];
        }
        stackSize--;
        entryStack[stackSize].setLength(0);
        entryFlags[stackSize] = 0;
        // The entry that has just moved to the front starts its own timer from now.
        if (stackSize > 0) {
            updateTimeout();
        }
    }

    /**
     * A front entry that fits in the header gets 700 ticks. A longer one gets 50 ticks per
     * character: a 40-character entry gets 2000, or 1500 if it is boxed.
     */
    private static final void updateTimeout() {
        lastChangeTime = App.tickTime;
        int len;
        if ((len = entryStack[0].length()) <= GameScreen.maxHeaderChars) {
            displayTimeout = 700;
        } else {
            displayTimeout = len * 50;
            if ((entryFlags[0] & 2) != 0 && displayTimeout > 1500) {
                displayTimeout = 1500;
            }
        }
    }

    public static final void showMessage(short msgId) {
        showTimedMessage((short)0, msgId, 0);
    }

    public static final void showMessageAt(short entityId, short msgId) {
        showTimedMessage(entityId, msgId, 0);
    }

    public static final void showMessageWithFlags(short msgId, int flags) {
        showTimedMessage((short)0, msgId, flags);
    }

    /**
     * Loads message msgId of group entityId into a pooled builder. pushEntry copies the text into
     * a slot, so the builder can be released at once.
     */
    public static final void showTimedMessage(short entityId, short msgId, int flags) {
        TextBuilder sb = TextBuilder.obtain();
        TextBuilder.load(entityId, msgId, sb);
        pushEntry(sb, flags);
        sb.release();
    }

    /**
     * Pushes a copy of entry. A null entry is ignored. With flag 1 the queue is emptied first, so
     * the new entry shows at once. An entry equal to the newest queued one is skipped. A full
     * queue loses its oldest entry. Only an entry that lands in slot 0 starts the timer; later
     * ones get theirs when removeOldest brings them to the front.
     */
    public static final void pushEntry(TextBuilder entry, int flags) {
        if (entry == null) {
            return;
        }
        if ((flags & 1) != 0) {
            stackSize = 0;
        }
        // Only the newest entry is compared, so a repeat of an older queued message is still
        // added.
        if (stackSize > 0 && entry.equals(entryStack[stackSize - 1])) {
            return;
        }
        if (stackSize == entryStack.length) {
            removeOldest();
        }
        entryStack[stackSize].setLength(0);
        entryStack[stackSize].appendText(entry);
        if ((flags & 2) != 0) {
            // Wraps at one character per 7 pixels of view width, less 7. A view 176 wide gives
            // (176 − 7) / 7 = 24 characters per line.
            entryStack[stackSize].wrap((GameScreen.viewRect[2] - 7) / 7);
        } else {
            entryStack[stackSize].trim();
        }
        entryFlags[stackSize] = flags;
        if (++stackSize == 1) {
            updateTimeout();
            if ((flags & 1) != 0) {
                // Doubles the time of an entry that clears the queue, for example 700 to 1400
                // ticks.
                displayTimeout <<= 1;
            }
        }
    }

    public static final TextBuilder beginEntry() {
        return beginEntryWithFlags(0);
    }

    /**
     * Returns the next free slot for the caller to write into. That slot is not counted until
     * finishEntry, so each call must be followed by exactly one finishEntry. There is no duplicate
     * check and no wrapping, unlike pushEntry.
     */
    public static final TextBuilder beginEntryWithFlags(int flags) {
        if ((flags & 1) != 0) {
            stackSize = 0;
        }
        if (stackSize == entryStack.length) {
            removeOldest();
        }
        entryStack[stackSize].setLength(0);
        entryFlags[stackSize] = flags;
        return entryStack[stackSize];
    }

    /**
     * Counts the slot that beginEntry handed out, after trimming it. If the count becomes 1, the
     * entry is the front one and starts its timer.
     */
    public static final void finishEntry() {
        entryStack[stackSize].trim();
        if (++stackSize == 1) {
            updateTimeout();
        }
    }

    /**
     * Fills a box across the top of the view and outlines it, then draws the entry inside. The box
     * is 14 pixels tall, or 26 when the entry has a line break. It uses the shared
     * GameScreen.tempRect, and it trims the entry in place.
     */
    public static final void drawEntryHighlight(DrawContext dc, TextBuilder entry, int color) {
        int[] bounds = GameScreen.tempRect;
        bounds[0] = GameScreen.viewRect[0];
        bounds[1] = GameScreen.viewRect[1];
        bounds[2] = GameScreen.viewRect[2] - bounds[0] - 1;
        bounds[3] = 14;
        if (entry.lineBreak() != -1) {
            bounds[3] += 12;
        }
        dc.setColor(color);
        dc.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        dc.setColor(0xFFFFFFFF);
        dc.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        entry.trim();
        dc.drawText(entry, bounds[0] + 2, bounds[1] + 2, 4);
    }

    /**
     * Redraw requests, one bit per HUD region: 1 view frame and alerts, 2 header, 4 bottom panel,
     * 8 popup, 0x10 hover and focus text, 0x20 panel top strip.
     */
    public static int             dirtyFlags   = 0;
    public static boolean         compactLayout = false;
    /**
     * repeatCounter is the first character drawn of header text that is too long to fit. It moves
     * by one each time the wall-clock interval repeatIntervalMs passes since holdStartMs.
     * lastTextLength is used to notice new text.
     */
    private static int repeatCounter = 0;
    public static int frameTimeMs;
    private static long holdStartMs = 0;
    private static long lastTextLength = 0;
    private static long repeatIntervalMs = 1000;

    /**
     * Sets slide state in Options. draw clears it through clearSlide when an alert runs out.
     */
    public static void startSlide() {
        Options.slideAngle = 90;
        Options.slideStart  = App.tickTime;
    }

    public static void clearSlide() {
    	Options.slideAngle = 0;
    	Options.slideOffset = 0;
    	Options.slideStart  = 0;
    }

    /**
     * Starts a fade at level 100 from the current tick. draw ends it through stopFade when an
     * alert runs out.
     */
    public static void startFade() {
    	Options.fadeLevel = 100;
    	Options.fadeStep = 0;
    	Options.fadeStart = App.tickTime;
    	Options.fading = true;
    }
    
    public static void stopFade(){
    	Options.fadeLevel = 0;
    	Options.fadeStep = 0;
    	Options.fadeStart = 0;
    	Options.fading = false;
    }

    // Copies the image centred into the screen buffer, once as is and once mirrored horizontally.
    public static final void drawMirroredImage(){
    	// Nothing is drawn unless two copies side by side fit across the screen and the image fits
    	// its height. The mirrored pixel lands at (row + 1) × width − (column + 1), which is the
    	// same distance from the right edge. With a screen 240 wide and an image 60 wide, displayX
    	// is 60, and source column 0 goes to columns 60 and 179.
    	Image img = popupImage;
        int w = img.getWidth();
        int h = img.getHeight();
        int[] buf = DisplayCanvas.pixels;
        img.getRGB(pixelBuffer, 0, w, 0, 0, w, h);
        int displayX = (DisplayCanvas.width - (w << 1)) / 2;
        int displayY = (DisplayCanvas.height - h) / 2;
        int rgb;
        if (displayX >= 0 && displayY >= 0) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The arithmetic shift keeps the sign, so any non-zero alpha counts. Such a
                    // pixel is then drawn fully opaque, and fully transparent pixels are skipped.
                    if (((rgb = pixelBuffer[(y * w) + x]) >> 24) != 0) {
                        rgb |= 0xFF000000;
                        buf[((y + displayY) * DisplayCanvas.width) + x + displayX] = rgb;
                        buf[(((y + displayY) + 1) * DisplayCanvas.width) - ((x + displayX) + 1)] = rgb;
                    }
                }
            }
        }
    }

    public static final void draw(DrawContext dc) {
    	// Holds the start time here; the last line turns it into the time this frame's drawing
    	// took.
    	frameTimeMs = App.now();
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= ~1;
            if (GameScreen.cornersVisible) {
            	final int[] rect = GameScreen.viewRect;
                final int fw = cornerFrame.getWidth();
                final int fh = cornerFrame.getHeight();
                // Centres a frame made of four copies of cornerFrame, which overlap by one pixel,
                // inside viewRect, then paints the margins black. For a view 176 wide and fw 60:
                // x0 is rect[0] + 28, gapLeft is 28, and gapRight is 176 − (28 + 119) = 29.
                final int x0 = rect[0] + (rect[2] - (fw << 1)) / 2;
                final int y0 = rect[1] + (rect[3] - (fh << 1)) / 2;
                dc.drawRegion(SpriteSheet.cornerFrame, 0, 0, fw, fh, x0, y0, 0, 0);
                dc.drawRegion(SpriteSheet.cornerFrame, 0, 0, fw, fh, x0 + (fw - 1), y0, 0, 2);
                dc.drawRegion(SpriteSheet.cornerFrame, 0, 0, fw, fh, x0 + (fw - 1), y0 + (fh - 1), 0, 3);
                dc.drawRegion(SpriteSheet.cornerFrame, 0, 0, fw, fh, x0, y0 + (fh - 1), 0, 6);
                dc.setColor(0);
                final int gapLeft = x0 - rect[0];
                final int gapRight = rect[0] + rect[2] - (x0 + ((fw << 1) - 1));
                dc.fillRect(rect[0], rect[1], gapLeft, rect[3]);
                dc.fillRect(x0 + ((fw << 1) - 1), rect[1], gapRight, rect[3]);
                final int gapTop = y0 - rect[1];
                final int gapBottom = rect[1] + rect[3] - (y0 + ((fh << 1) - 1));
                dc.fillRect(rect[0] + gapLeft, rect[1], rect[2] - (gapLeft + gapRight), gapTop);
                dc.fillRect(rect[0] + gapLeft, y0 + ((fh << 1) - 1), rect[2] - (gapLeft + gapRight), gapBottom);
            }
            final DrawContext dc2 = dc;
            // The overlay offset follows scrollOffset. With scrollOffset −1600 and an auxImage 64
            // tall: (−100 + 1024) << 8 is 236544, divided by 1024 is 231, times 64 and shifted
            // right 8 is 57, so textOffset is −57.
            if (GameScreen.effectLevel >= 8 && DisplayCanvas.scrollOffset < -1) {
                final int textOffset = -((((DisplayCanvas.scrollOffset >> 4) + 1024 << 8) / 1024 * auxImage.getHeight() >> 8));
                dc2.setClip(GameScreen.viewRect);
                dc2.drawOverlay(0, textOffset, 0, 0);
                dc2.drawOverlay(0 + GameScreen.viewRect[2], textOffset, 24, 2);
                dc2.restoreClip();
            }
            // State 13 skips the player layer here and the target health bar in the header.
            if (GameScreen.state != 13) {
            	Player.draw(dc2);
            }
            if (App.tickTime < alertEndTime && alertLevel > 0 && Catalog.alertsEnabled > 0) {
                // only alert kinds 0, 6 and 7 show an icon
                if ((1 << alertKind & 0xc1) != 0) {
                    // The icon row sits 50 pixels above the bottom of screenRect. Kind 0 is at the
                    // right, kind 6 at the left and kind 7 in the centre, each using its own
                    // 12-pixel frame.
                    int y1 = GameScreen.screenRect[3] - 25 - 25;
                    int frame = 0;
                    int x2;
                    if (alertKind == 0) {
                        x2 = GameScreen.screenRect[2] - 20;
                        frame = 2;
                    } else if (alertKind == 6) {
                        x2 = 20;
                        frame = 1;
                    } else {
                        x2 = GameScreen.screenRect[2] >> 1;
                    }
                    dc.drawRegion(alertIcon, 0, frame * 12, 12, 12, x2, y1, 3, 0);
                }
            } else if (alertEndTime != 0) {
                // Runs once when an alert ends, because alertEndTime is zeroed. It also undoes the
                // fade and slide.
                alertEndTime = 0;
                stopFade();
                clearSlide();
            }
            dc = dc2;
            // Level 0 is accepted here but not by the icon test above, so a level-0 alert shows
            // edge bars only. Mask bits are 1 top, 2 right, 4 left and 8 bottom; kind 2, for
            // example, lights top and right. Kinds outside 0–7 draw no bars.
            if (App.tickTime < alertEndTime && alertLevel >= 0 && Catalog.alertsEnabled > 0) {
                int edgeMask = 0;
                switch (alertKind) {
                    default:
                        break;
                    case 0:
                    case 6:
                    case 7: {
                        edgeMask = 8;
                        break;
                    }
                    case 1: {
                        edgeMask = 2;
                        break;
                    }
                    case 2: {
                        edgeMask = 3;
                        break;
                    }
                    case 3: {
                        edgeMask = 15;
                        break;
                    }
                    case 4: {
                        edgeMask = 5;
                        break;
                    }
                    case 5: {
                        edgeMask = 4;
                        break;
                    }
                }
                // The bar's thickness is the image's width, and the same image is stretched along
                // each lit edge.
                final Image edgeImage = Player.altHud ? barImage : altBarImage;
                final int thickness = edgeImage.getWidth();
                final int[] rect = GameScreen.viewRect;
                if ((edgeMask & 0x1) != 0) {
                    dc.stretchImage(edgeImage, rect[0], rect[1], rect[2], thickness, 5);
                }
                if ((edgeMask & 0x2) != 0) {
                    dc.stretchImage(edgeImage, rect[0] + (rect[2] - thickness), rect[1], thickness, rect[3], 2);
                }
                if ((edgeMask & 0x4) != 0) {
                    dc.stretchImage(edgeImage, rect[0], rect[1], thickness, rect[3], 0);
                }
                if ((edgeMask & 0x8) != 0) {
                    dc.stretchImage(edgeImage, rect[0], rect[1] + (rect[3] - thickness), rect[2], thickness, 6);
                }
            }
        }
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= ~2;
            final DrawContext dc2 = dc;
            GameScreen.prepareHeader();
            final TextBuilder text = TextBuilder.obtain();
            int rightX = 2;
            final Combatant playerRef = Player.target;
            // The alternate HUD gets a plain black header strip; otherwise the strip is tiled and
            // shaded with a gradient.
            if (Player.altHud) {
            	dc2.fillRect(-GameScreen.screenRect[0], 0, GameScreen.hudRect[2], 25, 0xFF000000);
            } else {
                dc2.tileImage(SpriteSheet.headerImage, -GameScreen.screenRect[0], 0, GameScreen.hudRect[2], 25);
                dc2.fillGradient(-6645369, -14868980, -GameScreen.screenRect[0], GameScreen.hudRect[2], 25);
            }
            if (GameScreen.state != 13) {
                final DrawContext dc3 = dc2;
                Combatant cur;
                if ((cur = Player.target) != null && cur.vitals != null) {
                    // Type 3 targets get no bar, and type 2 targets get one only while state bit
                    // 0x20000 is set.
                    if (cur.info.type != 3 && (cur.info.type != 2 || (cur.state & 0x20000) != 0)) {
                        final int maxVal = cur.vitals.health.value(1);
                        int curVal = cur.vitals.health.value(0);
                        // A new target snaps the bar to its current value with no animation. A
                        // change on the same target keeps the old value in displayedValue, stores
                        // the new one in previousValue, and stamps the time.
                        if (cur != lastSelected) {
                            if (lastSelected != null) {
                                GameScreen.refresh();
                            }
                            lastSelected = cur;
                            previousValue = (displayedValue = curVal);
                            barChangeTime = 0;
                        } else if (curVal != previousValue) {
                            displayedValue = previousValue;
                            previousValue = curVal;
                            barChangeTime = App.tickTime;
                        }
                        if (displayedValue > maxVal) {
                            displayedValue = maxVal;
                        }
                        // animate the bar from the old value to the new one over 250 ms
                        if (App.tickTime - barChangeTime > 250) {
                            displayedValue = curVal;
                        } else {
                            // Moves from the old value to the new one. From 100 to 40, after 125
                            // ticks: 100 − 60 × 125 / 250 = 70.
                            curVal = displayedValue - (displayedValue - previousValue) * (App.tickTime - barChangeTime) / 250;
                        }
                        final int MAX_PIPS = 25;
                        int barFilled;
                        // Rounds 25 × cur / max up in 8.8 fixed point, with 6400 being 25 × 256.
                        // With cur 30 and max 100, the ratio is 76/256, times 6400 and shifted
                        // right 8 gives 1900, and (1900 + 255) >> 8 gives 8 pips. Any health above
                        // zero shows at least one pip.
                        if ((barFilled = (6400 * ((curVal << 16) / (maxVal << 8)) >> 8) + 255 >> 8) == 0 && curVal > 0) {
                            barFilled = 1;
                        }
                        int barY = 6;
                        if (cur.info.subType == 5 && cur.info.mode == 0) {
                            barY = 50;
                        }
                        // Pip width is 2/128 of the screen width. 176 gives 2, which is even and
                        // stays 2; 240 gives 3, which is rounded up to 4. A wide target always
                        // gets one extra pixel.
                        int pipWidth = 2 * (GameScreen.screenRect[2] << 8) / 128 >> 8;
                        if (cur.isWide()) {
                            pipWidth++;
                        } else if ((pipWidth & 0x1) != 0) {
                            pipWidth++;
                        }
                        final int barWidth = 2 + pipWidth * MAX_PIPS;
                        int barX = GameScreen.centerX - (barWidth >> 1);
                        dc3.setColor(-16777216);
                        dc3.fillRect(barX, GameScreen.viewRect[1] + barY, barWidth, (pipWidth << 1) + 1);
                        dc3.setColor(-5592406);
                        dc3.drawRect(barX, GameScreen.viewRect[1] + barY, barWidth, (pipWidth << 1) + 1);
                        // Colour by filled pips: one colour up to 8, another from 17 upward, a
                        // third between them.
                        if (barFilled <= 8) {
                            dc3.setColor(-65536);
                        } else if (MAX_PIPS - barFilled <= 8) {
                            dc3.setColor(-16711936);
                        } else {
                        	dc3.setColor(-30720);
                        }
                        barX += 2;
                        for (int p = 0; p < barFilled; p++) {
                            dc3.fillRect(barX, GameScreen.viewRect[1] + barY + 2, pipWidth - 1, (pipWidth << 1) - 2);
                            barX += pipWidth;
                        }
                    }
                } else {
                    // With no target the bar is forgotten, and the screen is refreshed once to
                    // clear it.
                    if (lastSelected != null) {
                        GameScreen.refresh();
                    }
                    lastSelected = null;
                }
            }
            // Entries are dropped 100 ticks after their time ends. In that window the text is
            // already hidden (hideText is set below), so a short blank shows before the next entry.
            if (stackSize > 0 && App.tickTime - lastChangeTime > displayTimeout + 100) {
                removeOldest();
            }
            // iconRow selects the 18-pixel row of iconSheet drawn left of the header text. -1
            // draws no icon.
            int iconRow = -1;
            boolean hideText = false;
            boolean boxed = false;
            if (stackSize > 0) {
                // Highlighted (flag 4) entries draw their own box here and skip the text path
                // below.
                if ((entryFlags[0] & 4) != 0) {
                    drawEntryHighlight(dc2, entryStack[0], -8454144);
                } else {
                    text.setLength(0);
                    text.appendText(entryStack[0]);
                    boxed = ((entryFlags[0] & 2) != 0);
                    // After its time runs out the entry stays queued but is not drawn.
                    if (App.tickTime - lastChangeTime > displayTimeout) {
                        hideText = true;
                    }
                }
            } else if (!Player.hideInfo) {
                // Without a message, the target's name shows instead. A type 12 target needs state
                // bit 0x40000 for this branch; without it, it falls to the type 12 branch further
                // down.
                if (GameScreen.state != 1 && playerRef != null && playerRef.info.type != 0 && (playerRef.info.type != 12 || (playerRef.state & 0x40000) != 0)) {
                    text.setLength(0);
                    // The low 16 bits of state, minus one, index objectData. Its low byte is read
                    // as a message id and its next byte as a data value.
                    final int pIndex = (playerRef.state & 0xFFFF) - 1;
                    final int tMsgId = Options.objectData[pIndex] & 0xFF;
                    final byte tType = playerRef.info.type;
                    // When the low 10 bits of the name code equal the type's default name id and
                    // altNameId is not 160, the alternative name is loaded from the 0x400 range.
                    // Type 2 below loads its name again, the other way round, and ignores the 160
                    // test.
                    if ((playerRef.nameCode & 0x3FF) == playerRef.info.nameId && playerRef.info.altNameId != 160) {
                        TextBuilder.loadById(0x400 | playerRef.info.altNameId, text);
                    } else {
                        TextBuilder.loadById(playerRef.nameCode, text);
                    }
                    text.trim();
                    // Each target type selects an icon row, a boxed name, or neither.
                    if (tType == 3) {
                        iconRow = 2;
                    } else if (tType == 2) {
                        text.setLength(0);
                        if ((playerRef.nameCode & 0x3FF) != playerRef.info.nameId) {
                            TextBuilder.loadById(playerRef.nameCode, text);
                        } else {
                            TextBuilder.loadById(playerRef.info.altNameId | 0x400, text);
                        }
                        iconRow = 1;
                        text.trim();
                    } else if (tType == 6) {
                        iconRow = 0;
                    } else if (tType == 5) {
                        if ((playerRef.nameCode & 0x3FF) == playerRef.info.nameId || !TextBuilder.isKnownName(playerRef.nameCode)) {
                            iconRow = 3;
                        }
                        if (tType == 5 && (playerRef.info.mode & 0x2) != 0x0) {
                            boxed = true;
                        }
                    } else if (tType == 12) {
                        boxed = true;
                    } else if (tType == 7 && playerRef.info.subType == 1) {
                        boxed = true;
                    } else if (tType == 7) {
                        if (playerRef.info.subType != 3) {
                            if (playerRef.info.mode == 1) {
                                iconRow = 3;
                            } else if (playerRef.info.mode == 2 && (Options.objectData[pIndex] >> 8 & 0xFF) == 0x0) {
                                iconRow = 3;
                            }
                        } else {
                            iconRow = 1;
                        }
                    } else if (tType == 14) {
                        if (tMsgId == 142) {
                            boxed = true;
                        } else if (tMsgId == 143) {
                            iconRow = 3;
                        } else if (tMsgId == 141) {
                            iconRow = 1;
                        } else if (tMsgId == 134) {
                            iconRow = 0;
                        } else if (playerRef.info.subType == 8) {
                            iconRow = 3;
                        }
                    } else if (tType == 10) {
                        if (playerRef.info.subType == 3 || playerRef.info.subType == 2) {
                            iconRow = 0;
                        } else {
                            iconRow = 1;
                        }
                    }
                } else if (playerRef != null && playerRef.info.type == 12) {
                    final int pIndex = (playerRef.state & 0xFFFF) - 1;
                    final int tMsgId = Options.objectData[pIndex] & 0xFF;
                    final int tData = Options.objectData[pIndex] >> 8 & 0xFF;
                    if (tMsgId == 153 && tData == 0) {
                        iconRow = 3;
                    } else {
                        hideText = true;
                    }
                } else {
                    hideText = true;
                }
            } else {
                hideText = true;
            }
            if (!hideText) {
                // boxed text is drawn as a box at y 50, no wider than the HUD. Each part split
                // at '|' takes a 12-pixel line.
                if (boxed && text.length() > 0) {
                    // Box width is text width plus 8, limited to the HUD width. It is centred on
                    // the HUD, with one 12-pixel line per part plus 3 pixels of padding.
                    int rl = text.width() + 8;
                    if (rl > GameScreen.hudRect[2]) {
                        rl = GameScreen.hudRect[2];
                    }
                    final int ry = (50 - GameScreen.screenRect[1]);
                    final int rx = (GameScreen.hudRect[2] / 2 - GameScreen.screenRect[0]);
                    final int lcount = text.lineCount();
                    dc2.setColor(-16777216);
                    dc2.fillRect(rx - rl / 2, ry, rl - 1, lcount * 12 + 3);
                    dc2.setColor(-5592406);
                    dc2.drawRect(rx - rl / 2, ry, rl - 1, lcount * 12 + 3);
                    int ty = ry + 3;
                    int srcStart = 0;
                    TextBuilder sb = TextBuilder.obtain();
                    int srcEnd;
                    // one line per '|'-separated part
                    while ((srcEnd = text.indexOf('|', srcStart)) >= 0) {
                        sb.setLength(0);
                        text.copyRange(sb, srcStart, srcEnd);
                        dc2.drawTextRange(sb, rx, ty, 17, 0, srcEnd - srcStart);
                        ty += 12;
                        srcStart = srcEnd + 1;
                    }
                    // Draws the part after the last '|', or the whole text when it has none.
                    sb.setLength(0);
                    text.copyFrom(sb, srcStart);
                    dc2.drawTextRange(sb, rx, ty, 17, 0, text.length() - srcStart);
                    sb.release();
                } else {
                    if (iconRow != -1) {
                    	// The icon takes 20 pixels, so the text starts after it.
                    	dc2.drawRegion(iconSheet, 0, iconRow * 18, 18, 18, 2 - GameScreen.screenRect[0], GameScreen.screenRect[1] + 3, 20, 0);
                        rightX += 20;
                    }
                    int len;
                    final int rightMax = GameScreen.hudRect[2];
                    // This guesses 9 pixels per character and, if that overflows, limits the count
                    // to the room at 7 pixels each. For rightX 22, width 176 and 30 characters: 22
                    // + 279 > 176, so len = 154 / 7 − 1 = 21.
                    if (rightX + 9 * ((len = text.length()) + 1) > rightMax) {
                        len = (rightMax - rightX) / 7 - 1;
                    }
                    // text too long for the header scrolls one character at a time
                    if (text.length() - GameScreen.maxHeaderChars > 0) {
                        // Scrolling uses the wall clock, not App.tickTime. New text, seen as a
                        // different length, restarts at character 0. The first step waits 1000 ms
                        // and later steps 200 ms.
                        if (lastTextLength != text.length()) {
                            repeatCounter = 0;
                            holdStartMs = 0;
                            lastTextLength = text.length();
                            repeatIntervalMs = 1000;
                        }
                        if (holdStartMs == 0) {
                            holdStartMs = System.currentTimeMillis();
                        }
                        if (System.currentTimeMillis() - holdStartMs > repeatIntervalMs) {
                            repeatCounter++;
                            holdStartMs = System.currentTimeMillis();
                            repeatIntervalMs = 200;
                        }
                        // After scrolling past the last character it starts again from 0 with the
                        // 1000 ms pause.
                        if (repeatCounter > text.length()) {
                            if (rightX - GameScreen.screenRect[0] != 22) {
                                holdStartMs = 0;
                            }
                            repeatCounter = 0;
                            repeatIntervalMs = 1000;
                        }
                    } else {
                        repeatCounter = 0;
                        repeatIntervalMs = 1000;
                    }
                    // Drawn from character repeatCounter for len characters at y 7.
                    dc2.drawTextRange(text, rightX - GameScreen.screenRect[0], 7, 0, repeatCounter, len);
                }
            }
            text.release();
        }
        // Redraws only the 11-pixel top strip of panelBar, and only on the standard HUD.
        if ((dirtyFlags & 0x20) != 0) {
            dirtyFlags &= ~0x20;
            final DrawContext dc2 = dc;
            if (!Player.altHud) {
                final int rw = GameScreen.hudRect[2];
                final int rx = GameScreen.hudRect[0];
                final int ry = GameScreen.hudRect[3] - 36;
                dc2.drawRegion(panelBar, 0, 0, rw, 11, rx, ry, 20, 0);
            }
        }
        if ((dirtyFlags & 4) != 0) {
            dirtyFlags &= ~4;
            final DrawContext dc2 = dc;
            final boolean mirror = Player.flipped;
            if (Player.altHud) {
                int barColor;
                short hp;
                // On the alternate HUD, ammo slot 7 is read as a percentage; bands above 80, 60,
                // 40 and 20 each get their own colour.
                if ((hp = Player.ammo[7]) > 80) {
                    barColor = -10901241;
                } else if (hp > 60) {
                    barColor = -6890994;
                } else if (hp > 40) {
                    barColor = -1190141;
                } else if (hp > 20) {
                    barColor = -29952;
                } else {
                    barColor = -62464;
                }
                final int jy0 = GameScreen.hudRect[3] - 25;
                dc2.fillRect(GameScreen.hudRect[0], jy0, GameScreen.hudRect[2] - GameScreen.hudRect[0], 25, 0xFF000000);
                final int ny = GameScreen.hudRect[3] - 12;
                final int nx = GameScreen.centerX - 66;
                int eyeFrame = 0;
                if (Player.mode == 3 || Player.mode == 4) {
                    eyeFrame = 17;
                }
                dc2.drawRegion(gaugeImage, 0, eyeFrame, 29, 17, nx, ny, 3, mirror ? 3 : 0);
                final int barW = (gaugeImage.getWidth() + 15 + 118) / 2;
                final int barY = ny - 7;
                // One pip per 5 points, rounded up when not full, so 45 gives 10 pips and 100
                // gives 20. Pips run right to left in 6-pixel steps from centerX + barW − 4.
                int barFilled = hp * 20 / 100;
                if (barFilled < 20 && hp != 0) {
                    barFilled++;
                }
                int barX = GameScreen.centerX + barW - 4;
                for (int b = 0; b < barFilled; b++) {
                    dc2.fillRect(barX, barY, 4, 14, barColor);
                    barX -= 6;
                }
            } else {
                // Pending notices become boxed messages that clear the queue (flags 3). A blocked
                // notice wins over a plain one, and both pending flags are cleared.
                if (Player.noticePending && !Player.blockedPending) {
                    showTimedMessage((short)0, (short)188, 3);
                    Player.noticePending = false;
                } else if (Player.blockedPending) {
                    final TextBuilder ob;
                    (ob = TextBuilder.obtain()).setLength(0);
                    TextBuilder.load((short)0, (short)215, ob);
                    Player.noticePending = false;
                    pushEntry(ob, 3);
                    ob.release();
                    Player.blockedPending = false;
                }
                final TextBuilder sb2 = TextBuilder.obtain();
                final int rw = GameScreen.hudRect[2];
                final int rx = GameScreen.hudRect[0];
                final int ry = GameScreen.hudRect[3] - 36;
                // Picks one of four 25-pixel frames from the ratio stat0 / stat1. A full ratio
                // gives row 0, half gives 3 − 1 = 2, and zero gives 3.
                final int fy = 3 - Player.stats.get(0) * 3 / Player.stats.get(1);
                dc2.drawRegion(selectFrame, 0, fy * 25, 25, 25, rx + 86, ry + 22, 3, mirror ? 3 : 0);
                dc2.drawRegion(panelBar, 0, 11, rw, 25, rx, ry + 11, 20, 0);
                sb2.setLength(0);
                sb2.appendNumber(Player.stats.get(2));
                dc2.drawText(sb2, rx + 15, ry + 16, 17);
                sb2.setLength(0);
                byte ammoStat;
                // Each weapon takes 9 entries, and entry 4 is its ammo slot; 0 means no ammo and
                // shows "--".
                if ((ammoStat = (byte) Catalog.weaponData[Player.stats.weapon * 9 + 4]) == 0) {
                    sb2.appendString("--");
                } else {
                	sb2.appendNumber(Player.ammo[ammoStat]);
                    // Slots 3 and 7 show a percent sign, and slot 6 shows a count out of 5.
                    if (ammoStat != 3 && ammoStat != 7) {
                        if (ammoStat == 6) {
                            sb2.appendString("/");
                            sb2.appendNumber(5);
                        }
                    } else {
                    	sb2.appendString("%");
                    }
                }
                if (ammoStat == 6 && Player.ammo[6] == 5) {
                	// DrawContext.textColor is shared and stays set for later drawText calls.
                	DrawContext.textColor = 7;
                } else {
                	DrawContext.textColor = 3;
                }
                dc2.drawText(sb2, rx + 49, ry + 13, 17);
                // Slots above 5 reuse icon row 0, one pixel further right; the others use row
                // ammoStat.
                if (ammoStat > 5) {
                    dc2.drawRegion(actionIcons, 0, 0, 16, 12, rx + 52, ry + 22, 17, 0);
                } else {
                    dc2.drawRegion(actionIcons, 0, ammoStat * 12, 16, 12, rx + 51, ry + 22, 17, 0);
                }
                if (Player.effects[20] > 0) {
                    dc2.drawRegion(statusIcons, 0, 0, 12, 19, rx + 111, ry + 24, 3, 0);
                }
                if (Player.effects[19] > 0) {
                    dc2.drawRegion(statusIcons, 0, 19, 12, 19, rx + 129, ry + 24, 3, 0);
                }
                sb2.setLength(0);
                sb2.appendNumber(Player.stats.get(0));
                dc2.drawText(sb2, rw - 20, ry + 16, 17);
                sb2.release();
                // The top strip is drawn last, over the frame and icons beneath it.
                dc2.drawRegion(panelBar, 0, 0, rw, 11, rx, ry, 20, 0);
            }
        }
        // Bit 8 is not cleared here. drawPopup clears it once there is no popup or it has expired,
        // so a live popup is redrawn every frame.
        if ((dirtyFlags & 0x8) != 0x0) {
            drawPopup(dc);
        }
        // Hover and focus expire on App.tickTime. In state 18 an expiry sets bit
        // 0x10 so the text is erased later in this same frame.
        if (hoverItemId != -1 && hoverTime < App.tickTime) {
            hoverItemId = -1;
            if (GameScreen.state == 18) {
                dirtyFlags |= 0x10;
            }
        }
        if (focusItemId != -1 && focusTime < App.tickTime) {
            focusItemId = -1;
            if (GameScreen.state == 18) {
                dirtyFlags |= 0x10;
            }
        }
        // Clears the canvas above and below the list area. It then draws hover text at the top and
        // focus text centred in the space below the list, with the popup drawn last on top.
        if ((dirtyFlags & 0x10) != 0x0) {
            dirtyFlags &= ~0x10;
            final DrawContext dc2 = dc;
            int fx = GameScreen.centerX;
            int anchor = 1;
            final int pad = selectFrame.getWidth();
            dc2.clearRect(0, 0, GameScreen.canvasRect[2], GameScreen.listRect[1] + GameScreen.viewRect[1]);
            dc2.clearRect(0, GameScreen.listRect[1] + GameScreen.listRect[3] + GameScreen.viewRect[1], GameScreen.canvasRect[2], GameScreen.canvasHeight - (GameScreen.viewRect[1] + GameScreen.listRect[1] + GameScreen.listRect[3]));
            final int maxw = (compactLayout ? (GameScreen.textWidth - 5) : GameScreen.textWidth);
            final TextBuilder sb2 = TextBuilder.obtain();
            // The check is strict, so an item whose time equals the current tick is neither
            // cleared above nor drawn here.
            if (hoverItemId != -1 && hoverTime > App.tickTime) {
                sb2.setLength(0);
                TextBuilder.loadById(hoverItemId, sb2);
                sb2.fitToWidth(maxw, 1);
                dc2.drawText(sb2, fx, 1, 1);
            }
            if (focusItemId != -1 && focusTime > App.tickTime) {
                final int fy = GameScreen.viewRect[1] + GameScreen.listRect[1] + GameScreen.listRect[3];
                final int fy2 = fy + (GameScreen.screenRect[3] - fy - 24 >> 1);
                sb2.setLength(0);
                TextBuilder.loadById(focusItemId, sb2);
                if (compactLayout) {
                    fx = pad + 5;
                    anchor = 4;
                    dc2.drawRegion(selectFrame, 0, 0, 25, 25, fx - pad, fy2);
                    fx += 5;
                }
                // Ids 10243 to 10246 may take three lines and are raised 12 pixels; other focus
                // text takes two.
                sb2.fitToWidth(maxw, (focusItemId >= 10243 && focusItemId <= 10246) ? 3 : 2);
                dc2.drawText(sb2, fx, fy2 - ((focusItemId >= 10243 && focusItemId <= 10246) ? 12 : 0), anchor);
            }
            sb2.release();
            drawPopup(dc2);
        }
    	frameTimeMs = App.now() - frameTimeMs;
    }

    /**
     * Reuses one pooled builder for every popup and loads the text from GameScreen.messageGroup.
     * It lasts 1500 ticks, and unknown styles use style 0's colour. Nothing here sets dirtyFlags
     * bit 8 or 0x10, and draw shows the popup only under one of those bits.
     */
    public static final void showPopup(int msgId, int style) {
        if (textPopup == null) {
            textPopup = TextBuilder.obtain();
        }
        TextBuilder.load(GameScreen.messageGroup, (short)msgId, textPopup);
        textPopup.trim();
        popupExpiry = App.tickTime + 1500;
        switch (style) {
            case 0: {
                popupColor = -8388608;
                break;
            }
            case 1: {
                popupColor = -16766876;
                break;
            }
            case 4: {
                popupColor = -27136;
                break;
            }
            case 2: {
                popupColor = -11577833;
                break;
            }
            case 3: {
                popupColor = -13760428;
                break;
            }
            default: {
                popupColor = -8388608;
                break;
            }
        }
    }

    /**
     * The colour also serves as the style key, choosing the arrow's source x and row. An expired
     * popup returns its builder to the pool and stops further draws.
     */
    private static void drawPopup(DrawContext dc) {
        if (textPopup == null) {
            dirtyFlags &= ~8;
            return;
        }
        if (App.tickTime >= popupExpiry) {
            popupExpiry = 0;
            textPopup.release();
            textPopup = null;
            dirtyFlags &= ~8;
            return;
        }
        int popY = GameScreen.viewRect[1] + 1;
        final int popX = GameScreen.centerX + 5;
        int srcX = 0;
        int arrowY = 6;
        switch (popupColor) {
            case -16766876: {
                srcX = 10;
                break;
            }
            case -13760428: {
                srcX = 20;
                break;
            }
            case -11577833: {
                srcX = 30;
                arrowY = 12;
                break;
            }
            case -8388608: {
                srcX = 0;
                break;
            }
            case -27136: {
                srcX = 45;
                arrowY = 12;
                break;
            }
        }
        if (GameScreen.state == 18) {
        	popY = GameScreen.listRect[1] + 1;
        }
        // Except for style 2, the box drops 10 pixels below the top when the target is within
        // Catalog.ranges[0] of the cursor, and 20 otherwise.
        if (Player.target != null && popupColor != -11577833) {
            if (Player.target.distanceTo(GameScreen.cursorX, GameScreen.cursorY) <= Catalog.ranges[0]) {
                popY += 10;
            } else {
                popY += 20;
            }
        }
        int popupWidth = textPopup.length() * 7 + 6;
        // Boxes are 7 pixels per character plus 6, pushed left to stay inside the view. For a view
        // 176 wide with centerX 88, popX is 93. A 20-character box 146 wide moves left by 146 + 2
        // − 83 = 65, to x 28.
        int popupX = popX - Math.max(0, popupWidth + 2 - (GameScreen.viewRect[2] - popX));
        if (popupColor == -11577833) {
        	// The style 2 colour always puts the box 53 pixels above the bottom of the screen.
        	popY = GameScreen.screenRect[3] - 53;
        } else if (popupX + 15 < GameScreen.centerX) {
            // arrowY is the source y of the arrow in arrowImage. A box pushed well left of
            // centre uses row 12.
            arrowY = 12;
        }
        dc.setColor(popupColor);
        dc.fillRect(popupX, popY, popupWidth, 16);
        dc.setColor(0xFFFFFFFF);
        dc.drawLine(popupX, popY, popupX + popupWidth, popY);
        dc.drawLine(popupX, popY, popupX, popY + 16);
        dc.drawLine(popupX + popupWidth, popY, popupX + popupWidth, popY + 16);
        dc.drawLine(popupX, popY + 16, popupX + popupWidth, popY + 16);
        dc.drawText(textPopup, popupX + 2, popY + 3, 4);
        dc.drawRegion(GameScreen.arrowImage, srcX, arrowY, 10, 6, popupX + 5, popY + 16);
    }
	
}
