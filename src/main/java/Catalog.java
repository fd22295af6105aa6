/**
 * The weapon table and the level's alert settings.
 */
public final class Catalog {

	public static int alertsEnabled = 1;

	public static boolean showIds;

	public static int[] ranges = { 24 };

	/**
	 * Nine ints a weapon: damage, rate, range, clip, ammo index (0 for none), spread, weight,
	 * sound and sprite.
	 */
	public static int[] weaponData = {
		5, 2, 1, 0, 0, 0, 0, 0, 0,
		12, 3, 20, 12, 1, 2, 1, 1, 1,
		30, 1, 8, 6, 3, 8, 3, 2, 2,
		10, 8, 15, 30, 1, 4, 2, 3, 3,
		25, 2, 40, 10, 1, 1, 3, 4, 4,
		80, 1, 30, 1, 4, 6, 5, 5, 5,
		15, 2, 25, 5, 5, 1, 1, 6, 6,
		60, 1, 15, 1, 6, 9, 1, 7, 7,
		20, 2, 4, 10, 2, 1, 1, 8, 8,
		35, 1, 35, 1, 5, 1, 2, 9, 9,
		8, 10, 6, 50, 2, 9, 4, 10, 10,
		40, 3, 30, 20, 2, 2, 4, 11, 11,
		90, 1, 60, 4, 2, 0, 5, 12, 12,
		15, 12, 20, 99, 1, 6, 6, 13, 13,
		0, 1, 2, 0, 7, 0, 1, 14, 14,
	};

	/**
	 * The stats page of a weapon, below its description.
	 */
	public static final TextBuilder loadExtra(int weapon) {
		// Valid weapons are 0 to 14. Only the first four values become the text's arguments, in
		// this order.
		TextBuilder text = TextBuilder.obtain();
		TextBuilder.clearArgs();
		// A weapon's row starts at weapon * 9, so weapon 1 gives 12, 3, 20 and 12.
		TextBuilder.pushNumber(weaponData[weapon * 9]);
		TextBuilder.pushNumber(weaponData[weapon * 9 + 1]);
		TextBuilder.pushNumber(weaponData[weapon * 9 + 2]);
		TextBuilder.pushNumber(weaponData[weapon * 9 + 3]);
		TextBuilder.load((short) 1, (short) 90, text);
		return text;
	}
}
