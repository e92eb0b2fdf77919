/*
 * Checks what starting the application sets up: exactly two scheduled alarms and an initialized
 * ImageLoader, after which MainActivity shows the login button and the username field.
 */
package chat.tele.android;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import chat.tele.android.activities.MainActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startSchedulesTheRefreshesAndShowsTheLoginScreen() {
        App app = (App) RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The count is exact; ChannelsTest fires these same alarms and expects them to start the
        // two refresh services.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(ImageLoader.getInstance().isInited());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertTrue(activity.findViewById(R.id.username).isShown());
    }
}
