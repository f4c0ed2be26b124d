/*
 * Drives AddCustomerFragment through MainActivity. It checks the validation messages of an
 * incomplete form, photo picks from the camera and the gallery, and saving new and edited
 * customers to the stub server until they show in the list. It also checks a back press while a
 * save is still running. pickPhoto and captureNothing act the part of the user and of the camera
 * app.
 */
package net.garvoto.tagus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import net.garvoto.android.tagus.R;
import net.garvoto.tagus.activity.MainActivity;
import net.garvoto.tagus.fragment.AddCustomerFragment;
import net.garvoto.tagus.fragment.CustomerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CustomerFormTest extends AppTestBase {
    /**
     * A real JPEG from the stub server's data, used both as camera output and as the gallery pick.
     */
    private static final File JPEG = new File("stubs/server/foto/C001.jpg");

    /** Picks a photo for the slot: 0 from the camera, 1 from the gallery, as the user would. */
    static void pickPhoto(MainActivity main, Fragment form, int slot, int source) throws Exception {
        form.getView().findViewById(slot).performClick();
        // Tapping the slot opens a chooser; item 0 is the camera, item 1 the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent data = null;
        if (source == 0) {
            // The camera request must carry a content Uri from the app's own FileProvider
            // authority.
            Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("net.garvoto.android.tagus.provider", output.getAuthority());
            // the camera writes the photo where the app's FileProvider points it
            File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tagus.jpg");
            assertTrue(output.getPath().endsWith("/tagus.jpg"));
            // REPLACE_EXISTING because an earlier pick or capture in the same test may have left
            // the file.
            Files.copy(JPEG.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // A gallery result carries the chosen image's Uri; a camera result carries no data.
            data = new Intent().setData(Uri.fromFile(JPEG));
        }
        // Answers the very request that was started, with RESULT_OK, as the other app would.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
        // A BitmapDrawable in the slot shows the picked photo was decoded and set.
        assertTrue(((ImageView) form.getView().findViewById(slot)).getDrawable() instanceof BitmapDrawable);
    }

    /** The camera comes back OK but wrote no photo; the alert's text is returned. */
    static String captureNothing(MainActivity main, Fragment form, int slot) throws Exception {
        form.getView().findViewById(slot).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Removing the file means the camera's OK result has no photo behind it.
        new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tagus.jpg").delete();
        // decoded as on a device: no file gives no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        return alertText();
    }

    @Test
    public void newCustomerNeedsNameAddressAndPhotoThenShowsInTheList() throws Exception {
        MainActivity main = startMain(false);
        RecyclerView rows = CustomerListTest.openList(main);
        main.findViewById(R.id.btnNew).performClick();
        AddCustomerFragment form = (AddCustomerFragment) current(main);
        assertEquals("Tambah customer", main.getTitle().toString());

        // An empty submit raises the photo alert and sets errors on both name and address in the
        // same pass.
        form.getView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("Silahkan pilih foto", alertText());
        EditText nama = form.getView().findViewById(R.id.txtNama);
        assertEquals("Silahkan input nama", nama.getError());
        assertEquals("Silahkan input alamat", ((EditText) form.getView().findViewById(R.id.txtAlamat)).getError());

        nama.setText("Toko Abadi");
        ((EditText) form.getView().findViewById(R.id.txtAlamat)).setText("Jl. Veteran 3");
        form.getView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("Silahkan pilih foto", alertText());

        // A camera that returns nothing gives the same alert as no photo picked.
        assertEquals("Silahkan pilih foto", captureNothing(main, form, R.id.imgFoto));
        pickPhoto(main, form, R.id.imgFoto, 0);
        pickPhoto(main, form, R.id.imgFoto2, 1);
        form.getView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("Customer telah disimpan", alertText());

        // The stub server starts with three customers, so the new one is at index 3.
        JSONObject saved = server.getCustomers().get(3);
        assertEquals("Toko Abadi", saved.getString("nama"));
        // The latitude comes from the GPS fix set in AppTestBase.
        assertEquals(-7.25, saved.getDouble("latitude"), 1e-9);
        // A new customer is saved with status 2, the status the list test shows with visit and
        // sales options.
        assertEquals(2, saved.getInt("status"));
        assertFalse(saved.isNull("foto2"));
        // After saving, the form leaves to the list, which shows the new row and the "Customer"
        // title again.
        assertTrue(current(main) instanceof CustomerFragment);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Customer", main.getTitle().toString());
    }

    @Test
    public void editingAnUnlockedCustomerShowsInTheList() throws Exception {
        MainActivity main = startMain(false);
        RecyclerView rows = CustomerListTest.openList(main);
        // Toko Sejahtera is the status 1 customer in the list test, offering only "Ubah".
        CustomerListTest.rowMenu(rows, "Toko Sejahtera", "Ubah");
        AddCustomerFragment form = (AddCustomerFragment) current(main);
        assertEquals("Ubah customer", main.getTitle().toString());
        // no coordinates and no photo 1 yet: nothing is locked
        EditText nama = form.getView().findViewById(R.id.txtNama);
        assertTrue(nama.isEnabled());
        assertTrue(form.getView().findViewById(R.id.imgFoto).isEnabled());
        nama.setText("Toko Sejahtera Baru");
        form.getView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("Customer telah disimpan", alertText());

        // Index 2 of the server's customers is the row that was edited.
        assertEquals("Toko Sejahtera Baru", server.getCustomers().get(2).getString("nama"));
        idle();
        // rowMenu throws when no row shows the name; a null click only opens the menu.
        assertNotNull(CustomerListTest.rowMenu(rows, "Toko Sejahtera Baru", null));
    }

    @Test
    public void backWhileSavingLeavesTheFormQuietly() throws Exception {
        MainActivity main = startMain(false);
        CustomerListTest.rowMenu(CustomerListTest.openList(main), "Toko Sejahtera", "Ubah");
        Fragment form = current(main);
        ((EditText) form.getView().findViewById(R.id.txtNama)).setText("Toko Sejahtera Dua");
        form.getView().findViewById(R.id.btnSubmit).performClick();
        // Back is pressed before the save's reply arrives.
        main.onBackPressed();
        // the reply reaches a form no longer on screen
        waitFor(() -> server.getCustomers().get(2).getString("nama").equals("Toko Sejahtera Dua"));
        // The pause gives a late callback time to run; the test passes only if it neither crashes
        // nor leaves the list.
        Thread.sleep(300);
        idle();
        assertTrue(current(main) instanceof CustomerFragment);
    }
}
