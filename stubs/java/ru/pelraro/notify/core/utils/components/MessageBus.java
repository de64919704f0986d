/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils.components;

import android.os.Message;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * The library's message bus: a posted message goes, on the dispatcher thread, to every handler
 * registered for its type.
 */
public interface MessageBus {
    void register(@NonNull List<BusMessageType> types, @NonNull MessageHandler handler);

    void post(@NonNull Message message);
}
