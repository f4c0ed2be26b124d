/* Stand-in for Google Play services (no Play services app exists here): it renders nothing and sends nothing, it only lets the app's code run. */
package com.google.android.gms.maps;

/** The platform-fragment map; BetterMapFragment extends it. */
public class MapFragment extends android.app.Fragment {
}
