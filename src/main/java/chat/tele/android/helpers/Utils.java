package chat.tele.android.helpers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

/**
 * Small static helpers shared by the screens.
 */
public class Utils {

    /**
     * Name of the screen's density bucket, for example "xhdpi".
     */
    public static String getDensityName(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;

        if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
            return "xxxhdpi";
        } else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        } else if (density >= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (density >= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (density >= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else {
            return "ldpi";
        }
    }

    /**
     * Hides the soft keyboard that the given view's window shows.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Formats a duration in milliseconds as mm:ss, for example 75000 as "01:15".
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Upper-cases the first letter of every word and lower-cases the rest, for example
     * "jEAN dupont" as "Jean Dupont". A null string gives "".
     */
    public static String ucWords(String text) {
        if (text == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                builder.append(c);
            } else if (wordStart) {
                builder.append(Character.toUpperCase(c));
                wordStart = false;
            } else {
                builder.append(Character.toLowerCase(c));
            }
        }

        return builder.toString();
    }
}
