/**
 * STAND-IN for the level engine's frame buffer, with only the fields that SpriteSheet reads.
 */
final class DisplayCanvas {

	public static int width = 240;

	public static int height = 320;

	public static int[] pixels = new int[240 * 320];

	public static int scrollOffset;
}
