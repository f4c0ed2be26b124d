/*
 * Walks MainActivity's navigation as a user would. The map screen comes first, the menu opens the
 * customer list, and the toolbar's search field filters that list. A form opened from the list is
 * closed by the home arrow, and back returns to the map. After recreation the list screen and its
 * search field come back. Each step checks the toolbar title, the search item's visibility or the
 * navigation icon. A second test checks that starting the main screen produces a push registration
 * on the test server under the expected key.
 */
package net.garvoto.tagus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import net.garvoto.android.tagus.R;
import net.garvoto.tagus.activity.MainActivity;
import net.garvoto.tagus.fragment.AddCustomerFragment;
import net.garvoto.tagus.fragment.CustomerFragment;
import net.garvoto.tagus.fragment.PetaFragment;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void mapFirstListAStepAwaySearchAndBack() throws Exception {
        MainActivity main = startMain(true);
        assertTrue(current(main) instanceof PetaFragment);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Peta", toolbar.getTitle().toString());
        // The activity holds the three customers and three goods that the test server returns.
        assertEquals(3, main.getCustomers().length());
        assertEquals(3, main.getBarang().length());
        // The last location is waited for because it is not set as soon as startMain returns.
        waitFor(() -> main.getLastLocation() != null);

        // the map shows the search field once its menu is made
        waitFor(() -> toolbar.getMenu().findItem(R.id.search).isVisible());

        // clickMenuItem goes through the activity's options-menu handling, as a tap on the toolbar
        // item would.
        shadowOf(main).clickMenuItem(R.id.customer);
        CustomerFragment list = (CustomerFragment) current(main);
        assertEquals("Customer", toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.search).isVisible());
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        // With no query, all three customers are listed.
        assertEquals(3, rows.getAdapter().getItemCount());

        // the search field's text reaches the screen on show
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // submit is false, so only the text change drives the filter; two of the three names match
        // "toko".
        search.setQuery("toko", false);
        assertEquals(2, rows.getAdapter().getItemCount());

        // a form hides the search and shows the back arrow, which goes back
        main.findViewById(R.id.btnNew).performClick();
        // The form replaces the list as the current fragment.
        assertTrue(current(main) instanceof AddCustomerFragment);
        assertFalse(toolbar.getMenu().findItem(R.id.search).isVisible());
        assertNotNull(toolbar.getNavigationIcon());
        shadowOf(main).clickMenuItem(android.R.id.home);
        // assertSame: home returns to the same list fragment instance, not to a new one.
        assertSame(list, current(main));
        assertNull(toolbar.getNavigationIcon());

        // Back from the list goes to the map rather than leaving the activity.
        main.onBackPressed();
        assertTrue(current(main) instanceof PetaFragment);
        assertEquals("Peta", toolbar.getTitle().toString());

        // turning the phone with the list on screen shows the list again, its search field too
        shadowOf(main).clickMenuItem(R.id.customer);
        // recreate rebuilds the activity as a configuration change does; the new instance must
        // restore the list fragment and not fall back to the map.
        MainActivity turned = mainController.recreate().get();
        assertTrue(current(turned) instanceof CustomerFragment);
        Toolbar turnedToolbar = turned.findViewById(R.id.toolbar);
        waitFor(() -> turnedToolbar.getMenu().findItem(R.id.search).isVisible());
    }

    @Test
    public void registersForPush() throws Exception {
        startMain(false);
        // The registration is stored under this key and arrives some time after startMain, so it
        // is waited for.
        waitFor(() -> server.registrations.containsKey("356938035643809"));
        assertEquals("net.garvoto.android.tagus",
                server.registrations.get("356938035643809").getString("applicationId"));
        // Only the registration id's presence is checked, not its value.
        assertFalse(server.registrations.get("356938035643809").getString("registrationId").isEmpty());
    }
}
