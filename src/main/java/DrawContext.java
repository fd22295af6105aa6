import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on a MIDP Graphics. Anchors and transforms are MIDP's. Text is laid out in cells 7 pixels
 * wide and 12 high, one char a cell, with '|' starting a new line.
 */
public final class DrawContext {

	/**
	 * Index 3 is the plain text colour, the default of textColor. Indexes 4 to 7 colour the marker
	 * chars.
	 */
	private static final int[] PALETTE = { 0xFFFFFF, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x60FF60, 0xFF6060, 0xFFC040, 0xFFFF00 };

	private static final Font FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int textColor = 3;

	private Graphics g;

	private int width;

	private int height;

	public DrawContext(Graphics g, int width, int height) {
		this.g = g;
		this.width = width;
		this.height = height;
		g.setFont(FONT);
	}

	public final void setColor(int argb) {
		// MIDP's setColor takes RGB only, so the alpha byte is dropped.
		g.setColor(argb & 0xFFFFFF);
	}

	/**
	 * While GameScreen.redrawFlags has bit 1, the whole screen is drawn.
	 */
	public final void setClip(int x, int y, int w, int h) {
		// During a full redraw the clip is left open, so the whole screen is painted.
		if ((GameScreen.redrawFlags & 1) == 0) {
			g.setClip(x, y, w, h);
		}
	}

	/**
	 * The array form clips even during a full redraw.
	 */
	public final void setClip(int[] rect) {
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
	}

	public final void restoreClip() {
		g.setClip(0, 0, width, height);
	}

	public final void flush() {
		restoreClip();
	}

	public final void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public final void fillRect(int x, int y, int w, int h, int argb) {
		setColor(argb);
		g.fillRect(x, y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h, int argb) {
		setColor(argb);
		g.drawRect(x, y, w, h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int argb) {
		setColor(argb);
		g.drawLine(x1, y1, x2, y2);
	}

	public final void clearRect(int x, int y, int w, int h) {
		fillRect(x, y, w, h, 0xFF000000);
	}

	public final void clearScreen(int[] rect) {
		clearRect(rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * A vertical gradient from the top colour to the bottom colour, h rows high from y 0.
	 */
	public final void fillGradient(int top, int bottom, int x, int w, int h) {
		for (int row = 0; row < h; row++) {
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = top >> shift & 0xFF;
				int b = bottom >> shift & 0xFF;
				// Each channel is blended on its own. The divisor h-1 makes the last row exactly
				// the bottom colour, and the minimum of 1 keeps h = 1 from dividing by zero. Blue
				// from 0 to 255 over 5 rows gives 0, 63, 127, 191, 255.
				color |= (a + (b - a) * row / Math.max(h - 1, 1)) << shift;
			}
			fillRect(x, row, w, 1, color);
		}
	}

	public final void drawImage(Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImage(Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	public final void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y) {
		g.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
		// An anchor of 0 is taken as top-left.
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Repeats a region of the image over an area of tw by th pixels.
	 */
	public final void tileRegion(Image img, int sx, int sy, int w, int h, int x, int y, int tw, int th) {
		tile(img, sx, sy, w, h, 0, x, y, tw, th);
	}

	public final void tileImage(Image img, int x, int y, int w, int h) {
		tile(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, w, h);
	}

	/**
	 * Covers an area with the transformed image, repeated along the area.
	 */
	public final void stretchImage(Image img, int x, int y, int w, int h, int transform) {
		tile(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, w, h);
	}

	/**
	 * Repeats the transformed region over the area, clipped to it. Transforms 4 to 7 turn the
	 * region a quarter, so its width and height swap.
	 */
	private final void tile(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int tw, int th) {
		// MIDP's transforms 4 to 7 turn the region by a quarter, so each step uses the swapped
		// size.
		int stepX = transform >= 4 ? h : w;
		int stepY = transform >= 4 ? w : h;
		// The clip is saved and set again afterwards. clipRect narrows the current clip, so tiles
		// never draw outside the area.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, tw, th);
		for (int ty = y; ty < y + th; ty += stepY) {
			for (int tx = x; tx < x + tw; tx += stepX) {
				g.drawRegion(img, sx, sy, w, h, transform, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	public final void drawOverlay(int x, int y, int anchor, int transform) {
		drawRegion(SpriteSheet.auxImage, 0, 0, SpriteSheet.auxImage.getWidth(), SpriteSheet.auxImage.getHeight(), x, y, anchor, transform);
	}

	/**
	 * The pointer: a small arrow pointing right, placed by the anchor.
	 */
	public final void drawPointer(int x, int y, int anchor) {
		// The arrow fills a box 6 pixels wide and 12 high, and the anchor is applied to that box.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= 6;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= 3;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= 6;
		}
		setColor(0xFFFFC040);
		g.fillTriangle(x, y + 2, x, y + 10, x + 6, y + 6);
	}

	public final void drawText(TextBuilder text, int x, int y, int anchor) {
		drawTextLines(text, x, y, 12, anchor, 0, text.length());
	}

	/**
	 * Draws count chars from start on one line.
	 */
	public final void drawTextRange(TextBuilder text, int x, int y, int anchor, int start, int count) {
		// count is clamped to the chars left after start and never drops below zero.
		count = Math.max(Math.min(count, text.length() - start), 0);
		// Seven pixels a cell, so 10 chars centred move x left by 35.
		int w = count * 7;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= 6;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= 12;
		}
		for (int i = 0; i < count; i++) {
			drawChar(text.charAt(start + i), x + i * 7, y);
		}
	}

	/**
	 * Draws count chars from start, a line of rowHeight pixels for each '|'.
	 */
	public final void drawTextLines(TextBuilder text, int x, int y, int rowHeight, int anchor, int start, int count) {
		int end = Math.min(start + count, text.length());
		int lines = 1;
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == '|') {
				lines++;
			}
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			// The whole block is moved once; 3 lines of 12 centred start 18 pixels up.
			y -= lines * rowHeight / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= lines * rowHeight;
		}
		int lineStart = start;
		// The loop runs to end inclusive, so the last line is drawn even without a closing '|'.
		for (int i = start; i <= end; i++) {
			if (i == end || text.charAt(i) == '|') {
				// Only the horizontal anchor bits are passed on, so no line is moved vertically a
				// second time.
				drawTextRange(text, x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT), lineStart, i - lineStart);
				y += rowHeight;
				lineStart = i + 1;
			}
		}
	}

	/**
	 * A char with a dark shadow. Chars from 0x80 on are the font's symbols: a filler line, a
	 * strike-through and markers.
	 */
	private final void drawChar(char c, int x, int y) {
		// 0x89 is tested before the range, so it draws a black line and not a square. 0x82 gives a
		// square in PALETTE[6].
		if (c == '\u0080') {
			fillRect(x, y + 6, 7, 1, 0xFF808080);
		} else if (c == '\u0089') {
			fillRect(x, y + 6, 7, 1, 0xFF000000);
		} else if (c >= '\u0080' && c < '\u00A0') {
			fillRect(x + 1, y + 3, 5, 6, 0xFF000000 | PALETTE[4 + (c & 3)]);
		} else if (c != ' ') {
			// The black copy goes down and to the right by one pixel, and the text is drawn over
			// it. The & 7 keeps the colour index inside the palette.
			g.setColor(0);
			g.drawChar(c, x + 4, y + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(PALETTE[textColor & 7]);
			g.drawChar(c, x + 3, y, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
