package chat.tele.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import chat.tele.android.activities.BookmarkActivity;
import chat.tele.android.activities.ChannelActivity;
import chat.tele.android.activities.ChannelDetailActivity;
import chat.tele.android.activities.SelfieActivity;
import chat.tele.android.adapters.MessageAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonParser;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static chat.tele.android.ChatTest.chat;
import static chat.tele.android.ChatTest.open;
import static chat.tele.android.ChatTest.recycler;
import static chat.tele.android.ChatTest.row;
import static chat.tele.android.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget rows of channel 2's chat (23 poll, 24 call, 25 business, 26 selfie) and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /** The account's bookmarks as the server has them. */
    static int bookmarks() {
        // Posts the current token and counts the "entries" array of the answer. It runs on the
        // test thread, so inside waitFor it is asked again on each turn of the loop.
        return JsonParser.parseString(HttpRequest.post(App.BOOKMARK_LIST_URL).form("api_token", App.instance().getApiToken())
                .body()).getAsJsonObject().getAsJsonArray("entries").size();
    }

    static BookmarkActivity openBookmarks() throws Exception {
        BookmarkActivity activity = Robolectric.setupActivity(BookmarkActivity.class);
        // The activity loads its list over the network after setup, so this waits for at least one
        // row. With no bookmarks on the server, it runs into waitFor's time limit instead.
        TestServer.waitFor(() -> recycler(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    @Test
    public void pollVoteShowsAtOnceAndKeepsTheServersAnswer() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        ChannelDetailActivity activity = open(2);
        View poll = row(activity, 2);
        // The counts before voting come from the server's data for this poll: two yes and one no.
        assertEquals("Oui : 2 | Non : 1", text(poll, R.id.stats));
        poll.findViewById(R.id.yes_button).performClick();
        // Checked right after the click, before the looper has run, so these values and the done
        // mark are what the row shows before any answer from the server.
        assertEquals("Oui : 3 | Non : 0", text(poll, R.id.stats));
        assertTrue(poll.findViewById(R.id.action_done_1).isShown());

        // Waiting on the app's success toast means the vote request has come back from the server.
        TestServer.waitFor(() -> "Votre vote a été pris en compte".equals(ShadowToast.getTextOfLatestToast()));
        // Rebinding position 2 checks that the voted state survives a fresh bind, not only the
        // views the click changed directly.
        recycler(activity).getAdapter().notifyItemChanged(2);
        assertTrue(row(activity, 2).findViewById(R.id.action_done_1).isShown());

        // A bottom pull fetches the chat again, so the stats now come from the server. There this
        // account's yes is added to the seeded two yes and one no, giving 3 and 1.
        chat(activity).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.waitFor(() -> text(row(activity, 2), R.id.stats).equals("Oui : 3 | Non : 1"));
        assertTrue(row(activity, 2).findViewById(R.id.action_done_1).isShown());

        // Its row recycled for poll 28, which has no images, shows none
        RecyclerView.ViewHolder holder = recycler(activity).getChildViewHolder(row(activity, 2));
        ((MessageAdapter) recycler(activity).getAdapter()).bindViewHolder(holder, 7);
        // Binding position 7 into the holder that showed the poll with images checks that image_1
        // is hidden, not left over from the earlier bind.
        assertEquals("Un autre match demain ?", text(holder.itemView, R.id.body));
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.image_1).getVisibility());
    }

    @Test
    public void bookmarkedWidgetsShowOnTheBookmarksScreenCallAndInfos() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        ChannelDetailActivity activity = open(2);
        // Read from the server first, because earlier tests in the same JVM share the server's
        // memory and may have left bookmarks.
        int before = bookmarks();
        row(activity, 3).findViewById(R.id.favoris_button).performClick();
        row(activity, 4).findViewById(R.id.favoris_button).performClick();
        // Waiting on the server's count, not the screen, confirms that both bookmark requests
        // reached it.
        TestServer.waitFor(() -> bookmarks() == before + 2);
        // openBookmarks builds a new activity that loads its list from the server, so its row
        // count must equal the server's.
        assertEquals(before + 2, recycler(openBookmarks()).getAdapter().getItemCount());

        // Drawn again, as after a scroll, the rows keep their state
        recycler(activity).getAdapter().notifyDataSetChanged();

        // After the full rebind, the same two taps must now remove the bookmarks, which holds only
        // if the rows kept their bookmarked state; the server count then falls back to its start.
        row(activity, 3).findViewById(R.id.favoris_button).performClick();
        row(activity, 4).findViewById(R.id.favoris_button).performClick();
        TestServer.waitFor(() -> bookmarks() == before);
        assertEquals(before, recycler(openBookmarks()).getAdapter().getItemCount());

        // The device has a dialer
        ResolveInfo dialer = new ResolveInfo();
        // A dialer is registered for the exact ACTION_DIAL intent carrying each row's number, so
        // that the app's dial intent resolves to an activity under Robolectric.
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+221338001122")), dialer);
        row(activity, 3).findViewById(R.id.call_button).performClick();
        // The first call is checked by its action only; the second, below, by the number it dials.
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+221770001122")), dialer);
        row(activity, 4).findViewById(R.id.call_button).performClick();
        assertEquals("tel:+221770001122", shadowOf(activity).getNextStartedActivity().getDataString());

        row(activity, 4).findViewById(R.id.info_button).performClick();
        // The info button's dialog is read back as the latest dialog Robolectric recorded, with
        // its title and content compared as plain strings.
        MaterialDialog infos = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Chez Fatou | Infos", infos.getTitleView().getText().toString());
        assertEquals("Restaurant, ouvert tous les jours\nRue 10, Dakar", infos.getContentView().getText().toString());
    }

    @Test
    public void selfieOpensAndAPickedFileIsUploadedAsAResponse() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        ChannelDetailActivity activity = open(2);
        // Row 5 is the selfie widget. Its first thumbnail opens SelfieActivity with that image's
        // URL as an extra.
        ViewGroup selfies = (ViewGroup) row(activity, 5).findViewById(R.id.selfies_holder);
        selfies.getChildAt(0).performClick();
        Intent selfie = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://video.app.example/images/selfies/26-1.png", selfie.getStringExtra(SelfieActivity.SELFY_IMAGE));
        // The viewer is built from the very intent the row started, and its fab must finish it.
        SelfieActivity viewer = Robolectric.buildActivity(SelfieActivity.class, selfie).setup().get();
        viewer.findViewById(R.id.fab).performClick();
        assertTrue(viewer.isFinishing());

        // Counted before the upload, because uploads from earlier tests stay on the server for the
        // whole JVM.
        int responses = countResponses(selfies);
        row(activity, 5).findViewById(R.id.pick_button).performClick();
        // The pick button starts an activity for a result. That intent is then answered with a
        // file URI as if a file had been picked.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(activity.getCacheDir(), "selfie.png");
        // A few bytes are enough, since the server stores an upload's bytes as they come without
        // reading them.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The toast marks the end of the upload.
        TestServer.waitFor(() -> "Envoi terminé".equals(ShadowToast.getTextOfLatestToast()));

        chat(activity).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // After a refresh the new response must add exactly one clickable thumbnail. The one at
        // index responses is then opened, and its URL must end with the uploaded file's name.
        TestServer.waitFor(() -> countResponses((ViewGroup) row(activity, 5).findViewById(R.id.selfies_holder)) == responses + 1);
        ((ViewGroup) row(activity, 5).findViewById(R.id.selfies_holder)).getChildAt(responses).performClick();
        String uploaded = shadowOf(activity).getNextStartedActivity().getStringExtra(SelfieActivity.SELFY_IMAGE);
        assertTrue(uploaded.endsWith("/selfie.png"));
    }

    /** The selfie thumbnails that open a response. */
    static int countResponses(ViewGroup selfies) {
        int count = 0;
        for (int i = 0; i < selfies.getChildCount(); i++) {
            // Only children with a click listener are counted, so a thumbnail that opens nothing
            // is left out.
            count += selfies.getChildAt(i).hasOnClickListeners() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void bookmarksScreenFromTheDrawerListsAndRefreshes() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        ChannelActivity channels = Robolectric.setupActivity(ChannelActivity.class);
        ((NavigationView) channels.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.bookmark, 0);
        Intent intent = shadowOf(channels).getNextStartedActivity();
        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
        TestServer.waitFor(() -> recycler(activity).getAdapter().getItemCount() > 0);
        int count = recycler(activity).getAdapter().getItemCount();
        // The screen and the server must agree on the number of bookmarks before the outside
        // change.
        assertEquals(count, bookmarks());

        // Bookmarked meanwhile on another device of the account
        HttpRequest.post(App.WIDGET_URL).form("widget_id", 44).form("widget_action", "bookmark")
                .form("api_token", App.instance().getApiToken()).body();
        // A top pull reloads the list, which must now hold one more row for widget 44, bookmarked
        // straight on the server.
        activity.onRefresh(SwipyRefreshLayoutDirection.TOP);
        TestServer.waitFor(() -> recycler(activity).getAdapter().getItemCount() == count + 1);

        // A star shows on, and a tap on it removes the bookmark
        View star = row(activity, 0).findViewById(R.id.favoris_button);
        // Robolectric's shadow drawable records the resource it was made from, so the star's state
        // is checked by resource id.
        assertEquals(R.drawable.ic_favoris_on, shadowOf(((ImageView) star.findViewById(R.id.bookmarked)).getDrawable()).getCreatedFromResId());
        star.performClick();
        // The server's count falling back to its earlier value shows that the tap removed a
        // bookmark there.
        TestServer.waitFor(() -> bookmarks() == count);
    }
}
