/*
 * Subscribes this device to push-message topics. startActionSubscribe packs a topic array into the
 * intent. onHandleIntent, on the worker thread, passes it to handleActionSubscribe, which
 * registers each topic under "/topics/" with GCM, keyed by the app's device token. Nothing is
 * subscribed while the app has no location.
 */
package chat.tele.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import chat.tele.android.App;

import com.google.android.gms.gcm.GcmPubSub;

public class SubscribeIntentService extends IntentService {

    private static final String ACTION_SUBSCRIBE = "chat.tele.android.services.action.SUBSCRIBE";
    private static final String EXTRA_TOPIC = "chat.tele.android.services.extra.TOPIC";
    private static final String EXTRA_PARAM2 = "chat.tele.android.services.extra.PARAM2";
    private static final String LOG_TAG = "SubscribeI";

    public SubscribeIntentService() {
        super("SubscribeIntentService");
    }

    public static void startActionSubscribe(Context context, String[] topics) {
        Intent intent = new Intent(context, SubscribeIntentService.class);
        intent.setAction(ACTION_SUBSCRIBE);

        intent.putExtra(EXTRA_TOPIC, topics);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (App.instance().getLocation() == null) {
            App.debug(LOG_TAG, "No location set for this user >> Ignoring ...");
            return;
        }

        if (intent != null) {
            // A missing extra gives null, and iterating it throws inside the try below, so it is
            // logged like any other subscription failure.
            final String[] topics = intent.getStringArrayExtra(EXTRA_TOPIC);

            handleActionSubscribe(topics);

        }

    }

    private void handleActionSubscribe(String[] topics) {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        // One try encloses the whole loop, so the first failing topic ends the loop. With topics
        // a, b and c, a failure on b leaves c unsubscribed.
        try {
            for (String topic : topics) {

                // subscribe makes a network call and blocks, which is acceptable here because
                // IntentService runs this off the main thread.
                pubSub.subscribe(App.instance().getDeviceToken(), "/topics/" + topic, null);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
