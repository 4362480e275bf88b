// Stand-in for Google Play services, used only to compile and run the SDK here.
package com.google.android.gms.common;

/** Result codes of the Play services availability check. */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
