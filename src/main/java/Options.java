/**
 * The view options that the debug menu switches, and the level's object table.
 */
public final class Options {

	public static boolean drawShadows = true;

	public static boolean drawParticles = true;

	public static boolean drawSky = true;

	public static boolean drawWater = true;

	public static boolean drawEffects = true;

	public static boolean drawHud = true;

	public static boolean drawFog = true;

	/**
	 * One bit a layer: terrain, characters, props, sprites, roofs (and bit 5).
	 */
	public static int layerMask = 63;

	/**
	 * The text id of the level's title.
	 */
	public static int titleId;

	/**
	 * A word per level object: its message id in the low byte, its data above.
	 */
	public static int[] objectData = new int[1];

	public static int cacheSize;

	public static int poolUsed;

	public static int poolSize;

	public static int fadeLevel;

	public static int fadeStep;

	public static int fadeStart;

	public static boolean fading;

	public static int slideAngle;

	public static int slideOffset;

	public static int slideStart;
}
