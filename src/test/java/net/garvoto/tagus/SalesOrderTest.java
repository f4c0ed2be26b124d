/*
 * Covers sales order lines and submission. openLines opens a customer row's "Sales order" menu
 * through CustomerListTest's helpers, which lands on SalesOrderDetailFragment. There btnNew opens
 * a line dialog, btnNext opens AddSalesOrderFragment and btnSubmit sends the order. The dialog and
 * line helpers call idle before reading the latest dialog or a row. sign feeds a touch stroke to
 * the signature view, because a signature is needed to submit. An order without lines also needs a
 * photo. The server's recorded orders and visits are then checked.
 */
package net.garvoto.tagus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.garvoto.android.tagus.R;
import net.garvoto.tagus.activity.MainActivity;
import net.garvoto.tagus.fragment.AddSalesOrderFragment;
import net.garvoto.tagus.fragment.CustomerFragment;
import net.garvoto.tagus.fragment.SalesOrderDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SalesOrderTest extends AppTestBase {

    /**
     * Uses CustomerListTest's static helpers, so changes to how the list or row menu opens must
     * keep both tests working.
     */
    private SalesOrderDetailFragment openLines(MainActivity main, String nama) {
        CustomerListTest.rowMenu(CustomerListTest.openList(main), nama, "Sales order");
        return (SalesOrderDetailFragment) current(main);
    }

    private static AlertDialog dialog() {
        // idle runs first so that the dialog opened by the last click is the one returned.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String line(RecyclerView rows, int i) {
        idle();
        // Rows are taken by child index, which matches line order only while every row is laid out
        // on screen.
        View row = rows.getChildAt(i);
        // Gives e.g. "Sampo x 3.0": the quantity as the row displays it.
        return ((TextView) row.findViewById(R.id.txtBarang)).getText() + " x " + ((TextView) row.findViewById(R.id.txtQty)).getText();
    }

    /**
     * One stroke: down at (10,10), five moves each 30 right and 15 down, ending at (160,85) at i =
     * 5, then up there 120 ms after the start.
     */
    private static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 30, 10 + i * 15, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 160, 85, 0));
    }

    @Test
    public void linesAddEditDeleteAndBackAsksFirst() throws Exception {
        MainActivity main = startMain(true);
        SalesOrderDetailFragment lines = openLines(main, "Toko Makmur");
        assertEquals("Detail sales order", main.getTitle().toString());
        RecyclerView rows = lines.getView().findViewById(R.id.recyclerView);

        // a line: goods searched and picked, quantity required
        main.findViewById(R.id.btnNew).performClick();
        AlertDialog add = dialog();
        Button barang = add.findViewById(R.id.btnBarang);
        // The goods button opens with a good already chosen, so a line can be added without
        // searching.
        assertEquals("Sabun Mandi 80 gr", barang.getText().toString());
        barang.performClick();
        AlertDialog search = dialog();
        ((EditText) search.findViewById(R.id.txtBarang)).setText("samp");
        ListView list = search.findViewById(R.id.list);
        // Of the three goods, only one matches "samp".
        assertEquals(1, list.getAdapter().getCount());
        // idle lays out the list so getChildAt(0) returns a view.
        idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Sampo", barang.getText().toString());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty quantity sets the field error and leaves the dialog open, which is why the same
        // dialog is used again below.
        assertEquals("Silahkan input qty", ((EditText) add.findViewById(R.id.txtQty)).getError());
        // typed, as a user does: the field's error goes
        ((EditText) add.findViewById(R.id.txtQty)).getText().append("3");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The quantity is shown as a decimal: 3 becomes "3.0".
        assertEquals("Sampo x 3.0", line(rows, 0));

        main.findViewById(R.id.btnNew).performClick();
        ((EditText) dialog().findViewById(R.id.txtQty)).setText("2");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Sabun Mandi 80 gr x 2.0", line(rows, 1));

        rows.getChildAt(0).findViewById(R.id.btnMore).performClick();
        popup("Ubah");
        // The edit dialog opens filled with the line's current quantity.
        assertEquals("3.0", ((EditText) dialog().findViewById(R.id.txtQty)).getText().toString());
        ((EditText) dialog().findViewById(R.id.txtQty)).setText("5");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Sampo x 5.0", line(rows, 0));

        rows.getChildAt(1).findViewById(R.id.btnMore).performClick();
        popup("Hapus");
        // Deleting the second line leaves one.
        assertEquals(1, rows.getAdapter().getItemCount());

        // with lines, back asks first: no stays, yes leaves
        main.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // assertSame: declining keeps the same fragment instance.
        assertSame(lines, current(main));
        main.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(current(main) instanceof CustomerFragment);
    }

    @Test
    public void salesOrderNeedsASignatureAndIsRecordedWithItsLines() throws Exception {
        MainActivity main = startMain(true);
        openLines(main, "Warung Bu Tini");
        main.findViewById(R.id.btnNew).performClick();
        ((EditText) dialog().findViewById(R.id.txtQty)).setText("4");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.btnNext).performClick();
        AddSalesOrderFragment form = (AddSalesOrderFragment) current(main);
        // The customer spinner opens on the customer the lines were opened for; its items are
        // JSONObjects.
        assertEquals("Warung Bu Tini", ((JSONObject) ((Spinner) main.findViewById(R.id.spCustomer)).getSelectedItem()).getString("nama"));

        main.findViewById(R.id.btnSubmit).performClick();
        // A submit without a signature is refused with this alert.
        assertEquals("Silahkan tanda tangan", alertText());
        sign(form.getView().findViewById(R.id.signature));
        ((EditText) main.findViewById(R.id.txtNotes)).setText("Kirim besok");
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Sales order telah disimpan", alertText());

        JSONObject order = server.salesOrders.get(0);
        // Warung Bu Tini is sent as C002 and its line's good as B001.
        assertEquals("C002", order.getString("cust"));
        assertEquals("Kirim besok", order.getString("catatan"));
        JSONArray details = order.getJSONArray("salesOrderDetails");
        assertEquals("B001", details.getJSONObject(0).getString("brg"));
        // The quantity is compared as a double with zero tolerance.
        assertEquals(4.0, details.getJSONObject(0).getDouble("qty"), 0);
        // the form and the lines are closed
        assertTrue(current(main) instanceof CustomerFragment);
    }

    @Test
    public void withoutLinesAPhotoIsNeeded() throws Exception {
        MainActivity main = startMain(true);
        openLines(main, "Toko Makmur");
        // btnNext opens the form even with no lines.
        main.findViewById(R.id.btnNext).performClick();
        AddSalesOrderFragment form = (AddSalesOrderFragment) current(main);
        sign(form.getView().findViewById(R.id.signature));
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Silahkan foto nota penjualan", alertText());

        // Getting no picture back from the camera leaves the same prompt.
        assertEquals("Silahkan foto nota penjualan", CustomerFormTest.captureNothing(main, form, R.id.imgFoto));
        CustomerFormTest.pickPhoto(main, form, R.id.imgFoto, 1);
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Sales order telah disimpan", alertText());
        // With the photo, an order with an empty salesOrderDetails array and a "foto" field is
        // accepted.
        assertEquals(0, server.salesOrders.get(0).getJSONArray("salesOrderDetails").length());
        assertTrue(server.salesOrders.get(0).has("foto"));
    }

    @Test
    public void turnedBeforeTheCustomersLoadTheFormAsksForACustomer() throws Exception {
        MainActivity main = startMain(true);
        openLines(main, "Toko Makmur");
        main.findViewById(R.id.btnNext).performClick();
        current(main);
        // Recreated right after the form opens; the submit below then asks for a customer even
        // though it has a signature and a photo.
        MainActivity turned = mainController.recreate().get();
        AddSalesOrderFragment form = (AddSalesOrderFragment) current(turned);
        sign(form.getView().findViewById(R.id.signature));
        CustomerFormTest.pickPhoto(turned, form, R.id.imgFoto, 1);
        turned.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Silahkan pilih customer", alertText());
    }

    @Test
    public void withoutALocationFixVisitAndOrderGoWithoutCoordinates() throws Exception {
        // No last GPS fix, so the visit and the order have no coordinates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity main = startMain(true);
        CustomerListTest.rowMenu(CustomerListTest.openList(main), "Warung Bu Tini", "Kunjungan");
        ((EditText) dialog().findViewById(R.id.txtKeterangan)).setText("Tutup");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Kunjungan telah disimpan", alertText());
        // The visit has no latitude key at all, rather than a null or zero value.
        assertFalse(server.visits.get(0).has("latitude"));

        openLines(main, "Warung Bu Tini");
        main.findViewById(R.id.btnNew).performClick();
        ((EditText) dialog().findViewById(R.id.txtQty)).setText("1");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.btnNext).performClick();
        sign(current(main).getView().findViewById(R.id.signature));
        main.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Sales order telah disimpan", alertText());
        // The same holds for the sales order.
        assertFalse(server.salesOrders.get(0).has("latitude"));
    }
}
