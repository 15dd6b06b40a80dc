// Stand-in for Google Play services' ConnectionResult, which is not served.
package com.google.android.gms.common;

public class ConnectionResult {
}
