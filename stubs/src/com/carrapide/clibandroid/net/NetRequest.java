// Stand-in for clibandroid's NetRequest (the maker's own library, not served by the registry).
package com.carrapide.clibandroid.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request made on a background thread. GET (the default) puts the parameters in the
 * query string, POST sends them form-encoded. A JSON object answer goes to onResponseCompleted;
 * an HTTP error, a failed connection or any other body goes to onResponseFailed. Both are called
 * on the main thread with the tag set by setTag.
 */
public class NetRequest {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private NetMethod method = NetMethod.GET;
    private String url;
    private Object tag;
    private OnNetResponse listener;

    public NetRequest(Context context) {
    }

    public void setRequestMethod(NetMethod method) {
        this.method = method;
    }

    public void setRequestUrl(String url) {
        this.url = url;
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setOnNetResponseListener(OnNetResponse listener) {
        this.listener = listener;
    }

    public void load(String url) {
        setRequestUrl(url);
        load();
    }

    public void load() {
        final NetMethod method = this.method;
        final String url = this.url;
        final Map<String, Object> parameters = new LinkedHashMap<>(this.parameters);
        final Object tag = this.tag;
        final OnNetResponse listener = this.listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(method, url, parameters, tag, listener);
            }
        }, "NetRequest").start();
    }

    private void execute(NetMethod method, String url, Map<String, Object> parameters,
                         final Object tag, final OnNetResponse listener) {
        int code = -1;
        String body = null;
        String failure;
        JsonElement json = null;
        // A space in the URL (CurrentFragment's after= date) goes out encoded, as a URL library does
        url = url.replace(" ", "%20");
        try {
            HttpRequest request;
            if (method == NetMethod.POST) {
                request = HttpRequest.post(url);
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    request.form(entry.getKey(), String.valueOf(entry.getValue()));
                }
            } else {
                request = HttpRequest.get(withQuery(url, parameters));
            }
            code = request.code();
            body = request.body();
            if (code < 200 || code >= 300) {
                failure = "HTTP " + code;
            } else {
                json = JsonParser.parseString(body);
                failure = json.isJsonObject() ? null : "the answer is not a JSON object";
            }
        } catch (HttpRequest.HttpRequestException e) {
            failure = String.valueOf(e.getCause() != null ? e.getCause() : e);
        } catch (JsonParseException e) {
            failure = "the answer is not JSON: " + e.getMessage();
        }

        if (listener == null) {
            return;
        }
        if (failure == null) {
            final JsonElement answer = json;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponseCompleted(answer.getAsJsonObject(), tag);
                }
            });
        } else {
            final NetError error = new NetError(code, failure);
            final String responseText = body;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponseFailed(error, responseText, tag);
                }
            });
        }
    }

    private static String withQuery(String url, Map<String, Object> parameters) {
        if (parameters.isEmpty()) {
            return url;
        }
        StringBuilder query = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                query.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
