/*
 * Checks the map screen's markers and info windows. map reads the GoogleMap from the
 * SupportMapFragment through a one-element array, and names reads the customer name from each
 * marker's tag. The tests check which customers get markers, search filtering, the info window's
 * text and photo, and a re-fetch after a customer is added on the server. They also cover editing
 * from the info window and a recreation while a re-fetch is running.
 */
package net.garvoto.tagus;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import net.garvoto.android.tagus.R;
import net.garvoto.library.network.Http;
import net.garvoto.tagus.activity.MainActivity;
import net.garvoto.tagus.fragment.AddCustomerFragment;
import net.garvoto.tagus.fragment.PetaFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class PetaTest extends AppTestBase {

    private static GoogleMap map(MainActivity main) {
        // The one-element array lets the callback store its result, since a lambda may only
        // capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapContainer)).getMapAsync(m -> map[0] = m);
        // This is null if getMapAsync has not run the callback by the time it returns.
        return map[0];
    }

    private static List<String> names(GoogleMap map) {
        List<String> names = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Each marker's tag is an Object array whose first element is the customer's
            // JSONObject; only "nama" is read from it.
            names.add(((JSONObject) ((Object[]) marker.getTag())[0]).optString("nama"));
        }
        return names;
    }

    private static String text(Marker marker, int id) {
        // The info window must have been shown first, since its view is what is read.
        return ((TextView) marker.getInfoWindowView().findViewById(id)).getText().toString();
    }

    @Test
    public void markersSearchInfoWindowAndRefetch() throws Exception {
        MainActivity main = startMain(true);
        GoogleMap map = map(main);
        // C003 has no coordinates and no photo: status 1, no marker
        assertEquals(List.of("Toko Makmur", "Warung Bu Tini"), names(map));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.search).isVisible());
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("WARUNG", false);
        // The search ignores case: "WARUNG" still matches "Warung Bu Tini" and drops "Toko
        // Makmur".
        assertEquals(List.of("Warung Bu Tini"), names(map));

        Marker marker = map.getMarkers().get(0);
        marker.showInfoWindow();
        assertEquals("Warung Bu Tini", text(marker, R.id.txtNama));
        assertEquals("Jl. Diponegoro 5", text(marker, R.id.txtAlamat));
        assertEquals("Surabaya", text(marker, R.id.txtAlamat2));
        // photo 1 arrives and the window is drawn again with it
        waitFor(() -> ((ImageView) marker.getInfoWindowView().findViewById(R.id.imgFoto)).getDrawable() instanceof BitmapDrawable);

        // a new status-2 customer on the server shows after the button re-fetches
        Http add = new Http("http://localhost/addCustomer.php", null, null);
        add.setMethod(Http.HTTP_METHOD_POST);
        for (String[] p : new String[][] {{"uname", "budi"}, {"nama", "Toko Baru"}, {"al", "Jl. Baru 1"},
                {"latitude", "-7.3"}, {"longitude", "112.7"}, {"foto1", "/9j/4AAQ"}}) {
            add.addParameter(p[0], p[1]);
        }
        add.run();
        main.findViewById(R.id.btnNew).performClick();
        // Two earlier markers plus the new customer make three.
        waitFor(() -> map.getMarkers().size() == 3);
    }

    @Test
    public void editFromTheInfoWindowShowsTheNewValuesInIt() throws Exception {
        MainActivity main = startMain(true);
        GoogleMap map = map(main);
        Marker marker = map.getMarkers().get(0);
        marker.showInfoWindow();
        // Clicking the info window opens that customer's edit form.
        map.clickInfoWindow(marker);

        AddCustomerFragment form = (AddCustomerFragment) current(main);
        EditText nama = form.getView().findViewById(R.id.txtNama);
        assertEquals("Toko Makmur", nama.getText().toString());
        // The name field is disabled when editing; setText below still changes it, because being
        // disabled only blocks user input.
        assertFalse(nama.isEnabled());
        nama.setText("Toko Makmur Jaya");
        ((EditText) form.getView().findViewById(R.id.txtAlamat)).setText("Jl. Pahlawan 14");
        form.getView().findViewById(R.id.btnSubmit).performClick();

        assertEquals("Customer telah disimpan", alertText());
        assertTrue(current(main) instanceof PetaFragment);
        // After the save and the return to the map, the same marker's window is open again and
        // shows the edited values.
        assertTrue(marker.isInfoWindowShown());
        assertEquals("Toko Makmur Jaya", text(marker, R.id.txtNama));
        assertEquals("Jl. Pahlawan 14", text(marker, R.id.txtAlamat));
    }

    @Test
    public void turningWhileTheButtonReFetchesShowsTheMapAgain() throws Exception {
        MainActivity main = startMain(true);
        // btnNew starts a re-fetch, and the activity is recreated before its reply is handled.
        main.findViewById(R.id.btnNew).performClick();
        // the reply reaches the map of the screen before the turn
        MainActivity turned = mainController.recreate().get();
        // Customers must reach the new instance's map and the latest dialog must no longer be
        // showing before the screen counts as settled.
        waitFor(() -> turned.getCustomersMap().length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(current(turned) instanceof PetaFragment);
    }
}
