/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

import android.support.annotation.NonNull;

/**
 * A request that can't succeed as built: retrying it won't help.
 */
public class ClientException extends Exception {
    public enum ClientReason {
        DEFAULT
    }

    public ClientException(Throwable cause) {
        super(cause);
    }

    public ClientException(String message, @NonNull ClientReason reason) {
        super(reason + ": " + message);
    }
}
