// Stand-in for Twitter Kit's TwitterSession (sign-in service, not served by the registry):
// never made, since sign-in is not available.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private TwitterSession() {
    }
}
