/**
 * STAND-IN for the level engine's characters and objects, with only what SpriteSheet reads. The
 * level stand-in has none, so Player.target stays null.
 */
final class Combatant {

	public Combatant vitals;

	public Combatant health;

	public Combatant info;

	public byte type;

	public byte subType;

	public byte mode;

	public short nameId;

	public short altNameId;

	public int state;

	public int nameCode;

	public int current;

	public int most;

	public boolean wide;

	public int x;

	public int y;

	/**
	 * 0 the current value, 1 the most.
	 */
	public final int value(int which) {
		return which == 0 ? current : most;
	}

	public final boolean isWide() {
		return wide;
	}

	public final int distanceTo(int px, int py) {
		return Math.abs(x - px) + Math.abs(y - py);
	}
}
