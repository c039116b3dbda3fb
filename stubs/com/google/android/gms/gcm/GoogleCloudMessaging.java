// Stand-in for Google Cloud Messaging's client, which Maven Central does not serve: the
// registration ID is computed from the application's package name and the sender IDs.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        StringBuilder source = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            source.append('/').append(senderId);
        }
        // This is computed locally and is the same for the same package and senders. The real call
        // asks the GCM service.
        return "APA91" + UUID.nameUUIDFromBytes(source.toString().getBytes("UTF-8")).toString().replace("-", "");
    }
}
