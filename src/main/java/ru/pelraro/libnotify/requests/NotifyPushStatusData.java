/*
 * Holds one push status report, made of a push id, a status text and a timestamp, and identifies
 * it by all three.
 */
package ru.pelraro.libnotify.requests;

import android.support.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

class NotifyPushStatusData implements RequestPersistentId, Gsonable {

    final String id;
    final long timestamp;
    final String status;

    private NotifyPushStatusData() {
        id = null;
        timestamp = 0;
        status = null;
    }

    NotifyPushStatusData(@NonNull String id, @NonNull String status, long timestamp) {
        this.id = id;
        this.status = status;
        this.timestamp = timestamp;
    }

    @Override
    public String getId() {
        // Id "a", status "shown" and timestamp 10 give "push_status_a_shown_10".
        return String.format(Locale.US, "push_status_%s_%s_%d", id, status, timestamp);
    }
}
