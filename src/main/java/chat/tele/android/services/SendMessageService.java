/*
 * Posts chat messages, theme-discussion messages and likes to the server in the background, then
 * reports each outcome to the rest of the app through local broadcasts. Callers use the static
 * start methods, which pack model objects into an intent under an action. onHandleIntent runs on
 * the IntentService's single worker thread, unpacks the extras and hands them to one handler per
 * action. Text messages go as a URL-encoded form, and audio messages go as a multipart upload of
 * the recorded file. When the server accepts a message, the local message is replaced by one built
 * from the first entry of the server's reply.
 */
package chat.tele.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import chat.tele.android.App;
import chat.tele.android.helpers.DateUtils;
import chat.tele.android.models.Channel;
import chat.tele.android.models.Message;
import chat.tele.android.models.Theme;
import chat.tele.android.models.ThemeMessage;
import chat.tele.android.models.User;

import com.carrapide.clibandroid.net.HttpRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Queued intents are processed one at a time, so sends and likes reach the server in the order
 * they were started.
 */
public class SendMessageService extends IntentService {

    /**
     * ACTION_SEND and ACTION_LIKE serve both as request actions and as the broadcast actions
     * listeners receive. ACTION_DISCONNECT is only broadcast, never handled, and only the like
     * handler sends it.
     */
    public static final String ACTION_SEND = "com.chat.tele.xippi.services.action.SEND";
    public static final String ACTION_THEME_SEND = "com.chat.tele.xippi.services.action.THEME_SEND";
    public static final String ACTION_DISCONNECT = "com.chat.tele.xippi.services.action.DISCONNECT";
    public static final String ACTION_LIKE = "com.chat.tele.xippi.services.action.LIKE";

    /**
     * These keys are used only on incoming intents; the outgoing broadcasts use their own literal
     * keys such as "extra_message", "extra_channel" and "id".
     */
    private static final String EXTRA_MESSAGE = "com.chat.tele.xippi.services.extra.MESSAGE";
    private static final String EXTRA_CHANNEL = "com.chat.tele.xippi.services.extra.PROGRAM";
    private static final String EXTRA_THEME = "com.chat.tele.xippi.services.extra.THEME";
    private static final String LOG_TAG = "SendMsgService";

    /**
     * The name labels the IntentService worker thread; the system creates the service through this
     * no-argument constructor.
     */
    public SendMessageService() {
        super("SendMessageService");
    }

    /**
     * onHandleIntent reads these extras back with getSerializableExtra and casts them to Message
     * and Channel, so the packed objects must round-trip as those types.
     */
    public static void startActionSendMessage(Context context, Message message, Channel channel) {
        Intent intent = new Intent(context, SendMessageService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_CHANNEL, channel);
        context.startService(intent);
    }


    /**
     * Theme messages share EXTRA_MESSAGE with the other actions; the action alone decides whether
     * it is cast back to ThemeMessage or Message.
     */
    public static void startActionSendThemeMessage(Context context, ThemeMessage message, Theme theme) {
        Intent intent = new Intent(context, SendMessageService.class);
        intent.setAction(ACTION_THEME_SEND);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_THEME, theme);
        context.startService(intent);
    }

    /**
     * The like handler reads the message's current liked value to choose between a like and an
     * unlike, so the caller must set it before starting.
     */
    public static void startActionLikeMessage(Context context, Message message, Channel channel) {
        Intent intent = new Intent(context, SendMessageService.class);
        intent.setAction(ACTION_LIKE);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_CHANNEL, channel);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        // This check runs before any action is examined, so with no location every queued send or
        // like is dropped and no broadcast goes out; a UI waiting for a result hears nothing.
        if (App.instance().getLocation() == null) {
            App.debug(LOG_TAG, "No location set for this user >> Ignoring ...");
            return;
        }

        if (intent != null) {
            final String action = intent.getAction();

            // A null or unknown action matches no branch and the intent is consumed with no work.
            if (ACTION_SEND.equals(action)) {
                Message message = (Message) intent.getSerializableExtra(EXTRA_MESSAGE);
                Channel channel = (Channel) intent.getSerializableExtra(EXTRA_CHANNEL);
                handleActionSendMessage(message, channel);

            } else if (ACTION_THEME_SEND.equals(action)) {
                ThemeMessage message = (ThemeMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
                Theme theme = (Theme) intent.getSerializableExtra(EXTRA_THEME);
                handleActionSendThemeMessage(message, theme);
            } else if (ACTION_LIKE.equals(action)) {
                Message message = (Message) intent.getSerializableExtra(EXTRA_MESSAGE);
                Channel channel = (Channel) intent.getSerializableExtra(EXTRA_CHANNEL);
                handleActionLikeMessage(message, channel);

            }
        }
    }

    /**
     * Only the types "text" and "audio" do anything; any other type returns with no request and no
     * broadcast. Text is handled inline here and audio is delegated to uploadMessage.
     */
    private void handleActionSendMessage(Message message, Channel channel) {
        // Stays 0 unless the server accepts the message; then it holds the local id from before
        // the replacement, which is broadcast as "id" so receivers can match the entry they showed
        // before sending.
        long id = 0;
        if (message.getType().equals("text")) {
            try {
                HttpRequest request = HttpRequest.post(
                        App.getUrl("https://api.chatservice.example/api/account/action/comment"))
                        .header("Cache-Control", "no-cache, no-store, must-revalidate")
                        .header("Pragma", "no-cache")
                        .header("Expires", 0);

                // Only the comment is URL-encoded; the other values are concatenated raw. For
                // example, content "a b&c" becomes "a+b%26c", so an ampersand in the text cannot
                // split the form. The channel id is sent twice, as entity_id and program_id.
                request.send(
                        "device_token=" + App.instance().getDeviceToken()
                                + "&type=" + message.getType()
                                + "&id=" + message.getId()
                                + "&comment=" + URLEncoder.encode(message.getContent(), "utf-8")
                                + "&date=" + message.getDate()
                                + "&entity_type=channel"
                                + "&entity_id=" + channel.getId()
                                + "&api_token=" + App.instance().getApiToken()
                                + "&user_id=" + message.getUserId()
                                + "&program_id=" + channel.getId()
                );

                String json = request.body();
                App.debug(LOG_TAG, "Message send >> " + json);
                try {
                    // A reply that is not a JSON object, or that lacks "status" or any field read
                    // below, throws into the inner catch and marks the message failed.
                    JsonElement jElement = new JsonParser().parse(json);
                    JsonObject jObject = jElement.getAsJsonObject();
                    String status = jObject.get("status").getAsString();
                    // A status other than "ok" marks the message failed, and id stays 0. The
                    // broadcast below still carries it.
                    if (status.equals("ok")) {

                        // Only the first element of "entries" is read. The server id, comment and
                        // author replace the local ones, and like state and date are copied from
                        // the local message.
                        JsonObject entries = jObject.get("entries").getAsJsonArray().get(0).getAsJsonObject();
                        Message sentMessage = new Message();
                        sentMessage.setId(entries.get("id").getAsLong());
                        sentMessage.setLikeCount(message.getLikeCount());
                        sentMessage.setDate(message.getDate());
                        sentMessage.setChannelId(channel.getId());
                        sentMessage.setContent(entries.get("comment").getAsString());
                        sentMessage.setUserId(message.getUserId());
                        sentMessage.setStatus("status_sent");
                        sentMessage.setType("text");
                        sentMessage.setLiked(message.getLiked());
                        JsonObject author = entries.get("author").getAsJsonObject();
                        User user = new User();
                        user.setId(author.get("id").getAsLong());
                        // The display name is used unless it is empty or the literal string
                        // "false". For example, displayname "false" with username "sam" gives the
                        // name "sam".
                        if (entries.get("author").getAsJsonObject().get("displayname").getAsString().isEmpty() || entries.get("author").getAsJsonObject().get("displayname").getAsString().equals("false")) {
                            user.setName(entries.get("author").getAsJsonObject().get("username").getAsString());
                        } else {
                            user.setName(entries.get("author").getAsJsonObject().get("displayname").getAsString());
                        }
                        user.setPhoto(author.get("photo_url").getAsString());
                        sentMessage.setUser(user);
                        // Capture the local id before the variable is pointed at the server copy,
                        // which is what gets broadcast.
                        id = message.getId();
                        message = sentMessage;

                    } else {
                        message.setStatus("status_fail");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    message.setStatus("status_fail");
                }
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                message.setStatus("status_fail");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                App.debug("SendMsgService", "Message " + message.getId() + "|" + message.getChannelId() + "|" + message.getUserId() + "|" + message.getStatus() + "|" + message.getDate() + "|" + URLEncoder.encode(message.getContent(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The same broadcast is sent on success and on failure; receivers tell them apart by
            // the message's status, "status_sent" or "status_fail".
            Intent broadcast = new Intent(ACTION_SEND);
            broadcast.putExtra("extra_message", message);
            broadcast.putExtra("extra_channel", channel);
            broadcast.putExtra("id", id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } else if (message.getType().equals("audio")) {
            // For audio messages, the content holds the local path of the recorded file rather
            // than text.
            uploadMessage(message, channel);
        }

    }

    /**
     * An empty path or a missing file marks the message failed without contacting the server. The
     * multipart form carries the app's user id instead of the message's, and it has no date field.
     * The reply is then handled as on the text path.
     */
    private void uploadMessage(Message message, Channel channel) {
        String json;
        long id = 0;
        try {
            if (!message.getContent().isEmpty()) {
                File file = new File(message.getContent());
                if (file.exists()) {

                    HttpRequest request = HttpRequest.post(App.getUrl("https://api.chatservice.example/api/account/action/comment"));
                    request.part("device_token", App.instance().getDeviceToken());
                    request.part("type", "audio");
                    request.part("id", message.getId());
                    request.part("user_id", App.instance().getId());
                    request.part("entity_type", "channel");
                    request.part("comment", "audio_comment");
                    request.part("entity_id", channel.getId());
                    request.part("api_token", App.instance().getApiToken());
                    request.part("file", file.getName(), URLConnection.guessContentTypeFromName(file.getAbsolutePath()), file);
                    // Gson's JsonParser parses leniently, so this fallback reads as status "ko"
                    // and leads to the failure branch whenever the response is not ok.
                    json = "{status:'ko'}";
                    if (request.ok()) {
                        json = request.body();
                    }

                    App.debug("SendMsgService", "Message upload Response >> " + json);


                    try {
                        JsonElement jElement = new JsonParser().parse(json);
                        JsonObject jObject = jElement.getAsJsonObject();
                        String status = jObject.get("status").getAsString();
                        if (status.equals("ok")) {

                            JsonObject entries = jObject.get("entries").getAsJsonArray().get(0).getAsJsonObject();
                            Message sentMessage = new Message();
                            sentMessage.setId(entries.get("id").getAsLong());
                            sentMessage.setLikeCount(message.getLikeCount());
                            sentMessage.setDate(message.getDate());
                            sentMessage.setChannelId(channel.getId());
                            sentMessage.setContent(entries.get("comment").getAsString());
                            sentMessage.setUserId(message.getUserId());
                            sentMessage.setStatus("status_sent");
                            sentMessage.setType("audio");
                            sentMessage.setLiked(message.getLiked());
                            JsonObject author = entries.get("author").getAsJsonObject();
                            User user = new User();
                            user.setId(author.get("id").getAsLong());
                            if (entries.get("author").getAsJsonObject().get("displayname").getAsString().isEmpty() || entries.get("author").getAsJsonObject().get("displayname").getAsString().equals("false")) {
                                user.setName(entries.get("author").getAsJsonObject().get("username").getAsString());
                            } else {
                                user.setName(entries.get("author").getAsJsonObject().get("displayname").getAsString());
                            }
                            user.setPhoto(author.get("photo_url").getAsString());
                            sentMessage.setUser(user);
                            id = message.getId();
                            message = sentMessage;

                            // The recording is deleted only after the server accepts it; every
                            // failure path leaves the file in place.
                            file.delete();

                        } else {
                            message.setStatus("status_fail");
                        }
                    } catch (Exception e) {
                        message.setStatus("status_fail");
                    }
                } else {
                    App.error(LOG_TAG, "Message recorded file not found >> Aborting");
                    message.setStatus("status_fail");
                }
            } else {
                message.setStatus("status_fail");
            }

        } catch (HttpRequest.HttpRequestException e) {
            e.printStackTrace();
            message.setStatus("status_fail");
        }
        App.debug(LOG_TAG, "Message " + message.getId() + "|" + message.getChannelId() + "|" + message.getUserId() + "|" + message.getStatus() + "|" + message.getDate() + "|" + message.getContent());
        // The broadcast has the same shape and keys as the text path, so one receiver handles both
        // kinds of message.
        Intent broadcastIntent = new Intent(ACTION_SEND);
        broadcastIntent.putExtra("extra_message", message);
        broadcastIntent.putExtra("extra_channel", channel);
        broadcastIntent.putExtra("id", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The adapter has already toggled the message: like_status is "1" when it is now "yes", otherwise "0".
     * A null liked value throws here.
     */
    private void handleActionLikeMessage(Message message, Channel channel) {
        try {
            HttpRequest request = HttpRequest.post(App.getUrl("https://api.chatservice.example/api/account/action/comment/like"))
                    .header("Cache-Control", "no-cache, no-store, must-revalidate")
                    .header("Pragma", "no-cache")
                    .header("Expires", 0);

            // The message id is sent as comment_id, and the user id comes from the app rather than
            // from the message.
            request.send("comment_id=" + message.getId() + "&user_id=" + App.instance().getId()
                    + "&like_status=" + ((message.getLiked().equals("yes")) ? "1" : "0") + "&api_token=" + App.instance().getApiToken());
            String json = request.body();
            System.out.println("Data " + json);


            try {
                JsonElement jElement = new JsonParser().parse(json);
                JsonObject jObject = jElement.getAsJsonObject();
                String status = jObject.get("status").getAsString();

                if (status.equals("ok")) {
                    // The server's like count overwrites the local one, so the shown count follows
                    // the server even if the local toggle went out of step.
                    int likeCount = jObject.get("stat_likes").getAsInt();
                    message.setLikeCount(likeCount);

                    Intent broadcast = new Intent(ACTION_LIKE);
                    broadcast.putExtra("extra_message", message);
                    broadcast.putExtra("extra_channel", channel);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                } else {
                    // A failed like broadcasts ACTION_DISCONNECT only when "error" is an object
                    // with a "session" or "api_token" key. Any other failure, including
                    // exceptions, broadcasts nothing, and the toggled message stays as the adapter
                    // left it.
                    if (jObject.has("error") && jObject.get("error").isJsonObject()) {
                        JsonObject error = jObject.get("error").getAsJsonObject();
                        if (error.has("session") || error.has("api_token")) {
                            Intent broadcast = new Intent(ACTION_DISCONNECT);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (HttpRequest.HttpRequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply is only logged, never parsed, so a theme message gets no sent or failed status.
     * The type is fixed to "text", the date is formatted through DateUtils, and no program_id is
     * sent.
     */
    private void handleActionSendThemeMessage(ThemeMessage message, Theme theme) {
        try {
            HttpRequest request = HttpRequest.post(
                    App.getUrl("https://api.chatservice.example/api/account/action/comment"))
                    .header("Cache-Control", "no-cache, no-store, must-revalidate")
                    .header("Pragma", "no-cache")
                    .header("Expires", 0);

            request.send("device_token=" + App.instance().getDeviceToken()
                    + "&type=" + "text"
                    + "&id=" + message.getId()
                    + "&comment=" + URLEncoder.encode(message.getContent(), "utf-8")
                    + "&date=" + DateUtils.formatDate(message.getDate())
                    + "&entity_type=live_discussion"
                    + "&entity_id=" + theme.getId()
                    + "&api_token=" + App.instance().getApiToken()
                    + "&user_id=" + message.getUserId());


            String json = request.body();
            App.debug(LOG_TAG, "Message send >> " + json);

        } catch (HttpRequest.HttpRequestException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // This runs whether the request succeeded or threw, and it carries only the theme, so
        // listeners cannot learn the outcome from it.
        Intent broadcast = new Intent(ACTION_SEND);
        broadcast.putExtra("chat.tele.android.activities.ThemeActivity.extras.EXTRA_THEME", theme);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

    }
}
