// Stand-in for Google Play services' GoogleAuthUtil, which is not served: an opaque token made here, with no network.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	/** An opaque token for this account and scope, the same each time they are asked for. */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		// Nothing is fetched or thrown in this stub, unlike Play services.
		return UUID.nameUUIDFromBytes((accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
