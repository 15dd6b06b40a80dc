// Stand-in for Google Play services' Status, which is not served.
package com.google.android.gms.common.api;

public class Status {
	private final String message;

	public Status(String message) {
		this.message = message;
	}

	public String getStatusMessage() {
		return message;
	}
}
