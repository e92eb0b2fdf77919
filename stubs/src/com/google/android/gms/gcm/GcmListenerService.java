// Stand-in for Google Play services' GcmListenerService (push service, not served by the registry).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Each intent this service is started with is one push: its "from" extra and all its extras are
 * handed to onMessageReceived, then the service stops itself for that start.
 */
public class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            onMessageReceived(intent.getStringExtra("from"), extras != null ? extras : new Bundle());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
