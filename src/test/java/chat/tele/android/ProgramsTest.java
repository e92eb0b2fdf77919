/*
 * Robolectric tests of past programs, their video pages and the theme discussions, run against
 * TestServer with a signed-in account. A test opens ChannelDetailActivity or ChannelActivity,
 * selects the second tab through secondTab and waits for the list's adapter to reach an expected
 * count. Each row is read through row, which scrolls the row into view first, and text or texts. A
 * pull is simulated by calling onRefresh directly: BOTTOM appends the next page and TOP reloads
 * page 1. Messages typed in a discussion are shown at once but reach the server only when the
 * started SendMessageService runs.
 */
package chat.tele.android;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chat.tele.android.activities.ChannelActivity;
import chat.tele.android.activities.ChannelDetailActivity;
import chat.tele.android.activities.ThemeActivity;
import chat.tele.android.activities.VideoListActivity;
import chat.tele.android.fragments.PreviousFragment;
import chat.tele.android.fragments.ThemeFragment;
import chat.tele.android.models.Channel;
import chat.tele.android.models.Theme;
import chat.tele.android.services.SendMessageService;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static chat.tele.android.AdminTest.noNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Past programs, their videos, discussions. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    /**
     * Checks the rows of the Previously tab: title, day, hours and view count, newest first.
     */
    @Test
    public void previousTabListsTheEndedProgramsWithDayHoursAndViews() throws Exception {
        // The default zone is saved so the finally block can restore it for other tests.
        TimeZone zone = TimeZone.getDefault();
        // The server's dates are UTC: "today" is then the same day for the server and the device,
        // whose clock shows the real time (Robolectric's starts in 1970)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Copies the real time into Robolectric's clock, whose epoch start would otherwise make
        // every program look far in the future.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        try {
            TestServer.signIn("awa", "awa-pass");
            // Channel 4's past programs are expected to fill exactly three rows.
            RecyclerView list = secondTab(openChannel(4));
            TestServer.waitFor(() -> list.getAdapter().getItemCount() == 3);
            // Newest first; NCI Midi began today and its end is not known; the future NCI Soir is not there
            assertTrue(texts(row(list, 0)).matches("NCI Midi / Aujourd'hui / À \\d\\dh\\d\\d / 95 vues"));
            // An older row shows a date and a "De … à …" range instead.
            assertTrue(texts(row(list, 1)).matches("NCI Matin / \\d+ \\S+ \\d{4} / De \\d\\dh\\d\\d à \\d\\dh\\d\\d / 640 vues"));
        } finally {
            // Only the zone is restored; the clock keeps its new value.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Checks that a pull at the bottom appends a page and a pull at the top resets the list to
     * page 1.
     */
    @Test
    public void previousTabPagesOnAPullAtTheBottomAndStartsOverAtTheTop() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        // Channel 3 has three programs on page 1 and one more on page 2.
        ChannelDetailActivity detail = openChannel(3);
        RecyclerView list = secondTab(detail);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Fragment index 1 is the fragment of the second tab, reached directly so onRefresh can be
        // called with a direction.
        PreviousFragment previous = (PreviousFragment) detail.getSupportFragmentManager().getFragments().get(1);
        // The BOTTOM pull appends page 2, so the count goes from 3 to 4 and the new program is
        // last.
        previous.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Champions, le match aller", text(row(list, 3), R.id.video_title));

        // The TOP pull replaces the list with page 1, so the count falls back to 3.
        previous.onRefresh(SwipyRefreshLayoutDirection.TOP);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Ma Famille", text(row(list, 0), R.id.video_title));
    }

    /**
     * Checks that the play view opens a paged list of videos, and that each video opens its own
     * URL.
     */
    @Test
    public void playViewOpensThePagesOfVideos() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        ChannelDetailActivity detail = openChannel(1);
        RecyclerView programs = secondTab(detail);
        TestServer.waitFor(() -> programs.getAdapter().getItemCount() > 0);
        assertEquals("Wiri Wiri", text(row(programs, 0), R.id.video_title));
        // A click on the row's image, not the row itself, starts VideoListActivity.
        row(programs, 0).findViewById(R.id.image).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();

        // The video list is built from the intent that the click produced.
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, next).setup().get();
        RecyclerView videos = activity.findViewById(R.id.recycler_view);
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 3);
        assertEquals("Wiri Wiri, épisode 1", text(row(videos, 0), R.id.video_title));

        // A pull at the bottom adds the next page: a local video, then one on youtube
        activity.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // Page 2 adds two videos to the three of page 1, for five in all.
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 5);
        // Row 3 is the local video, opened by its mp4 URL.
        row(videos, 3).performClick();
        assertEquals("http://video.app.example/videos/1004.mp4", shadowOf(activity).getNextStartedActivity().getDataString());
        // Row 4 is the video hosted on youtube, opened by its watch URL.
        row(videos, 4).performClick();
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(activity).getNextStartedActivity().getDataString());

        // A pull at the top shows page 1 again
        activity.onRefresh(SwipyRefreshLayoutDirection.TOP);
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 3);

        // The home button finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /**
     * Checks a discussion end to end: a refused pull, its messages, and sending a new one through
     * the service.
     */
    @Test
    public void discussionOpensWithItsMessagesAndTakesANewOne() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        // A location is set before ChannelActivity starts.
        App.instance().setLocation("SN");
        ChannelActivity channels = Robolectric.setupActivity(ChannelActivity.class);
        // In ChannelActivity the second tab holds the themes list, expected to show two themes.
        RecyclerView themes = secondTab(channels);
        TestServer.waitFor(() -> themes.getAdapter().getItemCount() == 2);
        // A pull that the server refuses stops the spinner
        ThemeFragment fragment = (ThemeFragment) channels.getSupportFragmentManager().getFragments().get(1);
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_layout);
        // Advances the main looper 200 ms so that work queued by the first load has run before the
        // refused pull starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The valid token is kept aside; the made-up one below makes the server refuse the pull.
        String token = App.instance().getApiToken();
        App.instance().setApiToken("gone");
        // The spinner is turned on by hand, as a user's pull would, so the test can see it stop.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        // Each poll advances the main looper 100 ms so callbacks posted by the failed load can
        // stop the spinner.
        TestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !swipe.isRefreshing();
        });
        // The valid token is restored, or every later request would be refused too.
        App.instance().setApiToken(token);
        View theme = row(themes, 0);
        assertEquals("Le match de ce soir", text(theme, R.id.theme_title));
        // A synthetic touch is used because the list hears taps through a touch listener, not
        // through the row's click.
        tap(themes, theme);

        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class, shadowOf(channels).getNextStartedActivity()).setup().get();
        ImageView image = activity.findViewById(R.id.theme_image);
        ImageView logo = activity.findViewById(R.id.channel_logo);
        RecyclerView messages = activity.findViewById(R.id.recycler_view);
        // Waits for the messages and for both the theme's image and the channel logo to load.
        TestServer.waitFor(() -> messages.getAdapter().getItemCount() > 0 && image.getDrawable() != null && logo.getDrawable() != null);
        int count = messages.getAdapter().getItemCount();
        // The row of the themes list shows the same message count that the discussion loaded.
        assertEquals(count + " messages", text(theme, R.id.theme_num_messages));
        // Newest first
        assertEquals("Coup d'envoi à 20h30", text(row(messages, 0), R.id.content));
        assertEquals("Le Jaraaf va gagner", text(row(messages, count - 1), R.id.content));

        // Shown at once, then gone on a pull as long as the service has not sent it
        ((EditText) activity.findViewById(R.id.message_edit)).setText("Allez Casa !");
        activity.findViewById(R.id.send_button).performClick();
        // The sent message is added to the list at once, before any request.
        assertEquals(count + 1, messages.getAdapter().getItemCount());
        // A refresh before the service has run loads only the server's messages, so the local one
        // is gone and the count is back to count.
        activity.onRefresh();
        TestServer.waitFor(() -> messages.getAdapter().getItemCount() == count);
        // The broadcast listener is registered before the services run, so the send broadcast
        // cannot be missed.
        BooleanSupplier sent = TestServer.localBroadcast(SendMessageService.ACTION_SEND);
        TestServer.runStartedServices();
        TestServer.waitFor(sent);
        // Once the service has sent it, a refresh brings the message back from the server, at the
        // top.
        activity.onRefresh();
        TestServer.waitFor(() -> messages.getAdapter().getItemCount() == count + 1);
        assertEquals("Allez Casa !", text(row(messages, 0), R.id.content));

        // A second click with no new text typed is refused with a toast and starts no service.
        activity.findViewById(R.id.send_button).performClick();
        assertEquals("Écrivez un message", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    /**
     * Checks that a failed load is told with a toast and stops the spinner, and that an entry of
     * the server's answer that is not a JSON object is skipped.
     */
    @Test
    public void discussionTellsAFailedLoadAndSkipsAnEntryThatIsNoObject() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        // A minimal Theme: id 1 for the request, and an empty Channel so the activity has one to
        // show.
        Theme theme = new Theme();
        theme.setId(1);
        theme.setChannel(new Channel());
        Intent intent = new Intent(App.instance(), ThemeActivity.class).putExtra(ThemeActivity.EXTRA_THEME, theme);
        ThemeActivity activity;
        // The activity's first load runs under noNetwork and must end with the network_error
        // toast. The finally block resets HttpRequest's factory so the direct request below goes
        // out.
        noNetwork();
        try {
            activity = Robolectric.buildActivity(ThemeActivity.class, intent).setup().get();
            TestServer.waitFor(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            HttpRequest.setConnectionFactory(null);
        }
        // Lets queued main-thread work run so the spinner has stopped before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_layout)).isRefreshing());

        // The server's messages with an entry that is no object, which is left out
        JsonObject answer = JsonParser.parseString(HttpRequest.post(App.getUrl(App.THEME_MESSAGE_LIST_URL + 1
                + "?api_token=" + App.instance().getApiToken())).body()).getAsJsonObject();
        int count = answer.getAsJsonArray("entries").size();
        // A JSON null is appended as an entry that is not an object.
        answer.getAsJsonArray("entries").add(JsonNull.INSTANCE);
        // The answer is handed straight to the activity's callback; the null second argument
        // stands for no error.
        activity.onResponseCompleted(answer, null);
        RecyclerView messages = activity.findViewById(R.id.recycler_view);
        // The count stays at the server's entry count, so the null entry added no row.
        TestServer.waitFor(() -> messages.getAdapter().getItemCount() == count);
    }

    /**
     * Opens a channel's detail screen from a Channel that carries only its id.
     */
    private static ChannelDetailActivity openChannel(long id) {
        Channel channel = new Channel();
        channel.setId(id);
        Intent intent = new Intent(App.instance(), ChannelDetailActivity.class).putExtra(ChannelDetailActivity.EXTRA_CHANNEL, channel);
        return Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
    }

    /** Selects the second tab (Previously, Discussions) and gives its list. */
    private static RecyclerView secondTab(FragmentActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // After selection, fragment index 1 is the second tab's fragment, whose view holds the
        // list.
        return activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.recycler_view);
    }

    /** A tap on a row, as RecyclerItemClickListener hears it. */
    private static void tap(RecyclerView list, View row) {
        // Row coordinates are relative to the list, so the centre of the row is hit in the list's
        // own frame.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        // Down at time 0 and up at 50 ms on the same point make a short tap rather than a scroll
        // or long press.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        // Rows off screen have no view holder, so the list is scrolled first and the test waits
        // for layout to bind the row.
        list.scrollToPosition(position);
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String texts(View row) {
        // The four texts are joined with " / " so the first test can match a whole row with a
        // single regex.
        return text(row, R.id.video_title) + " / " + text(row, R.id.video_date) + " / " + text(row, R.id.video_time) + " / " + text(row, R.id.video_views);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
