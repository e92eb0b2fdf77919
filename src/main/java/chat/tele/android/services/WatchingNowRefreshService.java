/*
 * Tells the server which channel the user is watching and keeps the viewer count it returns.
 * startAction sends an intent with no action or extras. onHandleIntent reads the watched channel
 * id from App, loads that Channel, and posts to the set-channel endpoint with the API token in the
 * query. On status "ok" it stores the count through App.setWatchingNowCount and then broadcasts
 * ACTION_REFRESH. Every other outcome is only logged.
 */
package chat.tele.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import chat.tele.android.App;
import chat.tele.android.models.Channel;

import com.carrapide.clibandroid.net.HttpRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class WatchingNowRefreshService extends IntentService {
    /**
     * Used only as the outgoing broadcast action; incoming intents carry no action, so
     * onHandleIntent never checks one.
     */
    public static final String ACTION_REFRESH = "chat.tele.android.services.action.REFRESH";
    private static final String LOG_TAG = "WatchingNowRefreshService";

    public WatchingNowRefreshService() {
        super("WatchingNowRefreshService");
    }

    public static void startAction(Context context) {
        Intent intent = new Intent(context, WatchingNowRefreshService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (App.instance().getLocation() == null) {
            App.debug(LOG_TAG, "No location set for this user >> Ignoring ...");
            return;
        }

        if (intent != null) {
            // An id of 0 or below means no channel is being watched, and nothing is sent; the log
            // line shows the count stored before this refresh.
            long id = App.instance().getWatchingNowProgram();
            App.debug(LOG_TAG, "WatchingNowRefresh : info('" + "Channel = " + id + " | Count =" + App.instance().getWatchingNowCount(id)+")");
            if (id > 0) {
                // A null result means the id is not in the local store, and no request is made.
                Channel channel = Channel.findBy("id", id);
                if (channel != null) {
                    try {
                        // The channel id goes in the path and the token in the query, and no form
                        // body is sent. The log mask replaces only up to the next ampersand, so
                        // "?api_token=abc&x=1" is logged as "?api_token=***&x=1".
                        String apiUrl = App.getUrl("https://api.chatservice.example/api/account/live/set_channel/" +channel.getId() + "?api_token=" + App.instance().getApiToken());
                        // Mask the token before logging the URL
                        App.debug(LOG_TAG, " Calling url >> "+ String.valueOf(apiUrl).replaceAll("api_token=[^&]*", "api_token=***"));
                        HttpRequest request = HttpRequest.post(apiUrl)
                                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                                .header("Pragma", "no-cache")
                                .header("Expires", 0);

                        String json = request.body();
                        App.debug(LOG_TAG, "WatchingNowRefresh : Server response was : " + json);
                        JsonElement jElement = new JsonParser().parse(json);
                        JsonObject jObject = jElement.getAsJsonObject();
                        String status = jObject.get("status").getAsString();
                        if (status.equals("ok")) {
                            // The count comes from the "_check" field. It is stored before the
                            // broadcast, so a receiver that reads the count from App already sees
                            // the new value.
                            long count = jObject.get("_check").getAsLong();
                            App.instance().setWatchingNowCount(channel.getId(),count );
                            App.debug(LOG_TAG, "WatchingNowRefresh : Storing count : info('" + id + "," + channel.getTitle() + "," + App.instance().getWatchingNowCount(id)+"')");
                            App.debug(LOG_TAG, "WatchingNowRefresh : Sending boradcast with action : " + ACTION_REFRESH);
                            Intent broadcast = new Intent(ACTION_REFRESH);
                            broadcast.putExtra("extra_watching_now_count", count);
                            // The Channel object itself travels in the broadcast under
                            // "extra_program".
                            broadcast.putExtra("extra_program", channel);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

                        } else {
                            App.debug(LOG_TAG, "Status ko");
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    App.debug(LOG_TAG, "WatchingNowRefresh : provided channel has id " + id + " But no exists in database");
                }
            } else {
                App.debug(LOG_TAG, "WatchingNowRefresh : No id " + id);
            }


        }

    }

}
