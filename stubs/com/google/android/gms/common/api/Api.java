// Stand-in for Google Play services' Api, which is not served: names an API that a client adds.
package com.google.android.gms.common.api;

public class Api<O> {
}
