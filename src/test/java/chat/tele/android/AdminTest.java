/*
 * Tests the admin screens under Robolectric against TestServer. Signing in decides whether
 * ChannelActivity's menu offers the admin entry, and that entry's intent opens
 * ChannelsListActivity, whose row taps open ProgramsListActivity. The channels and programs are
 * cached in the admin_channels and admin_programs tables, so the tests check those tables
 * alongside what the lists show. A lost network is simulated by swapping HttpRequest's connection
 * factory, and the tests reset it in a finally block so later requests reach the server again. The
 * row helpers lay each list out at a fixed size before looking up a row.
 */
package chat.tele.android;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import chat.tele.android.activities.ChannelActivity;
import chat.tele.android.activities.admin.ChannelsListActivity;
import chat.tele.android.activities.admin.ProgramsListActivity;
import chat.tele.android.adapters.admin.AdminProgramAdapter;
import chat.tele.android.helpers.database.Database;
import chat.tele.android.models.AdminChannel;
import chat.tele.android.models.AdminProgram;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin screens. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    @Test
    public void onlyAnAdminOpensTheTvChannelsFromTheNetworkOrTheCache() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        // A plain account gets the admin menu item hidden; the same check for the admin account
        // follows.
        assertFalse(menu(Robolectric.setupActivity(ChannelActivity.class)).findItem(R.id.action_admin).isVisible());
        TestServer.signIn("admin", "admin-pass");
        ChannelActivity home = Robolectric.setupActivity(ChannelActivity.class);
        assertTrue(menu(home).findItem(R.id.action_admin).isVisible());
        // The admin action starts an activity instead of showing one, so its intent is taken from
        // the shadow and reused below to open the list twice.
        menu(home).performIdentifierAction(R.id.action_admin, 0);
        Intent open = shadowOf(home).getNextStartedActivity();

        // The cache is empty: the channels come from the network and are cached
        RecyclerView list = Robolectric.buildActivity(ChannelsListActivity.class, open).setup().get().findViewById(R.id.recycler_view);
        // Loading is asynchronous, so the test polls until the four seeded channels arrive, then
        // checks that the same four were written to the cache table.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(4, Database.instance().count("admin_channels", null, null));

        // Then the cache is shown as it is, until a pull brings the network's channels again
        AdminChannel first = AdminChannel.findBy("id", 1);
        // Changing a cached title locally tells the cached rows apart from the network's: "Old"
        // can only come from the cache.
        first.setTitle("Old");
        first.update();
        ChannelsListActivity cached = Robolectric.buildActivity(ChannelsListActivity.class, open).setup().get();
        RecyclerView rows = cached.findViewById(R.id.recycler_view);
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 4);
        assertEquals("Old", text(row(rows, 0), R.id.title));
        // A pull replaces the rows instead of adding to them: the server's title returns, and the
        // table still holds 4 rows, not 8.
        cached.onRefresh();
        TestServer.waitFor(() -> "RTS 1".equals(text(row(rows, 0), R.id.title)));
        assertEquals("RTS 1", AdminChannel.findBy("id", 1).getTitle());
        assertEquals(4, Database.instance().count("admin_channels", null, null));

        // The app switch returns to ChannelActivity and finishes the admin list.
        menu(cached).performIdentifierAction(R.id.app_switch, 0);
        assertEquals(ChannelActivity.class.getName(), shadowOf(cached).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cached.isFinishing());
    }

    @Test
    public void tickingAProgramSetsItLiveAndStopsTheOthersOfItsChannel() throws Exception {
        TestServer.signIn("admin", "admin-pass");
        ActivityController<ChannelsListActivity> channels = Robolectric.buildActivity(ChannelsListActivity.class).setup();
        RecyclerView list = channels.get().findViewById(R.id.recycler_view);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 4);
        View second = row(list, 1);
        // A down then an up, 10 pixels inside the second row, make a tap that opens the programs
        // of that channel (channel 2, per the count further down).
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, second.getX() + 10, second.getY() + 10, 0));
        }
        ProgramsListActivity programs = Robolectric.buildActivity(ProgramsListActivity.class,
                shadowOf(channels.get()).getNextStartedActivity()).setup().get();
        RecyclerView rows = programs.findViewById(R.id.recycler_view);
        // Channel 2 has two seeded programs; Yewouleen starts live.
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertTrue(box(rows, "Yewouleen").isChecked());
        assertFalse(box(rows, "Soirée Musicale").isChecked());

        // Without the network the ticked box turns back
        noNetwork();
        try {
            box(rows, "Soirée Musicale").performClick();
            TestServer.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Soirée Musicale Live set failed"));
        } finally {
            HttpRequest.setConnectionFactory(null);
        }
        // After the failure the clicked box is unchecked again and the live program stays checked.
        assertFalse(box(rows, "Soirée Musicale").isChecked());
        assertTrue(box(rows, "Yewouleen").isChecked());

        // Refused by the server (the account is no admin any more), it turns back too
        String token = App.instance().getApiToken();
        // A fresh login as the plain account yields a token the server refuses, so the request
        // gets an HTTP status instead of a connection error; the admin token is restored straight
        // after.
        App.instance().setApiToken(JsonParser.parseString(HttpRequest.post(App.LOGIN_URL).form("username", "awa")
                .form("password", "awa-pass").body()).getAsJsonObject().get("api_token").getAsString());
        box(rows, "Soirée Musicale").performClick();
        TestServer.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Soirée Musicale Live set failed with status"));
        App.instance().setApiToken(token);
        assertFalse(box(rows, "Soirée Musicale").isChecked());
        assertTrue(box(rows, "Yewouleen").isChecked());

        // A pull brings the server's state again, and a second fetch keeps one row per program (GAPS 8)
        AdminProgram shown = ((AdminProgramAdapter) rows.getAdapter()).getItem(0);
        programs.onRefresh();
        TestServer.waitFor(() -> ((AdminProgramAdapter) rows.getAdapter()).getItem(0) != shown);
        assertTrue(box(rows, "Yewouleen").isChecked());
        // Two rows for channel 2 after a second fetch means the fetch replaces cached programs
        // instead of appending copies.
        assertEquals(2, Database.instance().count("admin_programs", "channel_id=?", new String[]{"2"}));

        // Ticked, a program goes live on the server and the others of its channel stop (Yewouleen ends live, as seeded)
        tick(rows, "Soirée Musicale");
        assertFalse(box(rows, "Yewouleen").isChecked());
        tick(rows, "Yewouleen");
        assertFalse(box(rows, "Soirée Musicale").isChecked());

        // Leaving clears the admin cache
        menu(channels.get()).performIdentifierAction(R.id.app_switch, 0);
        channels.pause().stop().destroy();
        TestServer.runStartedServices();
        TestServer.waitFor(() -> Database.instance().count("admin_programs", null, null) == 0);
        assertNull(AdminChannel.findBy("id", 2));
    }

    @Test
    public void aFailedChannelListIsToldAndStopsTheSpinner() throws Exception {
        TestServer.signIn("admin", "admin-pass");
        noNetwork();
        try {
            ChannelsListActivity activity = Robolectric.setupActivity(ChannelsListActivity.class);
            // The failure toast must carry the network_error string; idling the main looper 100 ms
            // lets posted UI work run before the spinner is checked.
            TestServer.waitFor(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_layout)).isRefreshing());
        } finally {
            HttpRequest.setConnectionFactory(null);
        }
    }

    /** Every request fails as without a network, until the factory is reset. */
    static void noNetwork() {
        // Both create overloads throw, so requests with and without a proxy fail alike.
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                throw new ConnectException("no network");
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                throw new ConnectException("no network");
            }
        });
    }

    /**
     * Clicks the box, waits for the exact success toast for that title, then requires the box
     * checked.
     */
    private static void tick(RecyclerView rows, String title) throws Exception {
        box(rows, title).performClick();
        TestServer.waitFor(() -> (title + " Live set successfully").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(box(rows, title).isChecked());
    }

    private static Menu menu(android.app.Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Lays the list out and gives the row at that position. */
    private static View row(RecyclerView list, int position) {
        // An exact 480 by 1600 measure and layout binds view holders to the rows; a position left
        // without a holder would make itemView throw NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Scans every position by its title text, laying the list out again on each look-up; an
     * unknown title fails with an AssertionError naming it.
     */
    private static CheckBox box(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (title.equals(text(row(rows, i), R.id.title))) {
                return (CheckBox) row(rows, i).findViewById(R.id.checkbox);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
