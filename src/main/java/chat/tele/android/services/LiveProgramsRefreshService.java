/*
 * Downloads the live channel programmes for the user's country code and rebuilds the local cache
 * from them, reporting through local broadcasts. A run sends LOAD_START and posts the api token.
 * If the status is "ok", it deletes every stored LiveProgram, then inserts or updates each
 * channel, records its watching-now count and saves its current programme if one is given.
 * LOAD_COMPLETE then carries the channels handled, empty when the request, the parsing or the
 * status fails. Nothing is sent while the user has no location.
 */
package chat.tele.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import chat.tele.android.App;
import chat.tele.android.helpers.database.Database;
import chat.tele.android.models.Channel;
import chat.tele.android.models.LiveProgram;

import com.carrapide.clibandroid.net.HttpRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class LiveProgramsRefreshService extends IntentService {

    public static final String ACTION_LOAD_START = "chat.tele.android.services.action.LOAD_START";
    public static final String ACTION_LOAD_COMPLETE = "chat.tele.android.services.action.LOAD_COMPLETE";

    private static final String LOG_TAG = "LiveProgramsService";

    public LiveProgramsRefreshService() {
        super("LiveProgramsRefreshService");
    }

    /**
     * Starts a refresh from the caller's context, outside the broadcast path.
     */
    public static void manuelStart(Context context) {
        Intent intent = new Intent(context, LiveProgramsRefreshService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (App.instance().getLocation() == null) {
            App.debug(LOG_TAG, "No location set for this user >> Ignoring ...");
        } else {
            ArrayList<Channel> data = new ArrayList<>();
            // A null intent, which IntentService may pass when the service is restarted, skips the
            // load; LOAD_COMPLETE is still sent with an empty list.
            if (intent != null) {
                Intent start = new Intent(ACTION_LOAD_START);
                // Start and completion both go through LocalBroadcastManager.
                LocalBroadcastManager.getInstance(this).sendBroadcast(start);

                try {

                    HttpRequest request = HttpRequest.get(App.getUrl("https://video.example/api/live/channel_programmes?country_code=" + App.instance().getLocation()));
                    // These three headers ask every cache on the way not to serve a stored copy.
                    request.header("Cache-Control", "no-cache, no-store, must-revalidate");
                    request.header("Pragma", "no-cache");
                    request.header("Expires", 0);
                    String body = "api_token=" + App.instance().getApiToken();
                    request.send(body);
                    String entries = request.body();

                    App.debug(LOG_TAG, "LivePrograms : Server response >> " + entries);

                    JsonParser parser = new JsonParser();
                    JsonElement jelement = parser.parse(entries);
                    JsonObject object = jelement.getAsJsonObject();
                    // A response that is not an object, or has no status, throws into the catch
                    // and leaves data empty.
                    String status = object.get("status").getAsString();
                    if (status.equals("ok")) {
                        // Remove old values, only once the server has answered with the new ones,
                        // so a failed refresh keeps the cached programs.
                        LiveProgram temp = new LiveProgram();
                        ArrayList<LiveProgram> programs = temp.fromCursor(Database.instance().fetch(temp.table(), null, null, null, null, null, null, null));
                        for (int i = 0; i < programs.size(); i++) {
                            programs.get(i).delete();
                        }
                        JsonArray liveArray = object.get("entries").getAsJsonArray();
                        for (int i = 0; i < liveArray.size(); i++) {
                            JsonObject main = liveArray.get(i).getAsJsonObject();
                            Channel channel = Channel.objectFromGson(main.get("channel").getAsJsonObject());
                            // The watching-now count is kept in App by channel id, not in the
                            // database.
                            App.instance().setWatchingNowCount(channel.getId(), main.get("watching_now").getAsInt());
                            // The entry's sort_key overrides the channel's own before the insert
                            // or update copies it.
                            channel.setSortKey(main.get("sort_key").getAsInt());
                            // check if channel is cached
                            Channel check = Channel.findBy("id", channel.getId());
                            if (check != null) {
                                check.setTitle(channel.getTitle());
                                check.setLogo(channel.getLogo());
                                check.setSlug(channel.getSlug());
                                check.setSortKey(channel.getSortKey());
                                check.update();
                            } else {
                                channel.save();
                            }
                            if (main.has("channel_programme")) {
                                // Only an object programme is saved; null or a primitive such as
                                // false leaves the channel without one. A plain save works because
                                // the table was emptied above.
                                if(main.get("channel_programme").isJsonObject() && !main.get("channel_programme").isJsonNull() && !main.get("channel_programme").isJsonPrimitive()){
                                    LiveProgram program = LiveProgram.objectFromGson(main.get("channel_programme").getAsJsonObject());
                                    program.save();
                                }
                            }
                            // The parsed channel, not the stored row, goes into the broadcast
                            // list, in server order.
                            data.add(channel);
                        }
                    }
                } catch (Exception e) {
                    // An error partway leaves data with the channels handled so far, after the
                    // stored programs were already deleted.
                    e.printStackTrace();
                }

            }
            Intent done = new Intent(ACTION_LOAD_COMPLETE);
            // The ArrayList travels as a Serializable extra under "channels".
            done.putExtra("channels", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        }
    }
}
