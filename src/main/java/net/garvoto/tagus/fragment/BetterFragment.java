package net.garvoto.tagus.fragment;

import android.support.v4.app.Fragment;

import net.garvoto.tagus.activity.MainActivity;

/**
 * Base of every screen that MainActivity shows.
 */
public class BetterFragment extends Fragment {

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Called by MainActivity on a back press; true when the screen consumed it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The text of MainActivity's search field, on every change.
     */
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
