/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

/**
 * The server failed to handle a request (an HTTP 5xx answer); the request may be retried.
 */
public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
