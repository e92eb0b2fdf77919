/*
 * Robolectric tests of push handling: device registration, topic subscription, and the pushes for
 * live programs, new messages and likes. push() delivers a push by starting GcmMessageService with
 * a "from" value and a JSON message, which liveProgram and newMessage build. The effects are read
 * from the cached models, from an open chat list, or from notifications looked up by id.
 * notified() turns a notification into a single string: its title and text, the activity it opens,
 * and the ids of the channel and message. cacheLiveChannels fills the cache by running
 * LiveProgramsRefreshService and waiting for its completion broadcast.
 */
package chat.tele.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import chat.tele.android.activities.ChannelActivity;
import chat.tele.android.activities.ChannelDetailActivity;
import chat.tele.android.activities.MainActivity;
import chat.tele.android.models.Channel;
import chat.tele.android.models.LiveProgram;
import chat.tele.android.models.Message;
import chat.tele.android.services.GcmMessageService;
import chat.tele.android.services.LiveProgramsRefreshService;

import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push registration and the pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Used as "from" for message pushes, while live programs arrive on the "/topics/live_program"
     * topic.
     */
    private static final String SENDER = "123456789012";

    @Test
    public void registrationStoresATokenThatTheTopicSubscriptionUses() throws Exception {
        // There is no @Before in this class, so this test starts the server itself.
        TestServer.start();
        Robolectric.setupActivity(MainActivity.class);
        // Runs the services that MainActivity started, including the push registration that logs
        // the line awaited below.
        TestServer.runStartedServices();
        TestServer.waitFor(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("Device registered for push")));
        // The token is read only after registration has logged its success.
        String token = App.instance().getDeviceToken();

        TestServer.signIn("awa", "awa-pass");
        App.instance().setLocation("SN");
        Robolectric.setupActivity(ChannelActivity.class);
        TestServer.runStartedServices();
        // The subscription is stored in the "gcm_pubsub" preferences under a key built from the
        // token. The empty default keeps the check from failing on null before the set exists.
        TestServer.waitFor(() -> App.instance().getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE)
                .getStringSet("topics:" + token, Set.of()).contains("/topics/live_program"));
    }

    @Test
    public void liveProgramPushCachesItAndNotifiesUntilItEnds() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        App.instance().setLocation("SN");
        // A live program push uses notification id 30 and opens its channel, 2.
        push("/topics/live_program", liveProgram("2STV", "Yewouleen", true));
        TestServer.waitFor(() -> notification(30) != null);
        assertEquals("TeleChat: Yewouleen commence sur 2STV, opens .activities.ChannelDetailActivity 2", notified(30));
        // The push also caches the program under its id, 201.
        assertEquals("Yewouleen", LiveProgram.findBy("id", 201).getTitle());

        // A second push for the same program id updates both the cached program title and its
        // channel's title.
        push("/topics/live_program", liveProgram("2STV HD", "Yewouleen, la suite", true));
        TestServer.waitFor(() -> "Yewouleen, la suite".equals(LiveProgram.findBy("id", 201).getTitle()));
        assertEquals("2STV HD", Channel.findBy("id", 2).getTitle());

        // A push with live false removes the program from the cache.
        push("/topics/live_program", liveProgram("2STV HD", "Yewouleen, la suite", false));
        TestServer.waitFor(() -> LiveProgram.findBy("id", 201) == null);
    }

    @Test
    public void newMessageFromAnotherViewerIsAddedToTheOpenChat() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        // The cache is filled first, so Channel.findBy returns channel 1 for the intent.
        cacheLiveChannels();
        Intent intent = new Intent(App.instance(), ChannelDetailActivity.class).putExtra("extra_channel", Channel.findBy("id", 1));
        ChannelDetailActivity activity = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
        // Fragment 0 of the detail screen holds the chat list.
        RecyclerView chat = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
        TestServer.waitFor(() -> chat.getAdapter().getItemCount() > 0);
        int count = chat.getAdapter().getItemCount();

        // Two messages for channel 1, from authors 4 and 5, should add two rows in the order they
        // arrived.
        push(SENDER, newMessage(990, 4, "Quel match !", 1));
        // Another one, as a rule within the same second, stays after it
        push(SENDER, newMessage(992, 5, "Oui !", 1));
        TestServer.waitFor(() -> chat.getAdapter().getItemCount() == count + 2);
        // The newest are last; their rows name their authors
        chat.scrollToPosition(count + 1);
        TestServer.waitFor(() -> chat.findViewHolderForAdapterPosition(count + 1) != null);
        View row = chat.findViewHolderForAdapterPosition(count).itemView;
        assertEquals("User4: Quel match !", ((TextView) row.findViewById(R.id.name)).getText() + ": " + ((TextView) row.findViewById(R.id.content)).getText());
        assertEquals("Oui !", ((TextView) chat.findViewHolderForAdapterPosition(count + 1).itemView.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void flashMessageWhileNoProgramIsWatchedGivesANotification() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        cacheLiveChannels();
        // The comment holds a title, a text and an image URL separated by '|'. Sent for channel 2
        // as message 991, it gives notification 20, which opens that channel on that message.
        push(SENDER, newMessage(991, 1, "Flash info|Le direct reprend|http://video.app.example/images/flash.png", 2));
        TestServer.waitFor(() -> notification(20) != null);
        assertEquals("Flash info: Le direct reprend, opens .activities.ChannelDetailActivity 2/991", notified(20));
    }

    @Test
    public void likePushOnACachedChannelOpensItOnTheMessage() throws Exception {
        // Signed in as moussa, so awa's like is on moussa's message.
        TestServer.signIn("moussa", "moussa-pass");
        App.instance().setLocation("SN");
        push("/topics/live_program", liveProgram("2STV", "Yewouleen", true));
        // The live program notification is posted before the cache is filled.
        TestServer.waitFor(() -> notification(30) != null);
        cacheLiveChannels();
        push(SENDER, "{'action':'like','data':{'message':{'id':5,'user_id':4,'entity_id':1,'comment':'Bonsoir !'},"
                + "'user':{'id':2,'username':'awa','displayname':'Awa Diop','photo_url':''}}}");
        // A like push uses notification id 40 and opens channel 1 on message 5.
        TestServer.waitFor(() -> notification(40) != null);
        assertEquals("TeleChat: Awa Diop aime votre message sur RTS 1 : Bonsoir !, opens .activities.ChannelDetailActivity 1/5", notified(40));
        // The live program's notification still opens its own channel
        assertEquals("TeleChat: Yewouleen commence sur 2STV, opens .activities.ChannelDetailActivity 2", notified(30));
    }

    /** The country's channels and live programs, cached by the app's refresh. */
    private static void cacheLiveChannels() throws Exception {
        // The location is set before the refresh, which loads the channels of that country.
        App.instance().setLocation("SN");
        // The listener is registered before the service starts, so its completion broadcast cannot
        // be missed.
        BooleanSupplier done = TestServer.localBroadcast(LiveProgramsRefreshService.ACTION_LOAD_COMPLETE);
        LiveProgramsRefreshService.manuelStart(App.instance());
        TestServer.runStartedServices();
        TestServer.waitFor(done);
    }

    /** Delivers a push as the host does (its JSON written here with ' for "). */
    private static void push(String from, String message) {
        // Each ' becomes ", so a title or comment that holds an apostrophe would break the JSON.
        Intent intent = new Intent(App.instance(), GcmMessageService.class).putExtra("from", from).putExtra("message", message.replace('\'', '"'));
        // The service is created and given one start command with flags 0 and start id 1, as the
        // system would deliver it.
        Robolectric.buildService(GcmMessageService.class, intent).create().startCommand(0, 1);
    }

    private static String liveProgram(String channel, String title, boolean live) {
        // Program id 201 and channel 2 are fixed, so successive pushes update the same program;
        // title and channel name go in unescaped.
        return "{'action':'live_program','data':{'id':201,'channel_id':2,'title':'" + title + "','thumb':'','start_date':'2026-01-10 20:00:00',"
                + "'live':" + live + ",'channel':{'id':2,'title':'" + channel + "','thumb':'','slug':'2stv','sort_key':20}}}";
    }

    private static String newMessage(long id, long author, String comment, long channel) {
        // The author's username is "user" followed by the author id, with an empty display name.
        return "{'action':'new_message','data':{'message':{'id':" + id + ",'type':'text','comment':'" + comment + "','program_id':" + channel
                + ",'create_date':'2026-01-10 20:00:00','author':{'id':" + author + ",'username':'user" + author + "','displayname':'','photo_url':''}}}}";
    }

    private static Notification notification(int id) {
        // Returns null while no notification with that id has been posted, which is what the waits
        // poll on.
        return shadowOf((NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** What the notification shows, and the screen, channel and message that it opens. */
    private static String notified(int id) {
        Notification notification = notification(id);
        // The intent wrapped by the notification's PendingIntent, recorded by Robolectric's
        // shadow.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // A notification that opens only a channel carries no message, and then the "/id" suffix
        // is left off.
        Message message = (Message) opened.getSerializableExtra("extra_message");
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + ", opens " + opened.getComponent().getShortClassName() + " " + ((Channel) opened.getSerializableExtra("extra_channel")).getId()
                + (message == null ? "" : "/" + message.getId());
    }
}
