// Stand-in for clibandroid's HttpRequest (the maker's own library, not served by the registry):
// a thin subclass of com.github.kevinsawicki.http.HttpRequest, which does the work.
package com.carrapide.clibandroid.net;

/**
 * Only the factories and the chained header calls are redeclared, so that chains keep this type;
 * every other member (send, part, ok, body, HttpRequestException...) is inherited.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

    private HttpRequest(CharSequence url, String method) throws HttpRequestException {
        super(url, method);
    }

    public static HttpRequest get(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_GET);
    }

    public static HttpRequest post(CharSequence url) throws HttpRequestException {
        return new HttpRequest(url, METHOD_POST);
    }

    @Override
    public HttpRequest header(String name, String value) {
        super.header(name, value);
        return this;
    }

    @Override
    public HttpRequest header(String name, Number value) {
        super.header(name, value);
        return this;
    }
}
