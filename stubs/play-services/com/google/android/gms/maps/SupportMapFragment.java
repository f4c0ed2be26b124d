/* Stand-in for Google Play services (no Play services app exists here): it renders nothing and sends nothing, it only lets the app's code run. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A map screen that draws nothing; getMapAsync hands over its GoogleMap once it is attached. */
public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;
    private OnMapReadyCallback mCallback;

    public void getMapAsync(OnMapReadyCallback callback) {
        mCallback = callback;
        if (getContext() != null) {
            ready();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mCallback != null) {
            ready();
        }
    }

    private void ready() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        OnMapReadyCallback callback = mCallback;
        mCallback = null;
        callback.onMapReady(mMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
