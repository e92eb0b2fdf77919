/*
 * Starts WatchingNowRefreshService on every broadcast it receives, whatever its action or extras,
 * using the application context to build the service intent.
 */
package chat.tele.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import chat.tele.android.services.WatchingNowRefreshService;

public class WatchingNowRefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context.getApplicationContext(), WatchingNowRefreshService.class);
        context.startService(service);
    }
}
