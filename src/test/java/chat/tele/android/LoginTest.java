package chat.tele.android;

import android.content.Intent;
import android.widget.EditText;

import chat.tele.android.activities.ChannelActivity;
import chat.tele.android.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 2: log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void goodCredentialsStoreTheAccountAndOpenTheChannels() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText("awa");
        ((EditText) activity.findViewById(R.id.password)).setText("awa-pass");
        activity.findViewById(R.id.login_button).performClick();
        TestServer.waitFor(() -> App.instance().isConnected());
        assertEquals("awa", App.instance().getUserName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), next.getComponent().getClassName());
    }
}
