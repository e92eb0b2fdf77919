package chat.tele.android;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server (stubs/server) once for the whole test JVM, and
 * runs the main looper until what the network brings back has arrived.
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
}
