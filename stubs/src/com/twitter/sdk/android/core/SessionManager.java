// Stand-in for Twitter Kit's session manager (sign-in service, not served by the registry):
// sign-in is not available, so no session is ever active.
package com.twitter.sdk.android.core;

public class SessionManager {

    SessionManager() {
    }

    public TwitterSession getActiveSession() {
        return null;
    }

    public void clearActiveSession() {
    }
}
