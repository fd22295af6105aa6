/**
 * The catalogue rows that menus show for items (group 0), weapons (group 1) and ammo (group 2):
 * name, title and description ids in bank 1.
 */
public final class MenuEntry {

	/**
	 * Five shorts a row: group, index, name, title, description.
	 */
	private static final short[] ROWS = {
		0, 0, 1, 1, 2,
		0, 1, 3, 3, 4,
		0, 2, 5, 5, 6,
		0, 3, 7, 7, 8,
		0, 4, 9, 9, 10,
		0, 5, 11, 11, 12,
		0, 6, 13, 13, 14,
		0, 7, 15, 15, 16,
		0, 8, 17, 17, 18,
		0, 9, 19, 19, 20,
		0, 10, 21, 21, 22,
		0, 11, 23, 23, 24,
		0, 12, 25, 25, 26,
		0, 16, 27, 27, 28,
		0, 17, 29, 29, 30,
		0, 22, 80, 80, 81,
		0, 24, 31, 31, 32,
		1, 0, 40, 40, 41,
		1, 1, 42, 42, 43,
		1, 2, 44, 44, 45,
		1, 3, 46, 46, 47,
		1, 4, 48, 48, 49,
		1, 5, 50, 50, 51,
		1, 6, 52, 52, 53,
		1, 7, 54, 54, 55,
		1, 8, 56, 56, 57,
		1, 9, 58, 58, 59,
		1, 10, 60, 60, 61,
		1, 11, 62, 62, 63,
		1, 12, 64, 64, 65,
		1, 13, 66, 66, 67,
		1, 14, 68, 68, 69,
		2, 3, 80, 80, 81,
	};

	public int category;

	public int group;

	public int index;

	public short nameId;

	public short titleId;

	public short descriptionId;

	/**
	 * Returns a new entry for the first row with this group and index, or null when none matches.
	 * Indexes have gaps, such as items 13 to 15. category is only copied into the entry.
	 */
	public static final MenuEntry find(int category, int group, int index) {
		for (int row = 0; row < ROWS.length; row += 5) {
			if (ROWS[row] == group && ROWS[row + 1] == index) {
				MenuEntry entry = new MenuEntry();
				entry.category = category;
				entry.group = group;
				entry.index = index;
				entry.nameId = ROWS[row + 2];
				entry.titleId = ROWS[row + 3];
				entry.descriptionId = ROWS[row + 4];
				return entry;
			}
		}
		return null;
	}
}
