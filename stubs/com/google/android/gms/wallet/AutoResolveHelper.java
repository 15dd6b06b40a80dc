// Stand-in for Google Play services' Wallet AutoResolveHelper, which is not served. The Google Pay sheet
// (see NCPGooglePay.requestPayment) answers an error with RESULT_ERROR and the message under EXTRA_STATUS_MESSAGE.
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public final class AutoResolveHelper {
	public static final int RESULT_ERROR = 1;
	public static final String EXTRA_STATUS_MESSAGE = "com.google.android.gms.wallet.STATUS_MESSAGE";

	private AutoResolveHelper() {
	}

	public static Status getStatusFromIntent(Intent data) {
		// Status carries only the message here, with no status code.
		return new Status(data.getStringExtra(EXTRA_STATUS_MESSAGE));
	}
}
