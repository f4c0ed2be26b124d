/*
 * A MapFragment that casts its host to MainActivity and always returns false from onBackPressed.
 */
package net.garvoto.tagus.fragment;

import com.google.android.gms.maps.MapFragment;

import net.garvoto.tagus.activity.MainActivity;

public class BetterMapFragment extends MapFragment {

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public boolean onBackPressed() {
        return false;
    }
}
