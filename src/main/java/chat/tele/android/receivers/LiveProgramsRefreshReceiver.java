/*
 * Turns every broadcast it receives, whatever its action or extras, into a start of
 * LiveProgramsRefreshService, so the refresh runs in that service and not in onReceive.
 */
package chat.tele.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import chat.tele.android.services.LiveProgramsRefreshService;

public class LiveProgramsRefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context.getApplicationContext(), LiveProgramsRefreshService.class);
        context.startService(service);
    }
}
