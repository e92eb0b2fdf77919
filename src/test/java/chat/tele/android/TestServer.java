package chat.tele.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import chat.tele.android.helpers.database.Database;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server (stubs/server) once for the whole test JVM, signs
 * an account in, and runs the main looper until what the network brings back
 * has arrived.
 */
public final class TestServer {
    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        // A system property, since each Robolectric sandbox loads this class anew
        if (System.getProperty("stand-in.server") != null) {
            return;
        }
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("gson.jar"),
                "stubs/server/StandInServer.java", "stubs/server/data.json").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = output.readLine(); !"ready".equals(line); line = output.readLine()) {
            if (line == null) {
                throw new IllegalStateException("the stand-in server did not start");
            }
        }
        new Thread(() -> output.lines().forEach(line -> { })).start();
        System.setProperty("stand-in.server", "started");
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts the server, forgets the database of an earlier test, and stores an account signed in
     * on the server as MainActivity does. Returns the server's user object.
     */
    public static JsonObject signIn(String username, String password) throws Exception {
        start();
        Field database = Database.class.getDeclaredField("sInstance");
        database.setAccessible(true);
        database.set(null, null);
        JsonObject answer = JsonParser.parseString(HttpRequest.post(App.LOGIN_URL)
                .form("username", username).form("password", password).body()).getAsJsonObject();
        JsonObject user = answer.getAsJsonObject("user");
        App app = App.instance();
        app.setUserId(user.get("id").getAsLong());
        app.setUserName(user.get("username").getAsString());
        app.setDisplayName(user.get("displayname").getAsString());
        app.setEmail(user.get("email").getAsString());
        app.setPhoto(user.get("photo_url").getAsString());
        app.setApiToken(answer.get("api_token").getAsString());
        app.setAccessType("local");
        app.setAdmin(user.get("is_admin").getAsBoolean());
        app.setConnected(true);
        return user;
    }

    /** Plays the system's part: runs each service that the app has started since the last call. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        for (Intent intent = shadowOf(App.instance()).getNextStartedService(); intent != null;
                intent = shadowOf(App.instance()).getNextStartedService()) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** Listens for a local broadcast of the app, such as a service's report; tells whether it has come. */
    public static BooleanSupplier localBroadcast(String action) {
        boolean[] received = {false};
        LocalBroadcastManager.getInstance(App.instance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = true;
            }
        }, new IntentFilter(action));
        return () -> received[0];
    }
}
