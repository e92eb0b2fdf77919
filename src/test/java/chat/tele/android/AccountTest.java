/*
 * Robolectric tests of the account features: changing the display name, uploading a photo, logging
 * out, and being forced out when the server refuses the API token. Each test signs in through
 * TestServer before it opens a screen. The tests that check requests take requests() just before
 * the action and pass that list to assertHttps afterwards. assertDisconnection is the shared check
 * for the forced disconnection: its dialog, its OK button, and the cleared account.
 */
package chat.tele.android;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chat.tele.android.activities.ChannelActivity;
import chat.tele.android.activities.ChannelDetailActivity;
import chat.tele.android.activities.MainActivity;
import chat.tele.android.models.Channel;
import chat.tele.android.services.SendMessageService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.kevinsawicki.http.HttpRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static chat.tele.android.LoginTest.assertHttps;
import static chat.tele.android.LoginTest.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The display name, the photo, logging out and the forced disconnection. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void tearDown() {
        // Clears any connection factory set during a test so it does not carry into the next one.
        HttpRequest.setConnectionFactory(null);
    }

    @Test
    public void anEmptyNameIsRefusedAndTheHeaderShowsTheServersName() throws Exception {
        TestServer.signIn("admin", "admin-pass");
        ChannelActivity activity = openChannels();
        MaterialDialog dialog = openNameDialog(activity);
        EditText name = dialog.getCustomView().findViewById(R.id.name);
        // An empty name must show the field error and keep the dialog open, without closing on OK.
        name.setText("");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.empty_name), name.getError().toString());
        assertTrue(dialog.isShowing());

        // The header must end up with the name stripped of its outer spaces.
        name.setText(" Admin Sow ");
        List<URL> requests = requests();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TextView header = drawer(activity).getHeaderView(0).findViewById(R.id.display_name);
        // The update finishes asynchronously, so the test waits for the header text instead of
        // asserting at once.
        TestServer.waitFor(() -> header.getText().toString().equals("Admin Sow"));
        assertHttps(requests);

        // The server refuses the token of a name update
        App.instance().setApiToken("bogus");
        dialog = openNameDialog(activity);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertDisconnection(activity);
    }

    @Test
    public void aPickedPhotoIsUploadedAndShownInTheHeader() throws Exception {
        TestServer.signIn("admin", "admin-pass");
        ChannelActivity activity = openChannels();
        drawer(activity).getMenu().performIdentifierAction(R.id.change_photo, 0);
        // Choosing the menu entry must start a content picker for a result, and that picker's
        // intent is answered below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = new File(activity.getCacheDir(), "me.png");
        // A 3 by 2 PNG is written to the cache dir; its width of 3 is what proves later that the
        // header shows this very image.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
        List<URL> requests = requests();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        TestServer.waitFor(() -> App.instance().getPhoto().startsWith("http://videohost.example/uploads/"));
        assertHttps(requests);
        ImageView photo = drawer(activity).getHeaderView(0).findViewById(R.id.profile_image);
        TestServer.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 3);
    }

    @Test
    public void disconnectTellsTheServerAndOpensTheLoginScreen() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        String token = App.instance().getApiToken();
        ChannelActivity activity = openChannels();
        List<URL> requests = requests();
        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        TestServer.waitFor(() -> !App.instance().isConnected());
        assertHttps(requests);
        // Logging out clears the stored token and the connected flag.
        assertNull(App.instance().getApiToken());
        // The old token must now be refused by the logout endpoint, whose body then contains "ko".
        assertTrue(HttpRequest.post(App.getUrl("http://videohost.example/api/account/logout"))
                .form("api_token", token).body().contains("\"ko\""));
        Intent login = shadowOf(activity).getNextStartedActivity();
        // The started intent is opened as MainActivity; a visible login button shows it took the
        // form path rather than the connected one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        assertTrue(main.findViewById(R.id.login_button).isShown());
    }

    @Test
    public void aRefusedTokenInTheChatDisconnects() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        // The token is replaced before the channel opens, so the chat's first request is the one
        // that gets refused.
        App.instance().setApiToken("bogus");
        assertDisconnection(openChannel());
    }

    @Test
    public void aRefusedTokenOnALikeDisconnects() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        App.instance().setLocation("CI");
        ChannelDetailActivity activity = openChannel();
        // The like button appears only after the channel loads, so the test waits for it before
        // spoiling the token.
        TestServer.waitFor(() -> activity.findViewById(R.id.like_button) != null);
        App.instance().setApiToken("bogus");
        activity.findViewById(R.id.like_button).performClick();
        // The like is sent by a started service, which runs only when the test runs the started
        // services.
        TestServer.runStartedServices();
        assertDisconnection(activity);
    }

    @Test
    public void aChannelLeftAndReturnedToTellsTheDisconnectionOnce() throws Exception {
        TestServer.signIn("awa", "awa-pass");
        Channel channel = new Channel();
        channel.setId(4);
        ActivityController<ChannelDetailActivity> controller = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent(App.instance(), ChannelDetailActivity.class).putExtra(ChannelDetailActivity.EXTRA_CHANNEL, channel)).setup();
        // Two full pause, stop, restart and resume cycles; the count below checks that they do not
        // leave this screen showing more than one disconnection dialog.
        controller.pause().stop().restart().resume().pause().stop().restart().resume();
        // SendMessageService's report of a refused token
        LocalBroadcastManager.getInstance(App.instance()).sendBroadcast(new Intent(SendMessageService.ACTION_DISCONNECT));
        assertDisconnection(controller.get());
        // Screens of earlier tests may still listen: only this one's dialogs count
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> ((ContextWrapper) dialog.getContext()).getBaseContext() == controller.get()).count());
    }

    private static ChannelActivity openChannels() {
        // A country is set, so ChannelFragment does not ask for one
        App.instance().setLocation("SN");
        return Robolectric.setupActivity(ChannelActivity.class);
    }

    /**
     * A bare channel with an id and a title is enough to open the detail screen.
     */
    private static ChannelDetailActivity openChannel() {
        Channel channel = new Channel();
        channel.setId(4);
        channel.setTitle("NCI");
        Intent intent = new Intent(App.instance(), ChannelDetailActivity.class)
                .putExtra(ChannelDetailActivity.EXTRA_CHANNEL, channel);
        return Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
    }

    private static NavigationView drawer(ChannelActivity activity) {
        return activity.findViewById(R.id.navigation_view);
    }

    /**
     * Picking the drawer's change_name entry opens the dialog, which is then taken as the latest
     * one shown.
     */
    private static MaterialDialog openNameDialog(ChannelActivity activity) {
        drawer(activity).getMenu().performIdentifierAction(R.id.change_name, 0);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The disconnection dialog is showing; its OK clears the account and opens the login screen. */
    private static void assertDisconnection(Activity activity) throws Exception {
        // The refusal arrives from a request, so the test waits until the latest dialog's title
        // matches the disconnection string.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()
                .equals(activity.getString(R.string.disconnection)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(App.instance().isConnected());
        assertNull(App.instance().getApiToken());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // After OK the screen must also finish, not just start the login screen.
        assertTrue(activity.isFinishing());
    }
}
