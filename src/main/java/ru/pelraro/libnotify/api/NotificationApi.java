/*
 * Public interface of the notification library. It covers push-token lookup, device-id tracking
 * and user-id settings, event collection in single, map and batch forms, property setting,
 * instance-id access, and a query for stored events. Results that arrive later are delivered
 * through the two nested listener interfaces rather than as return values.
 */
package ru.pelraro.libnotify.api;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

public interface NotificationApi {

    /**
     * Receives the push token, which may be null.
     */
    interface PushTokenListener {
        void onReceived(@Nullable String token);
    }

    /**
     * Keys of the bundles passed to {@link #onReceived(List)}.
     */
    interface StoredEventListener {
        String KEY = "key";

        String VALUE = "value";

        String TIMESTAMP = "timestamp";

        String COUNT = "count";

        String MIN = "min";

        String MAX = "max";

        String SUM = "sum";

        /**
         * The list may be null. Each bundle's entries are read with the key constants above.
         */
        void onReceived(@Nullable List<Bundle> list);
    }

    /**
     * Obtain current push token in your listener.
     *
     * @param listener obtained token listener.
     */
    void getPushToken(@NonNull PushTokenListener listener);

    /**
     * Enable or disable device id tracking.
     */
    void allowDeviceIdTracking(boolean trackDeviceId, boolean persist);

    /**
     * Set current application user.
     *
     * @param userId current user.
     */
    void setUserId(@Nullable String userId, boolean eventTag);

    /**
     * The overloads differ in how event data is supplied: none, a Bundle, a single object, or maps
     * of string or object values.
     */
    void collectEvent(@NonNull String eventName, boolean flushAllBatched);

    void collectEvent(@NonNull String eventName, @NonNull Bundle properties, boolean flushAllBatched);

    void collectEvent(@NonNull String eventName);

    void collectEvent(@NonNull String eventName, @NonNull Object eventProperty, boolean flushAllBatched);

    void collectEventObjects(@NonNull String eventName, @NonNull Map<String, Object> paramValue, boolean flushAllBatched);

    void collectEventParams(@NonNull String eventName, @NonNull Map<String, String> paramValue, boolean flushAllBatched);

    /**
     * Batch forms take a map of keys to values instead of one event name.
     */
    void collectEventBatch(@NonNull Map<String, Object> keyAndValues, boolean flushAllBatched);

    void collectEventBatch(@NonNull Map<String, Object> keyAndValues);

    /**
     * paramValue may be null. The Params and Objects variants take a non-null map operand instead.
     */
    void setProperty(@NonNull String paramName, @Nullable Object paramValue);

    void setPropertyParams(@NonNull String paramName, @NonNull Map<String, String> paramOperand);

    void setPropertyObjects(@NonNull String paramName, @NonNull Map<String, Object> paramOperand);

    void setPropertyBatch(@NonNull Map<String, Object> keyAndValues);

    String getInstanceId();

    /**
     * @param listener listener that will be called with stored events
     */
    void queryStoredEvents(@NonNull StoredEventListener listener);
}
