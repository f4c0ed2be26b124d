/*
 * Opens the settings dialog from LoginActivity's menu and checks its first-start values. It
 * changes each control, saves, and checks Const.SERVER and the "tagUs" preferences. A fresh
 * LoginActivity then reopens the dialog to show that the saved values come back. open clicks the
 * menu item, calls idle, and returns the latest dialog.
 */
package net.garvoto.tagus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.garvoto.android.tagus.R;
import net.garvoto.tagus.activity.LoginActivity;
import net.garvoto.tagus.util.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    private AlertDialog open(LoginActivity login) {
        shadowOf(login).clickMenuItem(R.id.settings);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savedSettingsSetTheServerAndComeBack() {
        // No server is stored before this activity is built, unlike LoginTest.start.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = open(login);
        // first start: the defaults the launcher stored
        assertEquals("http://", ((EditText) dialog.findViewById(R.id.txtServer)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkSalesOrder)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkFri)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.chkSun)).isChecked());

        ((EditText) dialog.findViewById(R.id.txtServer)).setText("http://localhost");
        ((CheckBox) dialog.findViewById(R.id.chkSalesOrder)).setChecked(false);
        ((Spinner) dialog.findViewById(R.id.spLiveCycle)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.chkSun)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.chkFri)).setChecked(false);
        // Saving changes the server, a sales-order box, the spinner and two of the day boxes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Saving also sets the static Const.SERVER, not only the stored preference.
        assertEquals("http://localhost", Const.SERVER);
        SharedPreferences pref = app.getSharedPreferences("tagUs", Context.MODE_PRIVATE);
        // Days are stored as a comma-separated list; with Sunday checked and Friday unchecked
        // here, it reads "1,2,3,4,5".
        assertEquals("1,2,3,4,5", pref.getString("days", ""));
        // Spinner position 1 is stored as "B".
        assertEquals("B", pref.getString("liveCycle", ""));

        // A new activity must read back every changed value.
        dialog = open(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertEquals("http://localhost", ((EditText) dialog.findViewById(R.id.txtServer)).getText().toString());
        assertFalse(((CheckBox) dialog.findViewById(R.id.chkSalesOrder)).isChecked());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spLiveCycle)).getSelectedItemPosition());
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkSun)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.chkFri)).isChecked());
    }
}
