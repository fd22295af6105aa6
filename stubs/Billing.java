/**
 * STAND-IN for the store's billing service. The full game is not bought here: it answers unpaid,
 * so the game runs in trial mode. Only a test sets it paid.
 */
final class Billing {

	private static boolean paid;

	public static final boolean isPaid() {
		return paid;
	}

	static final void setPaidForTest(boolean bought) {
		paid = bought;
	}
}
