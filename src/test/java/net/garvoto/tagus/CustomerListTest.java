/*
 * Checks the customer list opened from MainActivity's menu. The toolbar search filters rows, and
 * each row's popup offers actions by status and by the salesOrder setting. A reused row must drop
 * stale text. The visit dialog requires notes before it records a visit with km, parking cost and
 * location on the stub server. openList and rowMenu are shared with CustomerFormTest.
 */
package net.garvoto.tagus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import net.garvoto.android.tagus.R;
import net.garvoto.tagus.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class CustomerListTest extends AppTestBase {

    static RecyclerView openList(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.customer);
        // current idles first, so the list fragment's transaction has been committed before its
        // view is read.
        return current(main).getView().findViewById(R.id.recyclerView);
    }

    /** Opens the menu of the row that shows the name. */
    static List<String> rowMenu(RecyclerView rows, String nama, String click) {
        idle();
        // Only rows attached as child views are searched, so the row must be on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txtNama)).getText().toString().equals(nama)) {
                rows.getChildAt(i).findViewById(R.id.btnMore).performClick();
                return popup(click);
            }
        }
        throw new AssertionError("no row " + nama);
    }

    @Test
    public void searchAndTheRowMenuByStatusAndSetting() throws Exception {
        MainActivity main = startMain(false);
        RecyclerView rows = openList(main);
        // The stub data holds three customers.
        assertEquals(3, rows.getAdapter().getItemCount());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("sejahtera", false);
        assertEquals(1, rows.getAdapter().getItemCount());
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("", false);
        assertEquals(3, rows.getAdapter().getItemCount());

        // status 1: edit only; status 2: visit too, and sales when the setting is on
        assertEquals(List.of("Ubah"), rowMenu(rows, "Toko Sejahtera", null));
        assertEquals(List.of("Ubah", "Kunjungan"), rowMenu(rows, "Toko Makmur", null));
        // The menu reads the setting each time it opens, so the change shows without reopening the
        // list.
        app.getSharedPreferences("tagUs", Context.MODE_PRIVATE).edit().putBoolean("salesOrder", true).commit();
        assertEquals(List.of("Ubah", "Kunjungan", "Sales order"), rowMenu(rows, "Toko Makmur", null));

        // a row reused for Toko Sejahtera, whose al3 is null, keeps no text of Toko Makmur
        idle();
        RecyclerView.ViewHolder reused = rows.findViewHolderForAdapterPosition(0);
        assertEquals("Jawa Timur", ((TextView) reused.itemView.findViewById(R.id.txtAlamat3)).getText().toString());
        // Binds position 2 into the holder of position 0 directly, as a scrolling list would when
        // reusing a row.
        rows.getAdapter().bindViewHolder(reused, 2);
        assertEquals("", ((TextView) reused.itemView.findViewById(R.id.txtAlamat3)).getText().toString());
    }

    @Test
    public void visitNeedsNotesAndIsRecorded() throws Exception {
        MainActivity main = startMain(false);
        rowMenu(openList(main), "Warung Bu Tini", "Kunjungan");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing has been recorded before the first submit.
        assertEquals(0, server.visits.size());
        // With empty notes the error is set and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText notes = dialog.findViewById(R.id.txtKeterangan);
        assertEquals("Silahkan input keterangan", notes.getError());
        assertTrue(dialog.isShowing());

        notes.setText("Stok sabun habis");
        ((EditText) dialog.findViewById(R.id.txtKM)).setText("12");
        ((EditText) dialog.findViewById(R.id.txtBiayaParkir)).setText("2000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Kunjungan telah disimpan", alertText());
        JSONObject visit = server.visits.get(0);
        // The visit is sent under the customer's code, C002, for Warung Bu Tini.
        assertEquals("C002", visit.getString("cust"));
        assertEquals("Stok sabun habis", visit.getString("keterangan"));
        assertEquals("12", visit.getString("km"));
        assertEquals("2000", visit.getString("biayaParkir"));
        // The latitude is the device's fix from AppTestBase.
        assertEquals(-7.25, visit.getDouble("latitude"), 1e-9);
    }
}
