// Stand-in for Google Play services' Wallet PaymentData, which is not served. The Google Pay sheet
// (see NCPGooglePay.requestPayment) returns the payment data as JSON under EXTRA_PAYMENT_DATA.
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {
	public static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PAYMENT_DATA";

	private final String json;

	private PaymentData(String json) {
		this.json = json;
	}

	/** Null when the Intent holds no payment data. */
	public static PaymentData getFromIntent(Intent data) {
		String json = data == null ? null : data.getStringExtra(EXTRA_PAYMENT_DATA);
		return json == null ? null : new PaymentData(json);
	}

	public String toJson() {
		return json;
	}
}
