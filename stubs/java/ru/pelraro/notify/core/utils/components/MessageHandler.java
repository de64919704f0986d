/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils.components;

import android.os.Message;
import android.support.annotation.NonNull;

/**
 * Receives bus messages of the types it was registered for; returns whether it handled one.
 */
public interface MessageHandler {
    boolean handleMessage(@NonNull Message message);
}
