/*
 * Robolectric tests of the login screen, run against a TestServer started before each test. Each
 * test fills MainActivity's username and password fields and clicks the login button, or signs in
 * beforehand. It then checks what App.instance() has stored, which activity the screen starts
 * next, and which field shows an error. requests() swaps the static connection factory of
 * HttpRequest for one that records every URL, and assertHttps then checks those URLs. tearDown
 * resets the factory, so the recording does not leak into later tests.
 */
package chat.tele.android;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import chat.tele.android.activities.ChannelActivity;
import chat.tele.android.activities.MainActivity;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs before each test, so every test talks to a running server.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @After
    public void tearDown() {
        // The connection factory is static, so without this reset the recording factory of one
        // test would stay installed for every later test in the JVM.
        HttpRequest.setConnectionFactory(null);
    }

    /** Records the URL of each request that goes out from now on, until the factory is reset. */
    static List<URL> requests() {
        // A CopyOnWriteArrayList lets the login's background request add URLs while the test
        // thread iterates the list, with no ConcurrentModificationException.
        List<URL> urls = new CopyOnWriteArrayList<>();
        // Both create overloads are overridden, so a URL is recorded whether or not a proxy is
        // used, and each hands off to DEFAULT so the request still goes out.
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                urls.add(url);
                return HttpRequest.ConnectionFactory.DEFAULT.create(url);
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                urls.add(url);
                return HttpRequest.ConnectionFactory.DEFAULT.create(url, proxy);
            }
        });
        return urls;
    }

    /** Credentials and the api token travel encrypted only. */
    static void assertHttps(List<URL> urls) {
        // Without this, an empty list would pass the loop below with nothing checked.
        assertFalse(urls.isEmpty());
        for (URL url : urls) {
            // The full URL is the failure message, so a failed run names the request that went out
            // unencrypted.
            assertEquals(url.toString(), "https", url.getProtocol());
        }
    }

    @Test
    public void goodCredentialsStoreTheAccountAndOpenTheChannels() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText("awa");
        ((EditText) activity.findViewById(R.id.password)).setText("awa-pass");
        // Recording starts after setup and typing, so only the requests caused by the click are
        // checked.
        List<URL> requests = requests();
        activity.findViewById(R.id.login_button).performClick();
        // Assertions wait until the login round trip has marked the app connected.
        TestServer.waitFor(() -> App.instance().isConnected());
        assertHttps(requests);
        assertEquals("awa", App.instance().getUserName());
        // The intent of the activity the login started, taken from the shadow.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), next.getComponent().getClassName());
        // ChannelActivity is built from that very intent, so its drawer header reflects the
        // account that was just stored.
        ChannelActivity channels = Robolectric.buildActivity(ChannelActivity.class, next).setup().get();
        TextView name = ((NavigationView) channels.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.display_name);
        assertEquals("Awa Diop", name.getText().toString());
    }

    @Test
    public void wrongPasswordIsToldAndNothingIsStored() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Kept so the wait below can poll its error.
        EditText password = activity.findViewById(R.id.password);
        ((EditText) activity.findViewById(R.id.username)).setText("awa");
        password.setText("wrong");
        activity.findViewById(R.id.login_button).performClick();
        // An error set on the password field marks that the refused answer has been handled.
        TestServer.waitFor(() -> password.getError() != null);
        // A refused login leaves no connection, no api token and no started activity.
        assertFalse(App.instance().isConnected());
        assertNull(App.instance().getApiToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        // The username is left empty, so the first click must stop at the username check.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText username = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);
        password.setText("awa-pass");
        activity.findViewById(R.id.login_button).performClick();
        // The first click fails on the empty username.
        assertEquals(activity.getString(R.string.main_empty_username), username.getError().toString());

        username.setText("awa");
        // The username is filled and the password cleared, so the second click fails on the
        // password.
        password.setText("");
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(activity.getString(R.string.main_empty_password), password.getError().toString());
        // No request went out: the button was never disabled for loading
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void aConnectedAccountGoesStraightToTheChannels() throws Exception {
        // The account is signed in before the screen exists, so MainActivity starts
        // ChannelActivity and finishes itself on creation, with no click.
        TestServer.signIn("awa", "awa-pass");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
