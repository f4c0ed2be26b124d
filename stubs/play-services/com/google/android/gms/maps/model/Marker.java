/* Stand-in for Google Play services (no Play services app exists here): it renders nothing and sends nothing, it only lets the app's code run. */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/** A marker whose info window is asked of the map's InfoWindowAdapter, as the real map does. */
public final class Marker {
    private final GoogleMap mMap;
    private final LatLng mPosition;
    private Object mTag;
    private View mInfoWindow;

    public Marker(GoogleMap map, LatLng position) {
        mMap = map;
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
        View window = adapter == null ? null : adapter.getInfoWindow(this);
        if (window == null && adapter != null) {
            window = adapter.getInfoContents(this);
        }
        mInfoWindow = window;
    }

    public void hideInfoWindow() {
        mInfoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindow != null;
    }

    /** The view of the shown info window, or null. */
    public View getInfoWindowView() {
        return mInfoWindow;
    }
}
