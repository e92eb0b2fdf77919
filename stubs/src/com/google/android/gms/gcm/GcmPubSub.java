// Stand-in for Google Play services' GcmPubSub (push service, not served by the registry).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Topic subscriptions, recorded in this app's preferences file "gcm_pubsub" under
 * "topics:" + the registration token.
 */
public class GcmPubSub {

    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IOException("no registration token");
        }
        if (topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("invalid topic name: " + topic);
        }
        String key = "topics:" + registrationToken;
        Set<String> topics = new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet(key, topics).apply();
    }
}
