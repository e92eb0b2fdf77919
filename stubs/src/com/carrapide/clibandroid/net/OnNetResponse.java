// Stand-in for clibandroid's OnNetResponse (the maker's own library, not served by the registry).
package com.carrapide.clibandroid.net;

import com.google.gson.JsonObject;

/**
 * Answers of a NetRequest, called on the main thread with the request's tag.
 */
public interface OnNetResponse {

    void onResponseCompleted(JsonObject response, Object tag);

    void onResponseFailed(NetError error, String responseText, Object tag);
}
