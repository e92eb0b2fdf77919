package chat.tele.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.tele.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: starts the stand-in server and, under Robolectric, the launcher activity
 * with the real App, then prints what the screen shows and writes it to target/screen.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestServer.start();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        View screen = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly the bitmap's size, so that the drawing
        // below has a laid-out tree to render.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Written to target/screen.png");
    }

    private static void print(View view) {
        // The return skips a hidden view together with its whole subtree, since its children are
        // never visited.
        if (!view.isShown()) {
            return;
        }
        // TextView is tested before ViewGroup, so a text view prints its text, or its hint in
        // brackets when the text is empty: an empty field with hint "Name" prints "[Name]".
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
