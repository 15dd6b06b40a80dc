// Stand-in for Google Play services' sign-in entry point, which is not served. The sign-in screen is
// Android's own account chooser: the account picked there comes back as AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
	public static final SignInApi GoogleSignInApi = new SignInApi();

	private Auth() {
	}

	public static final class SignInApi {
		public Intent getSignInIntent(GoogleApiClient client) {
			// Returns Android's account chooser here, unlike Play services, which returns its own
			// sign-in screen.
			return AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
					null, null, null, null);
		}

		/** No Intent or no account in it: not a success. */
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			return new GoogleSignInResult(name == null ? null : new GoogleSignInAccount(name));
		}

		public PendingResult<Status> signOut(GoogleApiClient client) {
			// Answers at once and changes nothing here, unlike Play services.
			return new PendingResult<>(new Status("Signed out."));
		}

		public PendingResult<Status> revokeAccess(GoogleApiClient client) {
			return new PendingResult<>(new Status("Access revoked."));
		}
	}
}
