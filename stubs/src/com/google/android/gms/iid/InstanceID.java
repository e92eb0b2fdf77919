// Stand-in for Google Play services' InstanceID (push service, not served by the registry).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * The token of this install: a random UUID made on the first request and kept in the app's
 * preferences file "gcm_instance_id".
 */
public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("gcm_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            String token = preferences.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
