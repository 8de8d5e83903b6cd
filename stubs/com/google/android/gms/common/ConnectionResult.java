/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base).
 * The real library needs the Google Play services app, which no machine here has.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
