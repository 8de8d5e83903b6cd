/*
 * Stand-in for Google Cloud Messaging of Google Play services (not served; registration needs
 * Google's servers): register hands out a new random registration token.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
