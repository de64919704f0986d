/*
 * Persisted state of one pushed notification: a NotifyState, a notified-once flag and the push
 * message, keyed by push id and timestamped by the message.
 */
package ru.pelraro.libnotify.storage;

import android.support.annotation.NonNull;

import ru.pelraro.libnotify.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.storage.PersistableObject;
import ru.pelraro.notify.core.utils.Gsonable;

class NotifyLogicData implements PersistableObject, Gsonable {
    NotifyState state;
    boolean notifiedOnce;
    NotifyGcmMessage message;

    /**
     * The message constructor chains here, so each new record starts in INITIAL and not yet
     * notified.
     */
    private NotifyLogicData() {
        this.state = NotifyState.INITIAL;
        this.notifiedOnce = false;
    }

    NotifyLogicData(@NonNull final NotifyGcmMessage message) {
        this();
        this.message = message;
    }

    @Override
    public String getKey() {
        // NotifyManager uses this push id as the key in both its map and its storage, so the
        // message must be set before this is called.
        return message.getPushId();
    }

    @Override
    public long getTimestamp() {
        return message.timestamp;
    }
}
