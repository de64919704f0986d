/*
 * Base for gateway answers parsed from JSON. Public fields named as in the answer receive the
 * status, detail status and server time, and a response counts as OK only when status is OK.
 */
package ru.pelraro.libnotify.requests.response;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;

/**
 * Answer of the service gateway: {"status": "OK" | "ERROR", "detail_status": ..., "server_time":
 * s}.
 */
public abstract class NotifyApiResponseBase<T extends RequestBase> extends ResponseBase<T> {
    public enum Status {
        OK,
        ERROR
    }

    public enum DetailStatus {
        UNKNOWN,
        UNDEFINED_APPLICATION
    }

    public Status status;
    public DetailStatus detail_status;
    public Long server_time;

    @Override
    public boolean isOk() {
        return status == Status.OK;
    }

    @Override
    public String toString() {
        // server_time is left out of this text.
        return getClass().getSimpleName() + "{status=" + status + ", detail_status=" + detail_status + "}";
    }
}
