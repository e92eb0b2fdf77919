/*
 * Tests a channel's chat in ChannelDetailActivity's first tab against TestServer. open and start
 * cache a Channel, launch the activity with it as an extra and wait for the first chat rows; the
 * tests then drive CurrentFragment through pulls, touches and clicks. Sending, liking and audio
 * upload happen in started services, so each test runs TestServer.runStartedServices before
 * waiting for the server's answer to show. Rows are reached through row, which scrolls until the
 * position has a view holder. Each test changes its own channel so the others still see the seeded
 * state.
 */
package chat.tele.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import chat.tele.android.activities.ChannelDetailActivity;
import chat.tele.android.fragments.CurrentFragment;
import chat.tele.android.models.Channel;
import chat.tele.android.services.GcmRegistrationService;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonParser;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat of a channel (ChannelDetailActivity's Currently tab). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Opens a channel of the server's seed, cached as the channel list leaves it, and waits for its
     * chat. Channel 1 is only read; 2 (widgets), 3 (likes) and 4 (sending) are each changed by one test.
     */
    static ChannelDetailActivity open(long id) throws Exception {
        return start(id).get();
    }

    /** As open, giving the activity's controller. */
    static ActivityController<ChannelDetailActivity> start(long id) throws Exception {
        // The channel is saved before launch, as the channel list would leave it, and then passed
        // as the intent extra; the wait ends at the first chat row.
        Channel channel = new Channel();
        channel.setId(id);
        channel.setTitle("Channel " + id);
        channel.save();
        Intent intent = new Intent(App.instance(), ChannelDetailActivity.class);
        intent.putExtra(ChannelDetailActivity.EXTRA_CHANNEL, channel);
        ActivityController<ChannelDetailActivity> controller = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup();
        TestServer.waitFor(() -> recycler(controller.get()).getAdapter().getItemCount() > 0);
        return controller;
    }

    static RecyclerView recycler(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    static CurrentFragment chat(ChannelDetailActivity activity) {
        // Takes the first fragment as the chat, so this cast needs CurrentFragment to come first
        // in the manager.
        return (CurrentFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** Scrolls the chat to a row and gives its view. */
    static View row(Activity activity, int position) {
        RecyclerView list = recycler(activity);
        // Again if a change of the list laid it out from its own anchor meanwhile
        for (int i = 0; i == 0 || i < 5 && list.findViewHolderForAdapterPosition(position) == null; i++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatShowsEachTypeAndPagesOnPulls() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        ChannelDetailActivity activity = open(1);
        RecyclerView list = recycler(activity);
        // The newest page, oldest first: 5 text, 6 audio, 7 to 10 widgets 1 to 4, 11 flash
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Bonsoir à tous depuis Thiès !", text(row(activity, 0), R.id.content));
        View audio = row(activity, 1);
        assertEquals(View.GONE, audio.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.ic_play_button).getVisibility());
        assertEquals("Qui va gagner ce soir ?", text(row(activity, 2), R.id.body));
        assertTrue(row(activity, 3).findViewById(R.id.call_button).isShown());
        assertEquals("+221338001122", text(row(activity, 3), R.id.body));
        assertEquals("Chez Fatou", text(row(activity, 4), R.id.bussiness_name));
        assertEquals(3, ((ViewGroup) row(activity, 5).findViewById(R.id.selfies_holder)).getChildCount());
        assertEquals("Envoyez votre selfie devant l'émission !", text(row(activity, 5), R.id.body));
        assertTrue(text(row(activity, 6), R.id.flash_title).startsWith("Flash info"));

        // A pull from the top loads the older page: 14 rows, the oldest now first; a pull from the
        // bottom goes back to the newest 10.
        chat(activity).onRefresh(SwipyRefreshLayoutDirection.TOP);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 14);
        assertEquals("Premier message de la journée", text(row(activity, 0), R.id.content));

        chat(activity).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 10);
    }

    static String status(View row) {
        TextView status = (TextView) row.findViewById(R.id.status);
        // Rows without a status view give "", so status checks on them fail by comparison instead
        // of by NullPointerException.
        return status == null ? "" : status.getText().toString();
    }

    static void touch(View view, int action, float x) {
        // Sends one event at x, with y and both times set to 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
    }

    @Test
    public void typedMessageShowsAsSendingThenTheServersCopy() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        App.instance().setLocation("SN");
        ActivityController<ChannelDetailActivity> controller = start(4);
        ChannelDetailActivity activity = controller.get();
        // Back from another app
        controller.pause().stop().restart().start().resume();
        RecyclerView list = recycler(activity);
        int count = list.getAdapter().getItemCount();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("Bonne soirée");
        View button = activity.findViewById(R.id.record_send_button);
        // With text typed, a short press sends; the pending row is appended at position count with
        // status "envoie".
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_UP, 0);
        assertEquals(count + 1, list.getAdapter().getItemCount());
        assertEquals("envoie", status(row(activity, count)));

        TestServer.runStartedServices();
        // Once the service has run, that same row turns "envoyé" with the server's copy and the
        // total stays count + 1, so the server's copy replaces the pending row.
        TestServer.waitFor(() -> status(row(activity, count)).equals("envoyé"));
        assertEquals("Bonne soirée", text(row(activity, count), R.id.content));
        assertNotEquals("envoie", status(row(activity, count - 1)));
        assertEquals(count + 1, list.getAdapter().getItemCount());

        // The server refuses a blank message: it shows as failed
        ((EditText) activity.findViewById(R.id.edit_text)).setText("  ");
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_UP, 0);
        TestServer.runStartedServices();
        TestServer.waitFor(() -> status(row(activity, count + 1)).equals("erreur"));
    }

    /** Presses the record button and holds it two seconds. */
    static void hold(ChannelDetailActivity activity, View button) throws Exception {
        // Idles 2.5 s while the button is held, then waits until the record panel's timer reads
        // 00:02.
        touch(button, MotionEvent.ACTION_DOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        TestServer.waitFor(() -> text(activity.findViewById(R.id.record_panel), R.id.recording_time_text).equals("00:02"));
    }

    @Test
    public void heldRecordButtonSendsAVoiceMessageSlideOrShortPressDiscardsIt() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        App.instance().setLocation("SN");
        GcmRegistrationService.startAction(App.instance());
        TestServer.runStartedServices();
        ChannelDetailActivity activity = open(4);
        RecyclerView list = recycler(activity);
        int count = list.getAdapter().getItemCount();
        View button = activity.findViewById(R.id.record_send_button);
        View panel = activity.findViewById(R.id.record_panel);

        touch(button, MotionEvent.ACTION_DOWN, 0);
        assertTrue(panel.isShown());
        // A short press on an empty field shows the hold hint and closes the record panel.
        touch(button, MotionEvent.ACTION_UP, 0);
        assertEquals("Maintenir pour enregistrer", ShadowToast.getTextOfLatestToast());
        assertFalse(panel.isShown());

        hold(activity, button);
        // Sliding 100 pixels left hides the panel, and releasing there adds no row and starts no
        // service.
        touch(button, MotionEvent.ACTION_MOVE, -100);
        assertFalse(panel.isShown());
        touch(button, MotionEvent.ACTION_UP, -100);
        assertEquals(count, list.getAdapter().getItemCount());
        assertNull(shadowOf(App.instance()).peekNextStartedService());

        hold(activity, button);
        // Released in place after a hold, the clip shows as pending, and its content text is the
        // local file path.
        touch(button, MotionEvent.ACTION_UP, 0);
        assertEquals("envoie", status(row(activity, count)));
        // The recorder has written the file
        byte[] sound = {1, 2, 3, 4};
        // Four bytes written at that path play the recorder's output; after the upload, content
        // holds the server's address, which must return those same bytes.
        Files.write(new File(text(row(activity, count), R.id.content)).toPath(), sound);
        TestServer.runStartedServices();
        TestServer.waitFor(() -> status(row(activity, count)).equals("envoyé"));
        assertArrayEquals(sound, HttpRequest.get(text(row(activity, count), R.id.content)).bytes());

        // A clip of a minute and more is sent too
        touch(button, MotionEvent.ACTION_DOWN, 0);
        // Held 61.5 s the timer reads 01:01, and the clip is still sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61500));
        TestServer.waitFor(() -> text(panel, R.id.recording_time_text).equals("01:01"));
        touch(button, MotionEvent.ACTION_UP, 0);
        assertEquals("envoie", status(row(activity, count + 1)));
    }

    @Test
    public void audioRowPlaysPausesAndSeeks() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        // The audio row's source gets a 10000 ms duration. The checks below fit progress in
        // hundredths of it: 3.5 s gives 35, divided by 10 is 3, and progress 50 seeks to 00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://video.app.example/audio/6.wav"),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        ChannelDetailActivity activity = open(1);
        View audio = row(activity, 1);
        ImageView play = (ImageView) audio.findViewById(R.id.ic_play_button);
        SeekBar bar = (SeekBar) audio.findViewById(R.id.seekbar);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", text(audio, R.id.current_time));
        assertEquals(3, bar.getProgress() / 10);
        assertEquals(R.drawable.ic_pause_black, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A second click pauses: after 2 s more the time stays 00:03 and the icon shows play
        // again.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("00:03", text(audio, R.id.current_time));
        assertEquals(R.drawable.ic_play_black, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Setting progress alone does not seek; the stop-tracking callback applies it, and playing
        // resumes from 00:05.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("00:05", text(audio, R.id.current_time));
    }

    /** Another viewer (admin) likes or unlikes comment 31 meanwhile, which only the server's count tells. */
    static void adminLikes(int status) {
        // Logs the admin in and posts that like status for comment 31 on a separate session.
        String token = JsonParser.parseString(HttpRequest.post(App.LOGIN_URL).form("username", "admin")
                .form("password", "admin-pass").body()).getAsJsonObject().get("api_token").getAsString();
        HttpRequest.post(App.LIKE_URL).form("comment_id", 31).form("like_status", status).form("api_token", token).body();
    }

    @Test
    public void likeAndUnlikeShowAtOnceThenTheServersCount() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        App.instance().setLocation("SN");
        ChannelDetailActivity activity = open(3);
        View row = row(activity, 0);
        // The starting count is parsed from the "N Likes" label.
        long likes = Long.parseLong(text(row, R.id.like_count).split(" ")[0]);
        // With the admin's like in first, the local like shows likes + 1 at once, and the server's
        // count then shows likes + 2.
        adminLikes(1);
        row.findViewById(R.id.like_button).performClick();
        assertEquals((likes + 1) + " Likes", text(row, R.id.like_count));
        assertEquals(R.drawable.ic_like_on, shadowOf(((ImageView) row.findViewById(R.id.like_button)).getDrawable()).getCreatedFromResId());
        TestServer.runStartedServices();
        TestServer.waitFor(() -> text(row(activity, 0), R.id.like_count).equals((likes + 2) + " Likes"));

        // The admin unlikes before the local unlike, so the label first reads likes + 1, then the
        // server's likes.
        adminLikes(0);
        row(activity, 0).findViewById(R.id.like_button).performClick();
        assertEquals((likes + 1) + " Likes", text(row(activity, 0), R.id.like_count));
        TestServer.runStartedServices();
        TestServer.waitFor(() -> text(row(activity, 0), R.id.like_count).equals(likes + " Likes"));
    }

    @Test
    public void emojiPanelOpensTakesAnEmojiBackspacesAndClosesOnBack() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        ChannelDetailActivity activity = open(1);
        View panel = activity.findViewById(R.id.pannel);
        EditText edit = (EditText) activity.findViewById(R.id.edit_text);
        // The panel's closed height is kept so opening can be checked as a larger height and
        // closing as a return to it.
        int closed = panel.getLayoutParams().height;
        activity.findViewById(R.id.open_emo_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.getLayoutParams().height > closed);

        GridView grid = (GridView) activity.findViewById(R.id.emo_container).findViewById(R.id.Emoji_GridView);
        // Clicking the first emoji inserts it with a space on each side; two backspaces then leave
        // the leading space.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        String emoji = ((Emojicon) grid.getAdapter().getItem(0)).getEmoji();
        assertEquals(" " + emoji + " ", edit.getText().toString());
        View backspace = activity.findViewById(R.id.emojis_backspace);
        touch(backspace, MotionEvent.ACTION_DOWN, 0);
        touch(backspace, MotionEvent.ACTION_UP, 0);
        touch(backspace, MotionEvent.ACTION_DOWN, 0);
        touch(backspace, MotionEvent.ACTION_UP, 0);
        assertEquals(" ", edit.getText().toString());

        // The first back closes the emoji panel without finishing; only the second back finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(closed, panel.getLayoutParams().height);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emojiPanelStillFillsTheTextAfterTheScreenIsRecreated() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        Channel channel = new Channel();
        channel.setId(1);
        Intent intent = new Intent(App.instance(), ChannelDetailActivity.class).putExtra(ChannelDetailActivity.EXTRA_CHANNEL, channel);
        // The channel is not saved, and the activity is recreated before emoji input is sent
        // straight to it. The result " x" shows the click still fills the text field and the null
        // backspace removes the trailing space.
        ChannelDetailActivity activity = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onEmojiconClicked(Emojicon.fromChars("x"));
        activity.onEmojiconBackspaceClicked(null);
        assertEquals(" x", ((EditText) activity.findViewById(R.id.edit_text)).getText().toString());
    }
}
