/*
 * Builds text in pooled, growable char buffers and fills them from language banks read from
 * resource files, one String array per bank indexed by a 10-bit id. A packed text id is split
 * again by loadById before load copies the text, replacing %N with pushed args. Callers clear and
 * push args, load or append into a builder from obtain, lay it out with wrap or fitToWidth, and
 * hand it back with release. The args and banks are shared statics, so every load sees the args
 * pushed since the last clearArgs.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A growable char buffer that text is built and drawn from. The statics hold a pool of builders,
 * the text banks of the current language slot and the args that menu rows and texts refer to.
 * A '|' breaks a line. In a bank text, %0 to %9 stand for the args pushed before it is loaded.
 */
public final class TextBuilder {

	/**
	 * Bank 3 ids from 222 up to 222 + argCount - 1 stand for args, so with two args pushed id 223
	 * gives the second.
	 */
	private static final int ARG_BASE = 222;

	public static int currentSlot = 0;

	public static int argCount = 0;

	/**
	 * Filled by the push methods from index 0 in order and holding at most 64; clearArgs only
	 * resets the count, so a new set of args must start with it.
	 */
	private static String[] args = new String[64];

	private static String[][] banks = new String[16][];

	private static TextBuilder[] pool = new TextBuilder[32];

	private static int poolSize = 0;

	private char[] chars;

	private int length;

	private boolean free;

	public TextBuilder(int capacity) {
		chars = new char[capacity];
	}

	/**
	 * The id of a text: the bank in the bits above 10, the id in the low 10.
	 */
	public static final int idOf(short bank, short id) {
		// For bank 3 and id 190 this is 3 * 1024 + 190 = 3262; loadById splits it back with a
		// shift of 10 and a mask of 0x3FF, so ids must stay below 1024.
		return bank << 10 | id;
	}

	public static final TextBuilder obtain() {
		TextBuilder text;
		if (poolSize > 0) {
			text = pool[--poolSize];
		} else {
			text = new TextBuilder(128);
		}
		text.free = false;
		text.length = 0;
		return text;
	}

	public final void release() {
		// The free flag keeps a builder from entering the pool twice, and a full pool just drops
		// it. Once released, the caller must stop using it, since the next obtain may hand it out
		// again.
		if (!free && poolSize < pool.length) {
			free = true;
			pool[poolSize++] = this;
		}
	}

	/**
	 * The slots are plain resources that need no opening or closing.
	 */
	public static final void openSlots() throws IOException {
	}

	public static final void closeSlots() {
	}

	/**
	 * Reads one bank of a slot from /lang/SLOT/BANK.txt, a line "id=text" per entry.
	 */
	public static final void loadSlot(int slot, int bank) throws IOException {
		InputStream stream = App.openResource("/lang/" + slot + "/" + bank + ".txt");
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		String[] texts = new String[1024];
		StringBuffer line = new StringBuffer();
		int c;
		do {
			c = reader.read();
			// The end of the stream ends the last line too, so a file without a final newline
			// keeps its last entry.
			if (c == '\n' || c == -1) {
				int split = indexOf(line, '=');
				// Splits at the first '='; a line with no '=' or starting with one is skipped. The
				// key is trimmed and must be below 1024, the text after '=' is kept as it is.
				if (split > 0) {
					texts[Integer.parseInt(line.toString().substring(0, split).trim())] = line.toString().substring(split + 1);
				}
				line.setLength(0);
			} else if (c != '\r') {
				line.append((char) c);
			}
		} while (c != -1);
		reader.close();
		banks[bank] = texts;
	}

	private static final int indexOf(StringBuffer line, char c) {
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes the slot current and reloads its banks at once. Bank 2 is loaded only when needed.
	 */
	public static final void selectSlot(int slot) {
		currentSlot = slot;
		// All four loads share one try, so a failure stops the banks after it from loading and
		// leaves their earlier arrays in place.
		try {
			loadSlot(slot, 0);
			loadSlot(slot, 1);
			loadSlot(slot, 3);
			loadSlot(slot, 14);
		} catch (IOException e) {
			App.reportError(e, slot);
		}
	}

	public static final void loadBank(int bank) {
		try {
			loadSlot(currentSlot, bank);
		} catch (IOException e) {
			App.reportError(e, bank);
		}
	}

	public static final void unloadBank(int bank) {
		banks[bank] = null;
	}

	/**
	 * Appends a text of a bank. Bank 3 ids from 222 on name the args pushed so far.
	 */
	public static final void load(short bank, short id, TextBuilder text) {
		if (bank == 3 && id >= ARG_BASE && id < ARG_BASE + argCount) {
			text.appendString(args[id - ARG_BASE]);
			return;
		}
		String[] texts = (bank >= 0 && bank < banks.length) ? banks[bank] : null;
		if (texts == null || id < 0 || id >= texts.length || texts[id] == null) {
			return;
		}
		String s = texts[id];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only a digit after '%' makes an arg; a '%' at the end or before another char is
			// copied. With one arg "x", "a%0b%1" gives "axb", as %1 has no arg and is dropped.
			if (c == '%' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
				int arg = s.charAt(++i) - '0';
				if (arg < argCount) {
					text.appendString(args[arg]);
				}
			} else {
				text.appendChar(c);
			}
		}
	}

	public static final void loadById(int id, TextBuilder text) {
		load((short) (id >> 10), (short) (id & 0x3FF), text);
	}

	public static final void format(int id, TextBuilder text) {
		loadById(id, text);
	}

	public static final String getString(short bank, short id) {
		TextBuilder text = obtain();
		load(bank, id, text);
		String s = text.toString();
		text.release();
		return s;
	}

	public static final boolean isKnownName(int id) {
		return getString((short) (id >> 10), (short) (id & 0x3FF)).length() > 0;
	}

	public static final void clearArgs() {
		argCount = 0;
	}

	public static final void pushString(String s) {
		args[argCount++] = s;
	}

	public static final void pushArg(TextBuilder text) {
		pushString(text.toString());
	}

	public static final void pushNumber(int value) {
		pushString(String.valueOf(value));
	}

	public static final void pushRange(TextBuilder text, int start, int end) {
		pushString(new String(text.chars, start, end - start));
	}

	public static final void pushText(short bank, short id) {
		pushString(getString(bank, id));
	}

	public final void setLength(int newLength) {
		ensure(newLength);
		length = newLength;
	}

	public final int length() {
		return length;
	}

	public final char charAt(int index) {
		if (index >= length) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return chars[index];
	}

	private final void ensure(int capacity) {
		if (capacity > chars.length) {
			// Grows at least to double, so appending to a full 128-char builder gives it 256
			// chars.
			char[] grown = new char[Math.max(capacity, chars.length * 2)];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
	}

	public final void appendChar(char c) {
		ensure(length + 1);
		chars[length++] = c;
	}

	public final void appendString(String s) {
		for (int i = 0; i < s.length(); i++) {
			appendChar(s.charAt(i));
		}
	}

	public final void appendText(TextBuilder text) {
		ensure(length + text.length);
		System.arraycopy(text.chars, 0, chars, length, text.length);
		length += text.length;
	}

	public final void appendNumber(int value) {
		appendString(String.valueOf(value));
	}

	public final void appendSeparator() {
		appendString(": ");
	}

	public final void insertChar(char c, int at) {
		insertString(String.valueOf(c), at);
	}

	public final void insertString(String s, int at) {
		int n = s.length();
		ensure(length + n);
		System.arraycopy(chars, at, chars, at + n, length - at);
		s.getChars(0, n, chars, at);
		length += n;
	}

	private final void delete(int start, int end) {
		System.arraycopy(chars, end, chars, start, length - end);
		length -= end - start;
	}

	public final int indexOf(char c, int from) {
		for (int i = Math.max(from, 0); i < length; i++) {
			if (chars[i] == c) {
				return i;
			}
		}
		return -1;
	}

	public final int lastIndexOf(char c, int from) {
		for (int i = Math.min(from, length - 1); i >= 0; i--) {
			if (chars[i] == c) {
				return i;
			}
		}
		return -1;
	}

	public final void toUpperCase() {
		for (int i = 0; i < length; i++) {
			chars[i] = Character.toUpperCase(chars[i]);
		}
	}

	/**
	 * Breaks the text into lines of at most width chars, at the last space where there is one.
	 */
	public final void wrap(int width) {
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < length; i++) {
			if (chars[i] == '|') {
				lineStart = i + 1;
				lastSpace = -1;
			} else {
				if (chars[i] == ' ') {
					lastSpace = i;
				}
				// With width 5, "ab cdefgh" breaks at the space when i reaches 5, giving
				// "ab|cdefgh"; "cdefgh" then has no space, so a break is inserted at 8:
				// "ab|cdefg|h".
				if (i - lineStart >= width) {
					// A space right at the line start is not used, as breaking there would leave
					// an empty line.
					if (lastSpace > lineStart) {
						chars[lastSpace] = '|';
						lineStart = lastSpace + 1;
					} else {
						// The inserted '|' takes index i and the char there moves to i + 1, which
						// the loop visits next as the first char of the new line.
						insertChar('|', i);
						lineStart = i + 1;
					}
					lastSpace = -1;
				}
			}
		}
	}

	/**
	 * Readies a line for drawing: spaces at either end are dropped.
	 */
	public final void trim() {
		int end = length;
		while (end > 0 && chars[end - 1] == ' ') {
			end--;
		}
		length = end;
		int start = 0;
		while (start < length && chars[start] == ' ') {
			start++;
		}
		delete(0, start);
	}

	public final void fitToWidth(int maxWidth, int lines) {
		// The char limit follows the 7 pixels a char that width() uses, so 70 pixels allows 10
		// chars; lines past the given count are then cut from the end.
		wrap(maxWidth / 7);
		while (lineCount() > lines) {
			removeLastLine();
		}
	}

	public final int lineCount() {
		int count = 1;
		for (int i = 0; i < length; i++) {
			if (chars[i] == '|') {
				count++;
			}
		}
		return count;
	}

	public final int lineBreak() {
		return indexOf('|', 0);
	}

	/**
	 * The pixel width of the widest line, 7 pixels a char.
	 */
	public final int width() {
		int widest = 0;
		int start = 0;
		// Running i up to length treats the end as a break, so "ab|cde" measures 3 chars, 21
		// pixels.
		for (int i = 0; i <= length; i++) {
			if (i == length || chars[i] == '|') {
				widest = Math.max(widest, i - start);
				start = i + 1;
			}
		}
		return widest * 7;
	}

	public final void removeFirstLine() {
		int end = lineBreak();
		delete(0, end == -1 ? length : end + 1);
	}

	public final void removeLastLine() {
		// Keeps the text before the last '|': "a|b|c" becomes "a|b", and a single line becomes
		// empty.
		setLength(Math.max(lastIndexOf('|', length - 1), 0));
	}

	public final void copyRange(TextBuilder target, int start, int end) {
		target.ensure(target.length + end - start);
		System.arraycopy(chars, start, target.chars, target.length, end - start);
		target.length += end - start;
	}

	public final void copyFrom(TextBuilder target, int start) {
		copyRange(target, start, length);
	}

	public final boolean equals(Object other) {
		return other instanceof TextBuilder && toString().equals(other.toString());
	}

	public final String toString() {
		return new String(chars, 0, length);
	}
}
