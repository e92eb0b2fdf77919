// Stand-in for clibandroid's OnFileResponse (the maker's own library, not served by the registry).
package com.carrapide.clibandroid.net;

import com.google.gson.JsonObject;

import java.io.File;

/**
 * Steps of a FileRequest upload, called on the main thread: started, progress, then completed
 * or error, then stopped.
 */
public interface OnFileResponse {

    void onFileRequestStarted(Object tag);

    void onFileRequestStopped(Object tag);

    void onFileRequestError(FileError fileError, Object tag);

    void onFileRequestProgress(int bytesLoaded, int bytesTotal, int percent, Object tag);

    void onFileRequestCompleted(File file, JsonObject response, Object tag);
}
