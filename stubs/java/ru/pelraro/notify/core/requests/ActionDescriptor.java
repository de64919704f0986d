/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

import android.support.annotation.NonNull;

/**
 * A request in the form it is stored in until it is sent.
 */
public final class ActionDescriptor {
    public enum Type {
        INSTANCE,
        EVENTS,
        CONTENT,
        CALLBACK,
        NOTIFY_PUSH_STATUS
    }

    public final Type type;
    @NonNull
    private final RequestSerializedData data;

    public ActionDescriptor(Type type, @NonNull RequestSerializedData data) {
        this.type = type;
        this.data = data;
    }

    @NonNull
    public RequestSerializedData getData() {
        return data;
    }
}
