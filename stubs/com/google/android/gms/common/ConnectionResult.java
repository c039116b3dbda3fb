// Stand-in for Google Play Services' ConnectionResult, which Maven Central does not serve.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
