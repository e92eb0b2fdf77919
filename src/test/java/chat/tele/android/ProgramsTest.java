package chat.tele.android;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import chat.tele.android.activities.ChannelDetailActivity;
import chat.tele.android.activities.VideoListActivity;
import chat.tele.android.models.Channel;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 17 to 19: past programs, their videos, discussions. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    @Test
    public void previousTabListsTheEndedProgramsWithDayHoursAndViews() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The server's dates are UTC: "today" is then the same day for the server and the device,
        // whose clock shows the real time (Robolectric's starts in 1970)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        try {
            TestServer.signIn("awa", "awa-pass");
            RecyclerView list = previousPrograms(openChannel(4, "NCI"));
            TestServer.waitFor(() -> list.getAdapter().getItemCount() == 3);
            // Newest first; NCI Midi began today and its end is not known; the future NCI Soir is not there
            assertRow(row(list, 0), "NCI Midi", "Aujourd'hui", "À \\d\\dh\\d\\d", "95 vues");
            assertRow(row(list, 1), "NCI Matin", "\\d+ \\S+ \\d{4}", "De \\d\\dh\\d\\d à \\d\\dh\\d\\d", "640 vues");
            assertRow(row(list, 2), "Le Débat", "\\d+ \\S+ \\d{4}", "De \\d\\dh\\d\\d à \\d\\dh\\d\\d", "320 vues");
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void playViewOpensThePagesOfVideos() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        ChannelDetailActivity detail = openChannel(1, "RTS 1");
        RecyclerView programs = previousPrograms(detail);
        TestServer.waitFor(() -> programs.getAdapter().getItemCount() > 0);
        assertEquals("Wiri Wiri", text(row(programs, 0), R.id.video_title));
        row(programs, 0).findViewById(R.id.image).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();

        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, next).setup().get();
        RecyclerView videos = activity.findViewById(R.id.recycler_view);
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 3);
        assertEquals("Wiri Wiri, épisode 1", text(row(videos, 0), R.id.video_title));

        // A pull at the bottom adds the next page: a local video, then one on youtube
        activity.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 5);
        row(videos, 3).performClick();
        assertEquals("http://video.app.example/videos/1004.mp4", shadowOf(activity).getNextStartedActivity().getDataString());
        row(videos, 4).performClick();
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(activity).getNextStartedActivity().getDataString());

        // A pull at the top shows page 1 again
        activity.onRefresh(SwipyRefreshLayoutDirection.TOP);
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 3);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    private static ChannelDetailActivity openChannel(long id, String title) {
        Channel channel = new Channel();
        channel.setId(id);
        channel.setTitle(title);
        Intent intent = new Intent(App.instance(), ChannelDetailActivity.class).putExtra(ChannelDetailActivity.EXTRA_CHANNEL, channel);
        return Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
    }

    /** Selects the Previously tab and gives its list. */
    private static RecyclerView previousPrograms(ChannelDetailActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        return activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.recycler_view);
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(View row, String title, String day, String hours, String views) {
        assertEquals(title, text(row, R.id.video_title));
        assertTrue(text(row, R.id.video_date), text(row, R.id.video_date).matches(day));
        assertTrue(text(row, R.id.video_time), text(row, R.id.video_time).matches(hours));
        assertEquals(views, text(row, R.id.video_views));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
