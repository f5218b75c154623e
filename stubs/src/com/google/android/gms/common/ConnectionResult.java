// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): only the
// SUCCESS code the callers compare against. Not the real library.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
