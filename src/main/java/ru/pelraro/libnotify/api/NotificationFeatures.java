/*
 * Supplies the default values of the notify feature flags to FeaturesBase, which receives the
 * KeyValueStorage. All seven defaults are true.
 */
package ru.pelraro.libnotify.api;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.api.FeaturesBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;

/**
 * Notify feature options
 */
public final class NotificationFeatures extends FeaturesBase {
    /**
     * Filled once in the static block and shared by every instance; getDefault returns this same
     * map, so callers must not modify it.
     */
    private static final HashMap<String, Boolean> defaults = new HashMap<String, Boolean>();
    static {
        defaults.put("notify_upload_events", true);
        defaults.put("notify_save_events", true);
        defaults.put("notify_use_aggregation", true);
        defaults.put("notify_keep_activity", true);
        defaults.put("notify_keep_toast", true);
        defaults.put("notify_restore_content", true);
        defaults.put("notify_device_id_tracking", true);
    }

    NotificationFeatures(@NonNull KeyValueStorage storage) {
        super(storage);
    }

    @Override
    @NonNull
    protected final Map<String, Boolean> getDefault() {
        return defaults;
    }
}
