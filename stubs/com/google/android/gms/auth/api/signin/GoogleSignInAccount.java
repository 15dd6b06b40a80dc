// Stand-in for Google Play services' GoogleSignInAccount, which is not served.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String email;

	public GoogleSignInAccount(String email) {
		this.email = email;
	}

	/** The account chooser gives no display name. */
	public String getDisplayName() {
		return null;
	}

	public String getEmail() {
		return email;
	}
}
