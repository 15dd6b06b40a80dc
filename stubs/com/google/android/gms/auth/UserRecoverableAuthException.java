// Stand-in for Google Play services' UserRecoverableAuthException, which is not served.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	/** The screen where the person can allow what was asked. */
	public Intent getIntent() {
		return intent;
	}
}
