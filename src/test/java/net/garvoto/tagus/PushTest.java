/*
 * Exercises PushManager and PushIntentService against the test server. For registration, the
 * geocoder inside PushManager is given one fixed address, so the registration's city and country
 * come from it, and unregistering must empty the server's registrations. A RECEIVE intent handled
 * by the service reports delivery with its messageId and the device key. A handler that drops
 * every connection shows that a failed report is attempted exactly twice.
 */
package net.garvoto.tagus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.sun.net.httpserver.HttpServer;

import net.garvoto.library.push.PushIntentService;
import net.garvoto.library.push.PushManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class PushTest extends AppTestBase {
    /**
     * Key under which the test server records this device's registrations and deliveries.
     */
    private static final String IMEI = "356938035643809";

    @Test
    public void registerWithTheGeocodedPlaceThenUnregister() throws Exception {
        PushManager push = PushManager.getInstance(app);
        Address address = new Address(Locale.getDefault());
        address.setCountryName("Indonesia");
        address.setSubAdminArea("Kota Surabaya");
        // The geocoder is taken from PushManager's field by its name, so renaming mGeocoder breaks
        // this test.
        Geocoder geocoder = ReflectionHelpers.getField(push, "mGeocoder");
        // Every reverse-geocoding lookup returns this single address.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));

        push.registerPush("net.garvoto.android.tagus", "573829104612");
        waitFor(() -> server.registrations.containsKey(IMEI));
        JSONObject registration = server.registrations.get(IMEI);
        assertEquals("Kota Surabaya", registration.getString("city"));
        assertEquals("Indonesia", registration.getString("country"));
        assertFalse(registration.getString("registrationId").isEmpty());

        push.unregisterPush("net.garvoto.android.tagus");
        waitFor(() -> server.registrations.isEmpty());
    }

    @Test
    public void deliveryIsReported() throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("messageId", "m-17");
        // Checks that the intent resolves to PushIntentService, so the service is declared to
        // receive it.
        assertEquals(PushIntentService.class.getName(), app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        // handleIntent runs the service's work on this thread, so the delivery is checked without
        // waiting.
        Robolectric.buildIntentService(PushIntentService.class, message).create().handleIntent();
        assertEquals(1, server.deliveries.size());
        assertEquals("m-17", server.deliveries.get(0).getString("messageId"));
        assertEquals(IMEI, server.deliveries.get(0).getString("imei"));
    }

    @Test
    public void aFailedDeliveryReportIsSentOnceMore() throws Exception {
        // the push server reads each request and drops the connection without a reply
        HttpServer http = ReflectionHelpers.getField(server, "mServer");
        AtomicInteger tries = new AtomicInteger();
        http.removeContext("/");
        http.createContext("/", exchange -> {
            tries.incrementAndGet();
            // The body is read before closing so the client's write completes; closing without
            // sending headers drops the connection with no reply.
            exchange.getRequestBody().readAllBytes();
            exchange.close();
        });
        try {
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageId", "m-18");
            Robolectric.buildIntentService(PushIntentService.class, message).create().handleIntent();
            waitFor(() -> tries.get() >= 2);
            // The extra second would catch a third attempt if one came after the second.
            Thread.sleep(1000);
            assertEquals(2, tries.get());
        } finally {
            // The original handler is put back even if an assertion fails.
            http.removeContext("/");
            http.createContext("/", server);
        }
    }
}
