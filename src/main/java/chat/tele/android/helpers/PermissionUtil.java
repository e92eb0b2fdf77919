package chat.tele.android.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import chat.tele.android.App;

/**
 * Permission helpers.
 */
public abstract class PermissionUtil {

    /**
     * Validate permissions.
     *
     * @param grantResults Permission result.
     * @return Is is permission valid.
     */
    public static boolean verifyPermissions(int[] grantResults) {

        // At least one result must be checked.
        if (grantResults.length < 1) {
            // An empty array, as delivered when the request is cancelled, counts as not granted.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {

            if (result != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }

        return true;
    }

    /**
     * Is show permission request message.
     *
     * @param activity Activity.
     * @return Should be shown.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity) {

        boolean should = false;

        // Stops at the first permission in App.PERMISSIONS that needs a rationale. Any single one
        // is enough to return true.
        for (String permission : App.PERMISSIONS) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

                should = true;

                break;
            }
        }

        return should;
    }
}
