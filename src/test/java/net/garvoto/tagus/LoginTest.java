/*
 * Drives LoginActivity through its login form. start writes the server address into the "tagUs"
 * preferences before building the activity, and login fills both fields and clicks the button. The
 * tests cover an accepted login (the activity finishes, MainActivity is started, the user JSON is
 * stored) and a rejected password (the server's message shows in an alert and nothing is stored).
 * They also cover empty fields, which give field errors, and a missing server, which opens the
 * settings dialog.
 */
package net.garvoto.tagus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import net.garvoto.android.tagus.R;
import net.garvoto.tagus.activity.LoginActivity;
import net.garvoto.tagus.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestBase {

    private LoginActivity start(String server) {
        // commit writes synchronously, so the address is in place before setup lets the activity
        // read it.
        app.getSharedPreferences("tagUs", Context.MODE_PRIVATE).edit().putString("server", server).commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void loginOkStoresTheUserAndOpensMain() throws Exception {
        LoginActivity login = start("http://localhost");
        Toolbar toolbar = login.findViewById(R.id.toolbar);
        assertEquals("Login", toolbar.getTitle().toString());

        login(login, "budi", "rahasia");
        // The finish is waited for rather than asserted at once, and only then is the started
        // intent read.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences pref = app.getSharedPreferences("tagUs", Context.MODE_PRIVATE);
        // A substring check, so the field order and any other fields in the stored JSON don't
        // affect the result.
        assertTrue(pref.getString("user", "").contains("\"uname\":\"budi\""));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = start("http://localhost");
        login(login, "budi", "salah");
        assertEquals("Username atau password salah", alertText());
        assertFalse(login.isFinishing());
        // A rejected login must leave no "user" key in the preferences.
        assertFalse(app.getSharedPreferences("tagUs", Context.MODE_PRIVATE).contains("user"));
    }

    @Test
    public void emptyFieldsAndNoServer() throws Exception {
        LoginActivity login = start("");
        login(login, "", "");
        // Both errors appear after a single click, so the activity checks each field instead of
        // stopping at the first empty one.
        assertEquals("Silahkan input username", ((EditText) login.findViewById(R.id.txtUsername)).getError());
        assertEquals("Silahkan input password", ((EditText) login.findViewById(R.id.txtPassword)).getError());

        // with the fields filled but no server, the settings dialog opens
        login(login, "budi", "rahasia");
        idle();
        EditText server = ShadowDialog.getLatestDialog().findViewById(R.id.txtServer);
        assertEquals("http://", server.getText().toString());
        // No activity was started, so filled fields without a server stop at the settings dialog.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
