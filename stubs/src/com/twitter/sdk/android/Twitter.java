// Stand-in for Twitter Kit's Twitter (sign-in service, not served by the registry): sign-in is
// not available, so there is never an active session.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterCore;

public class Twitter {

    private Twitter() {
    }

    public static SessionManager getSessionManager() {
        return TwitterCore.getInstance().getSessionManager();
    }

    public static void logOut() {
        getSessionManager().clearActiveSession();
    }
}
