/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils.components;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.notify.core.utils.FileLog;

/**
 * Builds and reads bus messages. One argument travels as Message.obj itself, several as an
 * Object[] in Message.obj.
 */
public final class MessageBusUtils {
    public enum TraceType {
        NONE,
        EXTENDED
    }

    private MessageBusUtils() {
    }

    @NonNull
    public static Message createOneArg(@NonNull BusMessageType type, @Nullable Object arg) {
        return Message.obtain(null, type.ordinal(), arg);
    }

    @NonNull
    public static Message createMultipleArgs(@NonNull BusMessageType type, Object... args) {
        return Message.obtain(null, type.ordinal(), args);
    }

    @NonNull
    public static BusMessageType getType(@NonNull Message message, @NonNull String tag) {
        return getType(message, tag, TraceType.NONE);
    }

    @NonNull
    public static BusMessageType getType(@NonNull Message message, @NonNull String tag, @NonNull TraceType trace) {
        final BusMessageType type = BusMessageType.values()[message.what];
        if (trace == TraceType.EXTENDED) {
            FileLog.v(tag, "handle %s %s", type, message.obj instanceof Object[]
                    ? Arrays.toString((Object[]) message.obj) : message.obj);
        } else {
            FileLog.v(tag, "handle %s", type);
        }
        return type;
    }

    /**
     * The single argument; throws if it is missing.
     */
    @NonNull
    public static <T> T getArg(@NonNull Message message, @NonNull Class<T> type) {
        final T value = getNullableArg(message, type);
        if (value == null) {
            throw new IllegalArgumentException("Message " + message.what + " has no " + type.getSimpleName() + " argument");
        }
        return value;
    }

    @Nullable
    public static <T> T getNullableArg(@NonNull Message message, @NonNull Class<T> type) {
        return type.cast(message.obj);
    }

    /**
     * The argument at the index; null when it was passed as null.
     */
    @Nullable
    public static <T> T getArg(@NonNull Message message, @NonNull Class<T> type, int index) {
        if (message.obj instanceof Object[]) {
            return type.cast(((Object[]) message.obj)[index]);
        }
        if (index != 0) {
            throw new IndexOutOfBoundsException("Message " + message.what + " has one argument");
        }
        return type.cast(message.obj);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> List<T> getArgList(@NonNull Message message, @NonNull Class<T> type) {
        return getArgList(message, type, 0);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> List<T> getArgList(@NonNull Message message, @NonNull Class<T> type, int index) {
        return (List<T>) getArg(message, List.class, index);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <K, V> Map<K, V> getArgMap(@NonNull Message message, @NonNull Class<K> keyType,
                                             @NonNull Class<V> valueType, int index) {
        return (Map<K, V>) getArg(message, Map.class, index);
    }
}
