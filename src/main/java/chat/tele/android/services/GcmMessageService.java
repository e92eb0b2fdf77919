/*
 * Receives GCM pushes and turns them into local database writes, in-app broadcasts and system
 * notifications. onMessageReceived drops everything while no location is set, hands topic pushes
 * to handleTopicMessage, and dispatches direct pushes on their JSON "action": new_message or like.
 * Each handled action passes its "data" object to an AsyncTask whose doInBackground does the
 * parsing and database work on a worker thread. Its onPostExecute, on the main thread, then either
 * shows a notification through showNotification or sends a local broadcast. Each kind of
 * notification has a fixed id (20 flash, 30 live program, 40 like), so a new one replaces the last
 * of its kind.
 */
package chat.tele.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import chat.tele.android.App;
import chat.tele.android.R;
import chat.tele.android.activities.ChannelDetailActivity;
import chat.tele.android.helpers.DateUtils;
import chat.tele.android.models.Channel;
import chat.tele.android.models.LiveProgram;
import chat.tele.android.models.Message;
import chat.tele.android.models.User;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;

public class GcmMessageService extends GcmListenerService {

    private static final String LOG_TAG = "GCMMessage";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Without a location no push is handled at all, topic pushes included.
        if (App.instance().getLocation() == null) {
            App.debug(LOG_TAG, "No location set for this user >> Ignoring ...");
        } else {
            String message = data.getString("message");
            App.debug(LOG_TAG, "From: " + from);
            App.debug(LOG_TAG, "Message: " + message);

            // GCM gives topic pushes a sender beginning with "/topics/"; they skip the empty check
            // below because handleTopicMessage makes its own.
            if (from.startsWith("/topics/")) {
                // message received from some topic.
                handleTopicMessage(message);
            } else {
                // normal downstream message.
                if (message != null && !message.isEmpty()) {
                    // Malformed JSON, a payload that is not an object, or a missing "data" member
                    // throws here and is only printed, so the push is dropped.
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement jElement = parser.parse(message);
                        JsonObject jObject = jElement.getAsJsonObject();
                        // Handle downstream message
                        if (jObject.has("action")) {

                            // Actions other than new_message and like match no case and are
                            // ignored.
                            switch (jObject.get("action").getAsString()) {
                                case "new_message":
                                    // Parse and validate message
                                    MessageTask messageTask = new MessageTask();
                                    // The task is started, not awaited: anything thrown later
                                    // inside doInBackground is beyond this try block.
                                    messageTask.execute(new JsonObject[]{jObject.get("data").getAsJsonObject()});
                                    break;
                                case "like":
                                    MessageLikeTask messageLikeTask = new MessageLikeTask();
                                    messageLikeTask.execute(new JsonObject[]{jObject.get("data").getAsJsonObject()});
                                    break;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only the live_program action is acted on, by passing its "data" object to TopicTask. A null
     * or empty message does nothing, and JSON errors are printed and swallowed.
     */
    private void handleTopicMessage(String message) {
        // Validate message
        if (message != null && !message.isEmpty()) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement jElement = parser.parse(message);
                JsonObject jObject = jElement.getAsJsonObject();
                // Handle topic message
                if (jObject.has("action")) {

                    switch (jObject.get("action").getAsString()) {
                        case "live_program":
                            new TopicTask().execute(new JsonObject[]{jObject.get("data").getAsJsonObject()});
                            break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a flash message, opening ChannelDetailActivity on its channel.
     */
    private void sendNotification(Message message, Channel channel) {

        Intent resultIntent = new Intent(this, ChannelDetailActivity.class);
        resultIntent.putExtra("extra_channel", channel);
        resultIntent.putExtra("extra_message", message);

        // A flash reads as <title>|<text>|<picture_path>, as the chat's flash row splits it.
        String[] flash = message.getContent().split("\\|");
        // Content "Sale|Ten off|/p.png" gives title "Sale" and text "Ten off". Any other part
        // count falls back to the channel title and the whole content. That includes "hi", or
        // "a|b|", where split drops the trailing empty part and leaves two.
        showNotification(20,
                resultIntent,
                flash.length == 3 ? flash[0] : channel.getTitle(),
                flash.length == 3 ? flash[1] : message.getContent());
    }

    /**
     * Opens ChannelDetailActivity with the channel and program.
     */
    private void sendLiveProgramNotification(Channel channel, LiveProgram program) {

        Intent resultIntent = new Intent(this, ChannelDetailActivity.class);
        resultIntent.putExtra("extra_channel", channel);
        resultIntent.putExtra("extra_program", program);

        // The program title and then the channel title fill the new_live format, in that order.
        String msg = String.format(getString(R.string.new_live), program.getTitle(), channel.getTitle());
        showNotification(30, resultIntent, getString(R.string.app_name), msg);
    }

    /**
     * Shows a notification that starts resultIntent, using ChannelDetailActivity's parent stack
     * for Back.
     */
    private void showNotification(int id, Intent resultIntent, String title, String text) {

        // addParentStack reads ChannelDetailActivity's declared parent activities, so Back from
        // the opened screen leads to that parent and not out of the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(ChannelDetailActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // The request code is the notification's id, so only a later notification of the same
        // kind, which replaces this one, reuses this PendingIntent and replaces its extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        id,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        // The notification is dismissed once the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_channels);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        mBuilder.setContentIntent(resultPendingIntent);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id allows you to update the notification later on.
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Builds a Message from a new_message payload on a worker thread. onPostExecute then either
     * notifies, broadcasts the message to local listeners, or does nothing. Results reach
     * onPostExecute through the fields as well as through the return value.
     */
    private class MessageTask extends AsyncTask<JsonObject, Void, Message> {

        /**
         * Set only when a Message is built; onPostExecute tests this field, not its parameter.
         */
        private Message mMessage;
        private Channel mChannel;
        private LiveProgram mProgram;
        private User mUser;

        @Override
        protected Message doInBackground(JsonObject... params) {
            Message message = null;

            // Every member read below must exist with the expected type; a missing one throws
            // inside the task.
            JsonObject data = params[0];
            JsonObject msg = data.get("message").getAsJsonObject();
            String content = msg.get("comment").getAsString();
            String type = msg.get("type").getAsString();
            long id = msg.get("id").getAsLong();
            // The program_id value serves as the channel id in the Channel lookup below.
            long programId = msg.get("program_id").getAsLong();
            String createDate = msg.get("create_date").getAsString();

            JsonObject author = msg.get("author").getAsJsonObject();
            User user = new User();
            user.setId(author.get("id").getAsLong());
            // The username is used unless it is empty; then displayname is used instead.
            if(author.get("username").getAsString().isEmpty()){
                user.setName(author.get("displayname").getAsString());
            }else{
                user.setName(author.get("username").getAsString());
            }
            user.setPhoto(author.get("photo_url").getAsString());

            // A message written by the signed-in user returns null at once, so nothing is shown
            // for it.
            if (user.getId() == App.instance().getId()) {
                return null;
            } else {

                // A message for a channel not stored locally yields null.
                Channel channel = Channel.findBy("id", programId);
                if (channel != null) {
                    if (user.getId() == App.instance().getId()) {
                        App.debug(LOG_TAG, "User is sender ignoring message info('Retrieved id=" + user.getId() + " , LocalId =" + App.instance().getId() + "')");
                    } else {
                        App.debug(LOG_TAG, " New message created");
                        message = new Message();
                        message.setId(id);
                        message.setUserId(user.getId());
                        // The date stored is the local time of receipt.
                        message.setDate(DateUtils.formatDate(new Date()));
                        message.setStatus("status_sent");
                        message.setType(type);
                        message.setContent(content);
                        message.setUser(user);
                        message.setChannelId(channel.getId());
                        mMessage = message;
                    }

                    // This looks up the LiveProgram whose channel_id equals the value App holds as
                    // the watching-now program, not the program of the message's channel.
                    // onPostExecute reads null here as no active program.
                    mProgram = LiveProgram.findBy("channel_id", App.instance().getWatchingNowProgram());
                    mChannel = channel;
                    App.debug(LOG_TAG, " new message retruned");

                } else {
                    App.debug(LOG_TAG, "Program not found");
                }
                return message;
            }

        }

        @Override
        protected void onPostExecute(Message message) {
            super.onPostExecute(message);
            // mMessage is non-null only when a message was built and returned, so its test covers
            // both the unknown-channel and the own-message cases.
            if (mMessage != null) {
                // With no watched program, only a flash message (sent by user 1) reaches
                // sendNotification.
                if (mProgram == null) {
                    App.debug(LOG_TAG, "There is no active program so  checking if flash message");
                    if (mMessage.getUserId() == 1) {
                        sendNotification(mMessage, mChannel);
                    }
                } else {
                    // Here message is the same object as mMessage, since mMessage is set only to
                    // the value that doInBackground returns.
                    if (App.instance().getId() == message.getUserId()) {
                        App.debug(LOG_TAG, "OnPostExecute : Message is from this user ignoring");
                    } else {
                        // Receivers registered on LocalBroadcastManager for this exact action get
                        // the message and its channel as extras.
                        Intent intent = new Intent("com.chat.tele.xippi.services.action.SEND");
                        // You can also include some extra data.
                        intent.putExtra("extra_message", message);
                        intent.putExtra("extra_channel", mChannel);
                        // Broadcast the Intent.
                        LocalBroadcastManager.getInstance(GcmMessageService.this)
                                .sendBroadcast(intent);
                        Log.d(LOG_TAG, "Local broadcast sended");
                    }
                }
            } else {
                App.debug(LOG_TAG, "No message retrieved");
            }

        }
    }

    /**
     * Handles a like push. The liked message and the liking user are parsed and a display name is
     * chosen; then the message's channel is looked up. onPostExecute shows a notification only
     * when that channel is stored locally.
     */
    private class MessageLikeTask extends AsyncTask<JsonObject, Void, Void> {

        Message message;
        User user;
        Channel channel;

        @Override
        protected Void doInBackground(JsonObject... params) {

            JsonObject data = params[0];
            message = Message.objectFromGson(data.get("message").getAsJsonObject());
            user = User.objectFromGson(data.get("user").getAsJsonObject());
            // The displayname is used unless it is empty or the literal string "false"; then the
            // username is used. For example, displayname "false" with username "u1" shows "u1".
            if(data.get("user").getAsJsonObject().get("displayname").getAsString().isEmpty() || data.get("user").getAsJsonObject().get("displayname").getAsString().equals("false") ){
                user.setName(data.get("user").getAsJsonObject().get("username").getAsString());
            }else{
                user.setName(data.get("user").getAsJsonObject().get("displayname").getAsString());
            }
            channel = Channel.findBy("id", message.getChannelId());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (channel != null) {
                //display notification
                Intent resultIntent = new Intent(GcmMessageService.this, ChannelDetailActivity.class);
                resultIntent.putExtra("extra_channel", channel);
                resultIntent.putExtra("extra_message", message);

                // The liker's name, the channel title and the liked content fill the new_like
                // format, in that order.
                String msg = String.format(getString(R.string.new_like), user.getName(), channel.getTitle(), message.getContent());
                // Id 40 means a new like notification replaces the previous one and leaves flash
                // and live-program notifications in place.
                showNotification(40, resultIntent, getString(R.string.app_name), msg);

            }
        }
    }

    /**
     * Stores a live_program topic push. The channel is inserted or updated first. Then, depending
     * on the "live" flag, the program is saved, updated or deleted. onPostExecute notifies only
     * for a live program not stored before.
     */
    private class TopicTask extends AsyncTask<JsonObject, Void, Void> {

        private Channel mChannel;
        private LiveProgram mProgram;

        @Override
        protected Void doInBackground(JsonObject... params) {
            JsonObject data = params[0];
            Channel channel = Channel.objectFromGson(data.get("channel").getAsJsonObject());
            // A stored channel keeps its other columns; only title, logo, slug and sort key are
            // copied over before update.
            Channel existing = Channel.findBy("id", channel.getId());
            if (existing != null) {
                existing.setTitle(channel.getTitle());
                existing.setLogo(channel.getLogo());
                existing.setSlug(channel.getSlug());
                existing.setSortKey(channel.getSortKey());
                existing.update();
            } else {
                channel.save();
            }
            // mChannel is the parsed object even when the stored row was updated, so the
            // notification shows the pushed title.
            mChannel = channel;
            // The program is parsed from the whole data object, not from a nested member as the
            // channel is.
            LiveProgram program = LiveProgram.objectFromGson(data);
            // A missing date, or the string "null" or "false", is replaced by the current time.
            if (program.getDate() == null || program.getDate().equals("null") || program.getDate().equals("false")) {
                program.setDate(DateUtils.formatDate(new Date()));
            }
            LiveProgram check = LiveProgram.findBy("id", program.getId());
            // A missing or non-boolean "live" member throws here, after the channel write but
            // before any program write.
            if (data.get("live").getAsBoolean()) {
                // Program still live >> Save program
                if (check != null) {
                    // A known program is updated without setting mProgram, so a repeated push for
                    // it shows no second notification.
                    program.update();
                } else {
                    mProgram = program;
                    program.save();
                }
            } else {
                // Remove program from local storage if still cached
                if (check != null) {
                    App.debug(LOG_TAG, "Deleting live program");
                    // The stored row is deleted, not the parsed object.
                    check.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //send notification
            if (mProgram != null) {
                sendLiveProgramNotification(mChannel, mProgram);
            }
        }
    }
}
