/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

import android.support.annotation.NonNull;

/**
 * A request's data as JSON text, from which ActionFactory builds the request again.
 */
public final class RequestSerializedData {
    @NonNull
    public final String json;

    public RequestSerializedData(@NonNull String json) {
        this.json = json;
    }
}
