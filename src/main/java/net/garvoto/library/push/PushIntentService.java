/*
 * When a push message carrying a messageId arrives, onHandleIntent posts a delivery report for
 * that id and then polls a volatile flag once a second, so the worker does not return before the
 * report completes. onHttpFinish sets that flag and, if the report failed, sends one more report
 * with no listener.
 */
package net.garvoto.library.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.garvoto.library.Util;
import net.garvoto.library.network.Http;
import net.garvoto.library.network.HttpListener;

public class PushIntentService extends IntentService implements HttpListener {

    /**
     * Set false before each report and true by onHttpFinish; volatile so the polling loop sees a
     * write made on whichever thread runs the callback.
     */
    private volatile boolean mDone;

    public PushIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only messages of type gcm that carry a messageId are reported; any other intent returns
        // at once without waiting.
        if (!extras.isEmpty() && "gcm".equals(messageType) && extras.containsKey("messageId")) {
            mDone = false;
            // The messageId is also the request tag, which onHttpFinish gets back and uses to
            // build the second report.
            Http h = new Http("http://push.example/api/push/deliver", ""+extras.getString("messageId"), this);
            h.setMethod(Http.HTTP_METHOD_POST);
            h.setUseJSON(true);
            h.addParameter("messageId", ""+extras.getString("messageId"));
            h.addParameter("imei", Util.getImei(getApplicationContext()));
            h.startOnQueue();

            // Keep the service alive until the delivery report has finished
            try {
                while (!mDone) {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onHttpFinish(boolean success, Object result,
                             Object tag) {
        mDone = true;
        if (!success) {
            // Reported once more; that try's result is not waited for
            Http h = new Http("http://push.example/api/push/deliver", ""+tag, null);
            h.setMethod(Http.HTTP_METHOD_POST);
            h.setUseJSON(true);
            h.addParameter("messageId", ""+tag);
            h.addParameter("imei", Util.getImei(getApplicationContext()));
            h.startOnQueue();
        }
    }
}
