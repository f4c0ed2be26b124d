/*
 * Base for the Robolectric tests. Before each test it starts the stub server on port 80 once per
 * JVM, reloads its data, resets static state the app keeps between starts, grants location and
 * phone permissions, and gives the device a fixed id and GPS location. startMain goes through
 * LoginActivity with a stored user and waits for MainActivity's lists. The other helpers run the
 * main looper and search the windows, so tests can read what the user would see.
 */
package net.garvoto.tagus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import net.garvoto.android.tagus.R;
import net.garvoto.library.push.PushManager;
import net.garvoto.stub.StubServer;
import net.garvoto.tagus.activity.LoginActivity;
import net.garvoto.tagus.activity.MainActivity;
import net.garvoto.tagus.util.Const;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the server replacement of stubs/ on port 80 (push.example reaches it through the JVM's
 * hosts file, stubs/server/hosts), resets its data, and gives the device a location and an id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one server on port 80 serves every test class in the JVM; a second start would
     * find the port taken.
     */
    protected static StubServer server;
    protected Application app;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(new File("stubs/server"));
            server.start(80);
        }
        // Reloading the data each time keeps one test's saved customers and visits from reaching
        // the next.
        server.load();
        // a new start of the app: no server address and no PushManager yet
        Const.SERVER = "";
        // Clears the PushManager singleton so this test's application gets a new one.
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
        // and FileProvider's roots are those of this test's files folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // With READ_PHONE_STATE granted this id is what Util.getImei returns, instead of the
        // Android id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-7.25);
        location.setLongitude(112.75);
        // MainActivity reads this fix in startLocationUpdates; tests then expect latitude -7.25 in
        // saved customers and visits.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Starts the launcher with a stored user and server; it opens MainActivity at once. */
    protected MainActivity startMain(boolean salesOrder) throws Exception {
        // commit() writes at once, so LoginActivity sees the server, user and salesOrder setting
        // during setup.
        app.getSharedPreferences("tagUs", Context.MODE_PRIVATE).edit()
                .putString("server", "http://localhost")
                .putBoolean("salesOrder", salesOrder)
                .putString("user", "{\"uname\":\"budi\",\"nama\":\"Budi Santoso\"}").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        // The started intent is reused to build MainActivity, so it gets whatever extras the login
        // put in.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainController.get();
        // Ready only when all three lists have loaded and the last dialog, the loading one, is
        // closed.
        waitFor(() -> main.getCustomers().length() > 0 && main.getBarang().length() > 0
                && main.getCustomersMap().length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    protected static void idle() {
        // Runs every main-looper task due within the next 50 ms of looper time, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper, the app's Handlers among it, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 15 s of real time; the 10 ms sleep lets the server and Http threads move on before the
        // looper runs again.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    protected static Fragment current(MainActivity main) {
        // Idling first commits pending fragment transactions before the lookup.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The message of the alert on top, once it is shown. */
    protected static String alertText() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dismissed after reading, so a later alertText call waits for a new alert instead of
        // seeing this one again.
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return text;
    }

    /** The items of the popup menu on top; a title given is clicked. */
    protected static List<String> popup(String click) {
        idle();
        // mViews lists the root view of every open window; the last one added is taken as the
        // popup on top.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = find(roots.get(roots.size() - 1), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
            if (titles.get(i).equals(click)) {
                // The loop goes on after the click, so every title is still gathered.
                list.performItemClick(null, i, i);
            }
        }
        idle();
        return titles;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, so the first match in child order is returned, or null when none matches.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
