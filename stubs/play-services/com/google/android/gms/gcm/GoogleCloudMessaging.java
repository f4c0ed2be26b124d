/* Stand-in for Google Play services (no Play services app exists here): it renders nothing and sends nothing, it only lets the app's code run. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/** GCM without a GCM service: registration ids are made here, for this app and sender. */
public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0].length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        String key = mContext.getPackageName() + "/" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
    }

    public void unregister() throws IOException {
    }

    /** The message's type: "gcm" for a plain message, else the intent's "message_type". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
