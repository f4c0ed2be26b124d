/*
 * Registers and unregisters the device for push messages and reports each to the push server.
 * registerPush and unregisterPush first pass checkPlayServices, then work on a new thread.
 * Registration gets a GCM registration id and looks up the last known location via
 * getCurrentLocation. It turns that location into a country and city with the platform Geocoder,
 * or with the Google Maps geocoding service read through httpGet when a value is still missing,
 * and posts everything with the IMEI. The single instance from getInstance receives each server
 * reply in onHttpFinish.
 */
package net.garvoto.library.push;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.garvoto.library.Util;
import net.garvoto.library.network.Http;
import net.garvoto.library.network.HttpListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushManager implements HttpListener {

    /**
     * Request code handed to the Play Services error dialog, so the hosting Activity can recognise
     * the dialog's result.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created by the first getInstance call; the context given then is kept for as long as the
     * instance lives.
     */
    private static PushManager instance;

    private Context mContext;
    private GoogleCloudMessaging mGcm;
    private Geocoder mGeocoder;
    private LocationManager mLocationManager;

    private PushManager(Context context) {
        mContext = context;
        mGeocoder = new Geocoder(context);
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerPush(final String applicationId, final String projectNumber) {
        if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(mContext);

            // GCM register blocks on the network, so the whole registration runs off the calling
            // thread; any exception ends the attempt with only a stack trace and nothing sent to
            // the server.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Cari Registration ID-nya
                        String regId = mGcm.register(projectNumber);

                        // Cari lokasi saat ini, kalau bisa
                        String city = null, country = null;
                        Location location = getCurrentLocation();
                        if (location != null) {
                            try {
                                // Asks for at most one address; its sub-admin area is taken as the
                                // city and its country name as the country.
                                List<Address> addr = mGeocoder.getFromLocation(
                                        location.getLatitude(),
                                        location.getLongitude(),
                                        1);
                                Address a = addr.get(0);
                                country = a.getCountryName();
                                city = a.getSubAdminArea();
                            } catch (Exception e) {
                                // IOException, or no address for the place (an empty list)
                                e.printStackTrace();
                                Log.i("PushLibrary", "Exception while geocoding 1: "+e.toString());
                            }
                            // Runs when either value is still missing; a value the Geocoder did
                            // find is kept, because each assignment below only fills a null.
                            if (city == null || country == null) {
                                // Pakai fallback pakai Google Maps
                                try {
                                    String jsonStr = httpGet("http://maps.google.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=true");
                                    JSONObject json = new JSONObject(jsonStr);
                                    // Any status other than OK leaves both values as they were; a
                                    // parse or network error is only logged.
                                    if (json.optString("status", "").equals("OK")) {
                                        JSONArray components = json.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                                        for (int i = 0; i < components.length(); i++) {
                                            JSONObject cmp = components.getJSONObject(i);
                                            // Matches by substring on the types array's JSON text,
                                            // so a component with types
                                            // ["administrative_area_level_2","political"] sets
                                            // city; the first match wins, and because of the
                                            // else-if a component that passes the city test is
                                            // never checked for country.
                                            if (city == null && cmp.getJSONArray("types").toString().toLowerCase().indexOf("administrative_area_level_2") >= 0) {
                                                city = cmp.getString("long_name");
                                            } else if (country == null && cmp.getJSONArray("types").toString().toLowerCase().indexOf("country") >= 0) {
                                                country = cmp.getString("long_name");
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.i("PushLibrary", "Exception while geocoding 2: "+e.toString());
                                }
                            }
                        }

                        // Kalau berhasil tentukan kota atau kabupaten dan negara, masukin juga ke parameter
                        Http hh = new Http("http://push.example/api/push/register", null, PushManager.this);
                        hh.setMethod(Http.HTTP_METHOD_POST);
                        hh.setUseJSON(true);
                        hh.addParameter("applicationId", applicationId);                    // applicationId
                        hh.addParameter("imei", "" + Util.getImei(mContext));        // imei
                        hh.addParameter("registrationId", regId);                    // registrationId
                        if (country != null) {
                            hh.addParameter("country", country);
                        }
                        if (city != null) {
                            hh.addParameter("city", city);
                        }
                        hh.startOnQueue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            Log.i("PushLibrary", "No valid Google Play Services APK found.");
        }
    }

    /**
     * Fetches a URL with a plain GET and returns the body decoded as UTF-8, with 60-second connect
     * and read timeouts; any status outside 200 to 299, e.g. 301 or 404, is thrown as an exception
     * carrying the code and message.
     */
    private static String httpGet(String urlStr) throws Exception {
        HttpURLConnection c = null;
        try {
            URL url = new URL(urlStr);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("User-Agent", System.getProperties().getProperty("http.agent"));
            c.setConnectTimeout(60000);
            c.setReadTimeout(60000);
            c.setDoOutput(false);
            c.connect();

            int rc = c.getResponseCode();
            if (rc < HttpURLConnection.HTTP_OK || rc >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new Exception("Response code " + rc + " " + c.getResponseMessage());
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[10240];
            int r = 0;

            InputStream in = c.getInputStream();
            do {
                r = in.read(b);
                if (r != -1) {
                    baos.write(b, 0, r);
                }
            } while (r != -1);
            String res = new String(baos.toByteArray(), 0, baos.size(), "UTF-8");
            baos.reset();
            baos.close();
            in.close();

            return res;
        } finally {
            // If creating the URL or opening the connection failed, c is still null; the exception
            // from disconnect is swallowed so the original error propagates.
            try {
                c.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unregisters from GCM on a new thread, then tells the push server with the application id and
     * IMEI; if the GCM call throws, the server is never told.
     */
    public void unregisterPush(final String applicationId) {
        if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(mContext);

            new Thread() {
                @Override
                public void run() {
                    try {
                        mGcm.unregister();

                        Http hh = new Http("http://push.example/api/push/unregister", null, PushManager.this);
                        hh.setMethod(Http.HTTP_METHOD_POST);
                        hh.setUseJSON(true);
                        hh.addParameter("applicationId", applicationId);                    // applicationId
                        hh.addParameter("imei", "" + Util.getImei(mContext));        // imei
                        hh.startOnQueue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            Log.i("PushLibrary", "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS; otherwise it shows the resolution
     * dialog if the error is user-recoverable and the stored context is an Activity, or else logs
     * that the device is unsupported, and returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)
                    && mContext instanceof Activity) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) mContext,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("PushLibrary", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }
        return instance;
    }

    @Override
    public void onHttpFinish(boolean success, Object result, Object tag) {
        Log.i("PushLibrary", ""+result);
    }

    /**
     * Tries the GPS, network and passive providers in that order and returns the first cached fix,
     * never requesting a new one; any exception, such as a SecurityException when location
     * permission is missing, yields null.
     */
    private Location getCurrentLocation() {
        try {
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null) {
                location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            return location;
        } catch (Exception e) {
            return null;
        }
    }
}
