/*
 * Gets a GCM instance ID token for the app's sender id, stores it in App, and then tells local
 * listeners the attempt has ended. startAction queues a DEVICE_REGISTRATION intent, and
 * onHandleIntent runs on the IntentService worker thread, where the blocking getToken call may
 * run. The completion broadcast carries no extras and goes out whether or not a token was
 * obtained.
 */
package chat.tele.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import chat.tele.android.App;
import chat.tele.android.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class GcmRegistrationService extends IntentService {

    private static final String LOG_TAG = "GcmRegistrationService";


    public static final String ACTION_DEVICE_REGISTRATION = "chat.tele.android.services.action.DEVICE_REGISTRATION";

    public GcmRegistrationService() {
        super("GcmRegistrationService");
    }

    /**
     * Starts this service to register the device token. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startAction(Context context) {
        Intent intent = new Intent(context, GcmRegistrationService.class);
        // onHandleIntent never reads the action, so every intent this service gets runs the
        // registration.
        intent.setAction(ACTION_DEVICE_REGISTRATION);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // 1. Register device token
        Intent registrationComplete = new Intent(ACTION_DEVICE_REGISTRATION);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            App.debug(LOG_TAG, "Storing new device token");
            App.instance().setDeviceToken(token);

        } catch (Exception e) {
            // A failure is only logged; the broadcast below still reports that the attempt ended.
            App.error(LOG_TAG, "Failed to retrieve a device token");
            e.printStackTrace();
        }

        App.debug(LOG_TAG, "Sending broadcast to MainActivity about token retrieve status");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
