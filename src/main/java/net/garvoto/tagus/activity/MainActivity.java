/*
 * Hosts the app's screens and the data they share: onCreate reads the stored user from the "tagUs"
 * preferences, shows PetaFragment on a fresh start, starts location updates and registers for
 * push. Fragments read the customers, customersMap, barang, updated customer and last location
 * through getters, and ask for customers or barang through loadCustomer and loadBarang. Each load
 * queues an Http POST that carries the user's uname. onHttpFinish parses the reply and passes the
 * array to mHandler, and handleMessage then replaces the list. Toolbar search text and back
 * presses go to the current BetterFragment first.
 */
package net.garvoto.tagus.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import net.garvoto.android.tagus.R;
import net.garvoto.library.network.Http;
import net.garvoto.library.network.HttpListener;
import net.garvoto.library.push.PushManager;
import net.garvoto.tagus.fragment.BetterFragment;
import net.garvoto.tagus.fragment.CustomerFragment;
import net.garvoto.tagus.fragment.PetaFragment;
import net.garvoto.tagus.util.Const;
import net.garvoto.tagus.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screens (the map first, the customer list a step away, the forms above them), the data
 * they share, the device's last location and the push registration.
 */
public class MainActivity extends AppCompatActivity
        implements HttpListener, Handler.Callback, LocationListener, SearchView.OnQueryTextListener {

    /**
     * Message codes, also passed as the Http tag, so onHttpFinish knows which array key to read
     * and handleMessage knows which field to replace; any code other than MSG_CUSTOMERS is taken
     * as barang.
     */
    private static final int MSG_CUSTOMERS = 0, MSG_BARANG = 1;

    /**
     * Created in onCreate with this as callback, so the list fields are assigned only in
     * handleMessage, on the thread that made the Handler, whatever thread onHttpFinish runs on.
     */
    private Handler mHandler;
    private Menu mMenu;
    /**
     * Kept so that onCreateOptionsMenu can apply a showSearch call made before the menu existed.
     */
    private boolean mShowSearch;
    private JSONObject mUser;
    /**
     * The lists start empty rather than null, so screens can call length() before the first load
     * ends; handleMessage replaces them whole, so a reference taken earlier keeps the old list.
     */
    private JSONArray mCustomers = new JSONArray();
    private JSONArray mCustomersMap = new JSONArray();
    private JSONArray mBarang = new JSONArray();
    /**
     * A customer one screen hands to another through the setter; null until setUpdatedCustomer is
     * called.
     */
    private JSONObject mUpdatedCustomer;
    /**
     * Seeded from the providers' last known fixes, then overwritten by each update; null until one
     * of them gives a location.
     */
    private Location mLastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mHandler = new Handler(this);

        try {
            // A missing or unparsable stored user becomes an empty object, so mUser is never null
            // and load then sends an empty uname.
            mUser = new JSONObject(getSharedPreferences("tagUs", MODE_PRIVATE).getString("user", "{}"));
        } catch (Exception e) {
            mUser = new JSONObject();
        }

        // Only on a fresh start; after recreation the fragment manager restores the shown fragment
        // and its back stack, and replacing it would throw them away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new PetaFragment()).commit();
        }
        // On first run this may only ask for permission; updates then start from
        // onRequestPermissionsResult.
        startLocationUpdates();
        PushManager.getInstance(getApplicationContext()).registerPush(Const.PUSH_APPLICATION_ID, Const.PUSH_PROJECT_NUMBER);
    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    private void startLocationUpdates() {
        // Without fine location it asks for fine and coarse location and returns; request code 1
        // is not checked when the answer comes back.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are used, and the newest last-known fix wins by timestamp: a gps
        // fix at time 1000 and a network fix at time 2000 leave the network one.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (mLastLocation == null || location.getTime() > mLastLocation.getTime())) {
                mLastLocation = location;
            }
            // Asks each enabled provider for updates at most about every 10000 ms and after a 10 m
            // move, delivered to onLocationChanged.
            lm.requestLocationUpdates(provider, 10000, 10, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is checked; coarse location granted alone starts
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The newest update replaces the last location, whichever provider sent it.
        mLastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Null until a last-known fix or an update has arrived, so callers must handle null.
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setOnQueryTextListener(this);
        // The search item stays hidden unless showSearch(true) was called before the menu was
        // made.
        menu.findItem(R.id.search).setVisible(mShowSearch);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts as back, so an open form gets its onBackPressed chance
            // first.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.customer:
                // Skipped when the list is already on top; otherwise a second copy would be
                // stacked.
                if (!(getCurrentFragment() instanceof CustomerFragment)) {
                    Utilities.showFragment(this, new CustomerFragment(), "customer");
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private BetterFragment getCurrentFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);
        // Null when the content area is empty or holds a fragment that is not a BetterFragment;
        // callers then fall back to the default handling.
        return f instanceof BetterFragment ? (BetterFragment) f : null;
    }

    /**
     * Shows or hides the search field; a menu not yet made takes the choice when it is made.
     */
    public void showSearch(boolean show) {
        mShowSearch = show;
        if (mMenu != null) {
            mMenu.findItem(R.id.search).setVisible(show);
        }
    }

    /**
     * The toolbar's back arrow, for the forms.
     */
    public void showBack(boolean show) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(show);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        BetterFragment f = getCurrentFragment();
        return f != null && f.onQueryTextChange(newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves a submit to SearchView's own handling; filtering happens on each
        // change instead.
        return false;
    }

    @Override
    public void onBackPressed() {
        BetterFragment f = getCurrentFragment();
        // A screen that consumes back, such as a form, stops the back stack from popping.
        if (f != null && f.onBackPressed()) {
            return;
        }
        super.onBackPressed();
        // The map sets its title only when its view is first made.
        if (getCurrentFragment() instanceof PetaFragment) {
            setTitle(R.string.peta);
        }
    }

    public JSONObject getCurrentUser() {
        return mUser;
    }

    public JSONArray getCustomers() {
        return mCustomers;
    }

    public JSONArray getCustomersMap() {
        return mCustomersMap;
    }

    /**
     * Replaces the whole map array; unlike customers and barang, this class never loads it itself.
     */
    public void setCustomersMap(JSONArray customersMap) {
        mCustomersMap = customersMap;
    }

    public JSONArray getBarang() {
        return mBarang;
    }

    public JSONObject getUpdatedCustomer() {
        return mUpdatedCustomer;
    }

    public void setUpdatedCustomer(JSONObject updatedCustomer) {
        mUpdatedCustomer = updatedCustomer;
    }

    public void loadCustomer() {
        load("/getCustomer.php", MSG_CUSTOMERS);
    }

    public void loadBarang() {
        load("/getBarang.php", MSG_BARANG);
    }

    private void load(String path, int what) {
        Http http = new Http(Const.SERVER + path, what, this);
        http.setMethod(Http.HTTP_METHOD_POST);
        // uname from the stored user, or "" when it has none.
        http.addParameter("uname", mUser.optString("uname", ""));
        http.startOnQueue();
    }

    @Override
    public void onHttpFinish(boolean success, Object response, Object tag) {
        // A failed load keeps the lists that were there.
        if (success) {
            try {
                // "" + response turns any response into text; a null becomes "null", which fails
                // to parse and lands in the catch.
                JSONObject json = new JSONObject("" + response);
                // Only status "OK" updates a list; any other status, such as "ERROR", is dropped
                // without a message.
                if (json.optString("status", "").equals("OK")) {
                    // The tag is the Integer given in load; a missing array key makes getJSONArray
                    // throw, which is caught below.
                    int what = (Integer) tag;
                    mHandler.obtainMessage(what, json.getJSONArray(what == MSG_CUSTOMERS ? "customers" : "barang")).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_CUSTOMERS) {
            // The whole array is replaced, with no merge into the old one.
            mCustomers = (JSONArray) msg.obj;
        } else {
            mBarang = (JSONArray) msg.obj;
        }
        return true;
    }
}
