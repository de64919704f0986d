/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP exchange; the request is sent on the first read of the answer.
 */
public interface HttpConnection {
    enum Method {
        GET,
        POST,
        PUT
    }

    int getResponseCode() throws IOException;

    /**
     * The answer body, also for error codes.
     */
    @NonNull
    InputStream getResponseStream() throws IOException;

    @NonNull
    String getResponseAsString() throws IOException;

    void disconnect();
}
