// Stand-in for Twitter Kit's TwitterCore (sign-in service, not served by the registry).
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager sessionManager = new SessionManager();

    private TwitterCore() {
    }

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
