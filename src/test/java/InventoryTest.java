/*
 * Drives the inventory menus with Host key presses and checks menu ids, drawn rows and Player
 * state after each step. openItems is the shared way in: it starts play, opens the pause menu with
 * the left soft key and walks through Inventory to Items, asserting menu 72 and then 75. Tests
 * that call it begin on the item list with the starting inventory, where the medkit count is 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InventoryTest {

	private static void openItems() throws Exception {
		Host.play();
		Host.press(Host.LEFT_SOFT);
		Host.choose("Inventory");
		assertEquals(72, MenuScreen.menuId);
		Host.choose("Items");
		assertEquals(75, MenuScreen.menuId);
	}

	@Test
	public void usingAMedkitLowersItsCount() throws Exception {
		openItems();
		// Stat 0 is set to 50 so that the 25 a medkit heals shows up as 75, while the medkit count
		// falls from 2 to 1.
		Player.stats.values[0] = 50;
		Host.choose("Medkit");
		assertEquals(77, MenuScreen.menuId);
		assertTrue(Host.rows(), Host.rows().startsWith("Use Medkit?\n"));
		Host.press(Host.FIRE);
		assertEquals(75, MenuScreen.menuId);
		assertEquals(1, Player.inventory[0]);
		assertEquals(75, Player.stats.get(0));
		assertTrue(Host.rows(), Host.rows().contains("Medkit=1\n"));
	}

	@Test
	public void withoutItemsTheListSaysSoAndCratesOpenOnlyAtATerminal() throws Exception {
		openItems();
		// Clearing the medkit count and redrawing menu 75 must leave only the heading and the
		// empty-list row.
		Player.inventory[0] = 0;
		MenuScreen.switchMenu(75);
		assertEquals("Items\nNo items\n", Host.rows());
		Host.press(Host.RIGHT_SOFT);
		// Item 16 is the supply crate: choosing it from menu 72 and pressing Fire opens 79 and
		// keeps the crate, and the next Fire returns to 72.
		Player.giveItem(0, 16, 1, false);
		MenuScreen.switchMenu(72);
		Host.choose("Supply crate");
		Host.press(Host.FIRE);
		assertEquals(79, MenuScreen.menuId);
		assertEquals(1, Player.inventory[16]);
		Host.press(Host.FIRE);
		assertEquals(72, MenuScreen.menuId);
	}

	@Test
	public void shellsAskToBeUsedAndToolsStayForTheTerminal() throws Exception {
		openItems();
		// Item 3 is the decoder chip: Fire on it opens 81 without spending it, and MastermindTest
		// spends it at a terminal instead.
		Player.giveItem(0, 3, 1, false);
		MenuScreen.switchMenu(75);
		Host.choose("Decoder chip");
		Host.press(Host.FIRE);
		assertEquals(81, MenuScreen.menuId);
		assertEquals(1, Player.inventory[3]);
		Host.press(Host.FIRE);
		assertEquals(75, MenuScreen.menuId);
		// Ammo slot 3 and bit 4 of weaponMask are set before menu 72 is reopened, so that a Shells
		// row is listed there and its prompt leads to 82.
		Player.ammo[3] = 25;
		Player.weaponMask |= 4;
		MenuScreen.switchMenu(72);
		Host.choose("Shells");
		assertTrue(Host.rows(), Host.rows().startsWith("Use Shells?\n"));
		Host.press(Host.FIRE);
		assertEquals(82, MenuScreen.menuId);
	}

	@Test
	public void thePauseMenuKeepsTheInventoryCursorApart() throws Exception {
		Host.play();
		// Up moves the pause menu's cursor, and one row is entered and left again. Two Downs from
		// the restored position must then land on Inventory, so the submenu's cursor must not
		// carry over.
		Host.press(Host.LEFT_SOFT);
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT_SOFT);
		Host.press(Host.DOWN, 2);
		Host.press(Host.FIRE);
		assertEquals(72, MenuScreen.menuId);
	}

	@Test
	public void equippingAWeaponMarksItAndTheHackingRigLocksTheOthers() throws Exception {
		Host.play();
		Host.press(Host.LEFT_SOFT);
		Host.choose("Inventory");
		Host.choose("Weapons");
		assertEquals(73, MenuScreen.menuId);
		// In menu 73 the pistol is row 3 with flags 1024 | 32.
		assertEquals(1024 | 32, Host.row(3).flags);
		assertEquals("Pistol", Host.text(Host.row(3).labelId));
		// Choosing Fists equips weapon 0 and goes back to GameScreen state 4.
		Host.choose("Fists");
		assertEquals(4, GameScreen.state);
		assertEquals(0, Player.stats.weapon);
		// The bit for weapon 14 is set before equipWeapon(14). After that, row 2 must read 4 | 32
		// and row 4 keep 1024 | 32.
		Player.weaponMask |= 1 << 14;
		Player.equipWeapon(14);
		MenuScreen.switchMenu(73);
		assertEquals(4 | 32, Host.row(2).flags);
		assertEquals(1024 | 32, Host.row(4).flags);
	}

	@Test
	public void detailPagesShowTitleDescriptionAndWeaponStats() throws Exception {
		openItems();
		// The left soft key opens detail page 71 for the row under the cursor, here the medkit.
		Host.press(Host.LEFT_SOFT);
		assertEquals(71, MenuScreen.menuId);
		assertTrue(Host.rows(), Host.rows().startsWith("Medkit\n\nHeals 25 health.\n"));
		// Two backs go from 71 through 75 to 72, where Weapons can be chosen.
		Host.press(Host.RIGHT_SOFT);
		Host.press(Host.RIGHT_SOFT);
		Host.choose("Weapons");
		Host.point("Pistol");
		Host.press(Host.LEFT_SOFT);
		// The pistol page adds two lines of weapon stats after the title and description.
		assertTrue(Host.rows(), Host.rows().contains("Pistol\n\nA light sidearm.\n\nDamage 12, rate 3\nRange 20, clip 12\n"));
	}
}
