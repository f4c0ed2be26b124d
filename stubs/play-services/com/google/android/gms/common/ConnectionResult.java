/* Stand-in for Google Play services (no Play services app exists here): it renders nothing and sends nothing, it only lets the app's code run. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
