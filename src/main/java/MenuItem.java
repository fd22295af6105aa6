/**
 * A row of a menu: label, value and description text ids, flags, and the action with its param.
 */
public final class MenuItem {

	public int labelId;

	public int valueId;

	public int descriptionId;

	public int flags;

	public int action;

	public int param;

	public final void init(int label, int value, int itemFlags) {
		// The action and param stay 0, and the description is the empty text.
		initFull(label, value, itemFlags, 0, 0, MenuScreen.emptyTextId);
	}

	public final void initFull(int label, int value, int itemFlags, int itemAction, int itemParam, int description) {
		labelId = label;
		valueId = value;
		flags = itemFlags;
		action = itemAction;
		param = itemParam;
		descriptionId = description;
	}

	/**
	 * The description, wrapped to the in-game width, four lines at most.
	 */
	public final void describe(TextBuilder text) {
		TextBuilder.loadById(descriptionId, text);
		text.wrap(GameScreen.gameTextWidth);
		// The description is cut to four lines of 30 chars at the default width.
		while (text.lineCount() > 4) {
			text.removeLastLine();
		}
	}
}
