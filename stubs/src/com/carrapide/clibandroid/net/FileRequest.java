// Stand-in for clibandroid's FileRequest (the maker's own library, not served by the registry).
package com.carrapide.clibandroid.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads one file on a background thread as a multipart POST: the parameters as text parts,
 * then the file as the part named "file". The listener is called on the main thread:
 * started, progress, then completed (a JSON object answer) or error, then stopped.
 */
public class FileRequest {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private OnFileResponse listener;

    public FileRequest(Context context) {
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void setOnResponseListener(OnFileResponse listener) {
        this.listener = listener;
    }

    public void upload(String url, String path) {
        upload(url, new File(path));
    }

    public void upload(final String url, final File file) {
        final Map<String, Object> parameters = new LinkedHashMap<>(this.parameters);
        final OnFileResponse listener = this.listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(url, file, parameters, listener);
            }
        }, "FileRequest").start();
    }

    private void execute(String url, final File file, Map<String, Object> parameters,
                         final OnFileResponse listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFileRequestStarted(null);
            }
        }, listener);

        int code = -1;
        String failure;
        JsonElement json = null;
        if (!file.isFile()) {
            failure = "no such file: " + file;
        } else {
            try {
                HttpRequest request = HttpRequest.post(url);
                final long total = file.length();
                request.progress(new HttpRequest.UploadProgress() {
                    private int lastPercent = -1;

                    @Override
                    public void onUpload(long uploaded, long ignored) {
                        final int loaded = (int) Math.min(uploaded, total);
                        final int percent = total > 0 ? (int) (loaded * 100L / total) : 100;
                        if (percent == lastPercent) {
                            return;
                        }
                        lastPercent = percent;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFileRequestProgress(loaded, (int) total, percent, null);
                            }
                        }, listener);
                    }
                });
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    request.part(entry.getKey(), String.valueOf(entry.getValue()));
                }
                String type = URLConnection.guessContentTypeFromName(file.getName());
                request.part("file", file.getName(),
                        type != null ? type : "application/octet-stream", file);
                code = request.code();
                String body = request.body();
                if (code < 200 || code >= 300) {
                    failure = "HTTP " + code + ": " + body;
                } else {
                    json = JsonParser.parseString(body);
                    failure = json.isJsonObject() ? null : "the answer is not a JSON object: " + body;
                }
            } catch (HttpRequest.HttpRequestException e) {
                failure = String.valueOf(e.getCause() != null ? e.getCause() : e);
            } catch (JsonParseException e) {
                failure = "the answer is not JSON: " + e.getMessage();
            }
        }

        if (failure == null) {
            final JsonElement answer = json;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFileRequestCompleted(file, answer.getAsJsonObject(), null);
                }
            }, listener);
        } else {
            final FileError error = new FileError(code, failure);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFileRequestError(error, null);
                }
            }, listener);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFileRequestStopped(null);
            }
        }, listener);
    }

    private void post(Runnable callback, OnFileResponse listener) {
        if (listener != null) {
            mainHandler.post(callback);
        }
    }
}
