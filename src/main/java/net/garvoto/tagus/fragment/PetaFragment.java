/*
 * Shows customers as markers on a Google map and opens a customer for editing from a marker's info
 * window. onCreateView builds the view once, posts MSG_ADD_MAP_FRAGMENT to attach a
 * SupportMapFragment, and either fetches the customer map from the server or draws what the
 * activity already holds. onMapReady stores the map, draws the markers and starts a thread that
 * waits for a last location. Server replies, photo downloads and that thread reach the map only
 * through mHandler messages, handled in handleMessage. Each marker's tag is a two-slot Object
 * array: the customer JSONObject, and its photo Bitmap, which stays null until downloaded.
 */
package net.garvoto.tagus.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import net.garvoto.android.tagus.R;
import net.garvoto.library.network.Http;
import net.garvoto.library.network.HttpListener;
import net.garvoto.library.network.ImageDownloader;
import net.garvoto.library.network.ImageDownloaderListener;
import net.garvoto.tagus.util.Const;
import net.garvoto.tagus.util.Utilities;

import org.json.JSONObject;

public class PetaFragment extends BetterFragment implements Handler.Callback, OnMapReadyCallback, View.OnClickListener, HttpListener, ImageDownloaderListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener, Runnable {
    /**
     * Created in onCreateView, so its messages run on the UI thread; every map or view change from
     * a callback or background thread goes through it.
     */
    private Handler mHandler;
    private View mView;
    private GoogleMap mMap;
    private boolean mNeedMoveToCurrent;
    private SupportMapFragment mMapFragment;
    /**
     * Chooses how onResume applies a customer handed back from another screen; onInfoWindowClick
     * sets it to 2.
     */
    private int mMode;
    /**
     * Marker whose info window was last clicked; onResume refreshes its text and drops its cached
     * photo after an edit.
     */
    private Marker mMarker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused; when the fragment returns from the back stack, the
        // view is first detached from its old parent, because a View that still has a parent
        // cannot be added to another.
        if (mView == null) {
            try {
                mNeedMoveToCurrent = true;
                ImageDownloader.setMaxCacheItem(1024);
                mView = inflater.inflate(R.layout.peta, null);
                mView.findViewById(R.id.btnNew).setOnClickListener(this);
                getMainActivity().setTitle(getString(R.string.peta));
                mHandler = new Handler(this);
                // The map fragment is added from a message, after this method has returned mView,
                // which holds R.id.mapContainer.
                mHandler.sendEmptyMessageDelayed(MSG_ADD_MAP_FRAGMENT, 1);
                // loadCustomer does nothing while mMap is null, so on first creation onMapReady
                // draws the cached customers again.
                if (getMainActivity().getCustomersMap().length() == 0) {
                    fetchCustomer();
                } else {
                    loadCustomer(null);
                }
            } catch (Exception e) {

            }
        } else if (mView.getParent() != null) {
            ((ViewGroup)mView.getParent()).removeView(mView);
        }
        return mView;
    }

    /**
     * Queues a POST to getCustomerMap.php with the current user's "uname" ("" if absent).
     * onHttpFinish turns the reply into MSG_LOAD or MSG_ERROR, and both cases hide the progress
     * dialog.
     */
    private void fetchCustomer() {
        Utilities.showProgressDialog(getActivity(), getString(R.string.please_wait));
        Http http = new Http(Const.SERVER + "/getCustomerMap.php", null, this);
        http.setMethod(Http.HTTP_METHOD_POST);
        http.addParameter("uname", getMainActivity().getCurrentUser().optString("uname", ""));
        http.startOnQueue();

        getMainActivity().loadCustomer();
        getMainActivity().loadBarang();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handed-back customer is cleared at once, so it is applied only on the first resume
        // after the edit.
        JSONObject customer = getMainActivity().getUpdatedCustomer();
        getMainActivity().setUpdatedCustomer(null);
        if (customer != null) {
            // Mode 1 adds a marker for a new customer. Any other value updates the map's entry
            // whose "cust" matches, the one mMarker holds, and refreshes mMarker, the marker whose
            // info window was clicked.
            if (mMode == 1) {
                getMainActivity().getCustomers().put(customer);
                LatLng position = new LatLng(customer.optDouble("latitude", 0), customer.optDouble("longitude", 0));
                // The new marker's photo slot is null, so its first info window starts a download.
                Marker marker = mMap.addMarker(new MarkerOptions().position(position));
                marker.setTag(new Object[] {customer, null});
            } else {
                try {
                    for (int i = 0; i < getMainActivity().getCustomersMap().length(); i++) {
                        JSONObject cust = getMainActivity().getCustomersMap().getJSONObject(i);
                        if (cust.optString("cust", "").equals(customer.optString("cust", ""))) {
                            cust.put("nama", customer.optString("nama", ""));
                            cust.put("al", customer.optString("al", ""));
                            cust.put("al2", customer.optString("al2", ""));
                            cust.put("al3", customer.optString("al3", ""));
                            cust.put("foto2", customer.optString("foto2", ""));
                            ((Object[])mMarker.getTag())[1] = null;
                            // Re-showing an open window makes getInfoContents run again, with the
                            // new name and address and a fresh photo download, since the photo
                            // slot was just cleared.
                            if (mMarker.isInfoWindowShown()) {
                                mMarker.hideInfoWindow();
                                mMarker.showInfoWindow();
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Message codes for handleMessage; MSG_ERROR carries alert text in obj, MSG_SET_PHOTO a
     * {Marker, Bitmap} pair.
     */
    final static int MSG_ERROR = 0;
    final static int MSG_LOAD = 1;
    final static int MSG_ADD_MAP_FRAGMENT = 2;
    final static int MSG_SET_PHOTO = 3;
    final static int MSG_GET_LAST_LOCATION = 4;
    final static int MSG_SHOW_SEARCH = 5;
    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive once the fragment is detached or the activity is finishing are
        // ignored.
        if (getActivity() != null && !getActivity().isFinishing()) {
            switch (msg.what) {
                case MSG_ERROR:
                    Utilities.hideProgressDialog();
                    // A null obj shows as the text "null", because it is joined with "".
                    Utilities.showAlert(getActivity(), msg.obj + "");
                    break;
                case MSG_LOAD:
                    Utilities.hideProgressDialog();
                    loadCustomer(null);
                    break;
                case MSG_ADD_MAP_FRAGMENT:
                    // Each MSG_ADD_MAP_FRAGMENT replaces whatever is in mapContainer with a new
                    // map fragment; getMapAsync then delivers its map to onMapReady.
                    mMapFragment = new SupportMapFragment();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.replace(R.id.mapContainer, mMapFragment);
                    ft.commit();
                    mMapFragment.getMapAsync(this);
                    break;
                case MSG_SET_PHOTO:
                    Object[] objs = (Object[]) msg.obj;
                    Marker marker = (Marker) objs[0];
                    ((Object[])marker.getTag())[1] = objs[1];
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                    break;
                case MSG_GET_LAST_LOCATION:
                    if (getMainActivity().getLastLocation() != null) {
                        try {
                            // The camera move comes first, so it still happens if
                            // setMyLocationEnabled throws for missing location permission; that
                            // exception is swallowed.
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
                                    getMainActivity().getLastLocation().getLatitude(), getMainActivity().getLastLocation().getLongitude()))
                            );
                            mMap.setMyLocationEnabled(true);
                        } catch (Exception e) {

                        }
                    }
                    break;
                case MSG_SHOW_SEARCH:
                    try {
                        getMainActivity().showSearch(true);
                    } catch (Exception e) {
                        // If the activity cannot show search yet, this retries every 1000 ms until
                        // it succeeds or onStop removes the pending message.
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_SEARCH, 1000);
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        try {
            // Fixed start position at zoom 11, kept until MSG_GET_LAST_LOCATION moves the camera.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0.7893, 113.9213), 11));
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            // getInfoWindow returns null, so the default window frame is kept and getInfoContents
            // supplies its body.
            mMap.setInfoWindowAdapter(this);
            mMap.setOnInfoWindowClickListener(this);

            new Thread(this).start();
        } catch (Exception e) {

        }
        // Outside the try, so markers are drawn even if the map setup above threw.
        loadCustomer(null);
    }

    @Override
    public void onClick(View v) {
        // Reloads customers from the server; markers are redrawn when MSG_LOAD arrives.
        fetchCustomer();
    }

    @Override
    public void onHttpFinish(boolean success, Object response, Object tag) {
        Message msg = new Message();
        msg.what = MSG_ERROR;
        if (success) {
            try {
                JSONObject data = new JSONObject(response + "");
                if (data.optString("status", "").equals("OK")) {
                    msg.what = MSG_LOAD;
                    getMainActivity().setCustomersMap(data.getJSONArray("customers"));
                } else {
                    msg.obj = data.optString("message", "");
                }
            } catch (Exception e) {
                msg.obj = response + "";
            }
        } else {
            msg.obj = ((Exception) response).getMessage();
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Clears every marker, then adds one per customer whose "status" is 2 and whose "nama"
     * contains the filter, ignoring case. For example, "an" matches "Andi", and a null filter
     * keeps all. Missing coordinates default to 0,0. An entry that throws is skipped, and nothing
     * happens before the map is ready.
     */
    private void loadCustomer(String filter) {
        if (mMap != null) {
            mMap.clear();
            for (int i = 0; i < getMainActivity().getCustomersMap().length(); i++) {
                try {
                    JSONObject customer = getMainActivity().getCustomersMap().getJSONObject(i);
                    if (customer.optInt("status", 0) == 2) {
                        if (filter == null || customer.optString("nama", "").toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
                            LatLng position = new LatLng(customer.optDouble("latitude", 0), customer.optDouble("longitude", 0));
                            Marker marker = mMap.addMarker(new MarkerOptions().position(position));
                            // Each redraw gives fresh tags, so photos cached on the old markers
                            // are lost and downloaded again.
                            marker.setTag(new Object[] {customer, null});
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onDownloadSuccess(String url, ImageView view, Bitmap bitmap) {
        Message msg = new Message();
        msg.what = MSG_SET_PHOTO;
        msg.obj = new Object[] {view.getTag(), bitmap};
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDownloadFailed(String url, ImageView view, String error) {

    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is inflated on each call, and a photo download starts only when none is
        // cached and "foto1" is non-empty.
        View info = LayoutInflater.from(getActivity()).inflate(R.layout.info_window, null);
        Object[] tags = (Object[])marker.getTag();
        JSONObject customer = (JSONObject)tags[0];

        ImageView photo = (ImageView) info.findViewById(R.id.imgFoto);
        // Lets onDownloadSuccess find the marker that asked for the photo.
        photo.setTag(marker);
        if (tags[1] == null) {
            if (customer.optString("foto1", "").length() > 0) {
                ImageDownloader.download(getContext(), Const.SERVER + customer.optString("foto1", ""), photo, this);
            }
        } else {
            photo.setImageBitmap((Bitmap) tags[1]);
        }

        ((TextView)info.findViewById(R.id.txtNama)).setText(customer.optString("nama", ""));
        ((TextView)info.findViewById(R.id.txtAlamat)).setText(customer.optString("al", ""));
        ((TextView)info.findViewById(R.id.txtAlamat2)).setText(customer.optString("al2", ""));
        ((TextView)info.findViewById(R.id.txtAlamat3)).setText(customer.optString("al3", ""));

        return info;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Mode 2 and the stored marker tell onResume to update this marker's customer when
        // AddCustomerFragment hands it back. The customer is passed as a JSON string under
        // "customer".
        mMode = 2;
        mMarker = marker;
        AddCustomerFragment f = new AddCustomerFragment();
        Bundle arguments = new Bundle();
        arguments.putString("customer", ((Object[]) marker.getTag())[0].toString());
        f.setArguments(arguments);
        Utilities.showFragment(getActivity(), f, "peta");
    }

    @Override
    public void run() {
        try {
            // Polls once a second on the background thread until the activity has a last location
            // or is finishing. If the fragment is detached first, getActivity() is null, the
            // exception is caught, and no message is sent.
            while (getMainActivity().getLastLocation() == null && !getActivity().isFinishing()) {
                Thread.sleep(1000);
            }
            mHandler.sendEmptyMessage(MSG_GET_LAST_LOCATION);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change to the search text redraws the markers filtered by name.
        loadCustomer(newText);
        return super.onQueryTextChange(newText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mHandler is still null if onCreateView threw before creating it.
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_SEARCH, 1000);
        }
    }

    @Override
    public void onStop() {
        try {
            getMainActivity().showSearch(false);
            // A search still pending from onStart would show it on the next screen.
            mHandler.removeMessages(MSG_SHOW_SEARCH);
        } catch (Exception e) {

        }
        super.onStop();
    }
}
