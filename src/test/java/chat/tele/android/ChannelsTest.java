/*
 * Tests choosing a country, the live channel grid and its refreshes, and a channel's detail
 * screen. ChannelFragment starts LiveProgramsRefreshService, and TestServer.runStartedServices
 * runs it, so the grid fills only after that run; liveChannels waits for that start, runs it and
 * returns the filled grid. The country and the watching-now counts live in App, and the server is
 * queried directly to confirm what it stored. Taps are sent as touch events on laid-out rows,
 * which open ChannelDetailActivity through an intent taken from the shadow.
 */
package chat.tele.android;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chat.tele.android.activities.ChannelActivity;
import chat.tele.android.activities.ChannelDetailActivity;
import chat.tele.android.fragments.ChannelFragment;
import chat.tele.android.models.Channel;
import chat.tele.android.models.LiveProgram;
import chat.tele.android.services.LiveProgramsRefreshService;
import chat.tele.android.services.WatchingNowRefreshService;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choose a country, the live channels and their refreshes, a channel's screen. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Test
    public void choosingACountryShowsItsLiveChannels() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        // A cached channel with id 99, which the server never lists, must be gone once the refresh
        // runs, showing the refresh replaces the cache.
        Channel stale = new Channel();
        stale.setId(99);
        stale.save();
        RecyclerView grid = chooseCountry(Robolectric.setupActivity(ChannelActivity.class), "SN");

        // The server's own list, read with the user's token, names RTS 1 first once the chosen
        // country is stored for the account.
        TestServer.waitFor(() -> "RTS 1".equals(firstChannelOfTheUsersCountry()));
        assertNull(Channel.findBy("id", 99));
        assertEquals("Journal de 20h", text(row(grid, 0), R.id.program_title));
        assertEquals("Yewouleen", text(row(grid, 1), R.id.program_title));
        assertTrue(text(row(grid, 0), R.id.program_start_date).startsWith("il y a "));
        // The row shows the count App stores for channel 1, followed by " spectateurs"; with 3
        // stored it reads "3 spectateurs".
        long watching = App.instance().getWatchingNowCount(1);
        assertTrue(watching >= 1);
        assertEquals(watching + " spectateurs", text(row(grid, 0), R.id.program_watching_now));
    }

    @Test
    public void aPullAndTheAlarmsRefreshTheChannels() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        App.instance().setLocation("SN");
        ChannelActivity activity = Robolectric.setupActivity(ChannelActivity.class);
        RecyclerView grid = liveChannels(activity);
        // Idling one second lets the first load's posted work finish before the pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A pull: the stale count gives way to the server's, and the spinner turns meanwhile (GAPS 3)
        App.instance().setWatchingNowCount(2, 999);
        fragment(activity).onRefresh();
        TestServer.runStartedServices();
        TestServer.waitFor(() -> App.instance().getWatchingNowCount(2) != 999);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragment(activity).getView().findViewById(R.id.swipe_layout);
        // Runs main-looper tasks one by one, for at most 1000 ms of uptime, stopping as soon as
        // the spinner shows.
        for (long end = SystemClock.uptimeMillis() + 1000; !swipe.isRefreshing() && SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(swipe.isRefreshing());
        String watching = App.instance().getWatchingNowCount(2) + " spectateurs";
        // Row 1 shows channel 2, so its label must match the refreshed count.
        TestServer.waitFor(() -> watching.equals(text(row(grid, 1), R.id.program_watching_now)));

        // The alarms start both refresh services
        shadowOf(App.instance()).clearStartedServices();
        // Each alarm's PendingIntent is sent, and idling delivers them; both refresh services must
        // appear.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) App.instance().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of(LiveProgramsRefreshService.class.getName(), WatchingNowRefreshService.class.getName()),
                shadowOf(App.instance()).getAllStartedServices().stream().map(intent -> intent.getComponent().getClassName()).collect(Collectors.toSet()));
    }

    @Test
    public void aRefreshThatTheServerRefusesKeepsTheCachedPrograms() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        App.instance().setLocation("SN");
        liveChannels(Robolectric.setupActivity(ChannelActivity.class));

        // A token the server refuses makes the refresh fail, and the program cached for channel 1
        // must survive it.
        App.instance().setApiToken("revoked");
        // The completion broadcast is watched before the service is started, so the broadcast
        // cannot be missed.
        BooleanSupplier done = TestServer.localBroadcast(LiveProgramsRefreshService.ACTION_LOAD_COMPLETE);
        LiveProgramsRefreshService.manuelStart(App.instance());
        TestServer.runStartedServices();
        TestServer.waitFor(done);
        assertEquals("Journal de 20h", LiveProgram.findBy("channel_id", 1).getTitle());
    }

    @Test
    public void theMenuChangesTheCountry() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        App.instance().setLocation("SN");
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class).setup();
        liveChannels(controller.get());

        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_change_country, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = chooseCountry(controller.get(), "CI");

        // After switching to CI the server lists RTI 1 first, and channel 1 from the previous
        // country leaves the cache.
        TestServer.waitFor(() -> "RTI 1".equals(firstChannelOfTheUsersCountry()));
        assertNull(Channel.findBy("id", 1));
        assertEquals("Le Journal de 13h", text(row(grid, 0), R.id.program_title));
    }

    @Test
    public void aChannelShowsItsLiveProgramAndHowManyWatch() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        // Two other viewers watch RTS 1, this one watches 2STV
        watch("awa", 2);
        watch("moussa", 1);
        watch("admin", 1);
        App.instance().setLocation("SN");
        ChannelActivity activity = Robolectric.setupActivity(ChannelActivity.class);
        RecyclerView grid = liveChannels(activity);
        // The count stored before the tap is what the detail screen must show at first.
        long before = App.instance().getWatchingNowCount(1);

        View first = row(grid, 0);
        // A down and an up inside the first row open ChannelDetailActivity for channel 1.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, first.getX() + 10, first.getY() + 10, 0));
        }
        ChannelDetailActivity detail = Robolectric.buildActivity(ChannelDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        TextView title = detail.findViewById(R.id.program_title);
        TextView watching = detail.findViewById(R.id.program_watching_now);
        TestServer.waitFor(() -> title.getText().toString().equals("Journal de 20h"));
        // The stored count, not 1 (GAPS 2)
        assertEquals(before + " spectateurs en ce moment", watching.getText().toString());
        TabLayout tabs = detail.findViewById(R.id.tab_layout);
        assertEquals("En direct", tabs.getTabAt(0).getText().toString());
        assertEquals("Précédemment", tabs.getTabAt(1).getText().toString());

        // WatchingNowRefreshService, started by the tap, counts this viewer in; REFRESH shows it (GAPS 1)
        TestServer.runStartedServices();
        // Running the services started by the tap counts this viewer in; with 2 stored before, the
        // label becomes "3 spectateurs en ce moment".
        TestServer.waitFor(() -> watching.getText().toString().equals((before + 1) + " spectateurs en ce moment"));
    }

    /** Offers ChannelFragment's country picker, picks the country and runs the refresh that follows. */
    private static RecyclerView chooseCountry(ChannelActivity activity, String code) throws Exception {
        // The picker must be visible before it is clicked; idling lets the dialog tagged
        // COUNTRY_PICKER show its ListView.
        View picker = fragment(activity).getView().findViewById(R.id.picker);
        assertTrue(picker.isShown());
        picker.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER").getView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched against the country's display name in the default locale; every
            // matching item is clicked.
            if (new Locale("", code).getDisplayCountry().equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return liveChannels(activity);
    }

    /** Runs the refresh that ChannelFragment starts, and gives its grid once filled. */
    private static RecyclerView liveChannels(ChannelActivity activity) throws Exception {
        RecyclerView grid = fragment(activity).getView().findViewById(R.id.recycler_view);
        // Polls until LiveProgramsRefreshService has been started, then runs it and waits for the
        // two channels of the country.
        TestServer.waitFor(() -> shadowOf(App.instance()).getAllStartedServices().stream()
                .anyMatch(intent -> intent.getComponent().getClassName().equals(LiveProgramsRefreshService.class.getName())));
        TestServer.runStartedServices();
        TestServer.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        return grid;
    }

    private static ChannelFragment fragment(ChannelActivity activity) {
        // Returns the first attached ChannelFragment, or fails with an AssertionError when none is
        // attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelFragment) {
                return (ChannelFragment) fragment;
            }
        }
        throw new AssertionError("no ChannelFragment");
    }

    /** Lays the grid out and gives the row at that position. */
    private static View row(RecyclerView grid, int position) {
        // The same exact layout as in AdminTest gives the grid's rows view holders before the
        // look-up.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The first channel that the server lists for the signed-in user's stored country. */
    private static String firstChannelOfTheUsersCountry() {
        // An empty entries array gives null, so waitFor keeps polling until the server lists
        // channels.
        JsonArray entries = JsonParser.parseString(HttpRequest.post(App.getUrl(App.PROGRAMS_URL))
                .form("api_token", App.instance().getApiToken()).body()).getAsJsonObject().getAsJsonArray("entries");
        return entries.size() == 0 ? null
                : entries.get(0).getAsJsonObject().getAsJsonObject("channel").get("title").getAsString();
    }

    /** Another session of that user watches that channel. */
    private static void watch(String username, long channel) {
        // Logs in with the password convention username plus "-pass" and sends that session's
        // token in the query string.
        String token = JsonParser.parseString(HttpRequest.post(App.LOGIN_URL).form("username", username)
                .form("password", username + "-pass").body()).getAsJsonObject().get("api_token").getAsString();
        HttpRequest.post(App.WATCHING_NOW_SET_URL + channel + "?api_token=" + token).body();
    }
}
