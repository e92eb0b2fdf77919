// Stand-in for clibandroid's FileError (the maker's own library, not served by the registry).
package com.carrapide.clibandroid.net;

/**
 * Why a FileRequest failed: the HTTP status code (-1 when no answer came) and a message.
 */
public class FileError {

    private final int code;
    private final String message;

    FileError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FileError(" + code + "): " + message;
    }
}
