// Stand-in for Google Play services' GoogleSignInOptions, which is not served: the account chooser
// that stands in for sign-in always gives the account's e-mail, so there is nothing to choose.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		/**
		 * No-op here; Play services adds the email scope.
		 */
		public Builder requestEmail() {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
