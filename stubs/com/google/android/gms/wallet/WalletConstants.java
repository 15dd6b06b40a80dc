// Stand-in for Google Play services' WalletConstants, which is not served: values of its own.
package com.google.android.gms.wallet;

public final class WalletConstants {
	/**
	 * Visa's and Mastercard's values differ from Wallet's.
	 */
	public static final int CARD_NETWORK_VISA = 1;
	public static final int CARD_NETWORK_MASTERCARD = 2;
	public static final int CARD_NETWORK_JCB = 3;
	public static final int TOTAL_PRICE_STATUS_FINAL = 1;

	private WalletConstants() {
	}
}
