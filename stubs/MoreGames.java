/**
 * STAND-IN for the operator's more-games portal, an outside service: it is not available here.
 */
final class MoreGames {

	public final boolean isAvailable() {
		return false;
	}

	/**
	 * Says that the portal is not available and goes back to the main menu.
	 */
	public final void open() {
		System.out.println("more games: the service is not available");
		MenuScreen.switchMenu(3);
	}
}
