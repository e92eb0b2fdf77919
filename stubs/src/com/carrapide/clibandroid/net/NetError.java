// Stand-in for clibandroid's NetError (the maker's own library, not served by the registry).
package com.carrapide.clibandroid.net;

/**
 * Why a NetRequest failed: the HTTP status code (-1 when no answer came) and a message.
 */
public class NetError {

    private final int code;
    private final String message;

    NetError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "NetError(" + code + "): " + message;
    }
}
