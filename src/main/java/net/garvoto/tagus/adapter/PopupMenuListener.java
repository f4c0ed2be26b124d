/*
 * Callback that receives the chosen popup menu item together with the object of the tapped row.
 */
package net.garvoto.tagus.adapter;

import android.view.MenuItem;

public interface PopupMenuListener {
    public void onMenuItemClick(MenuItem item, Object object);
}
