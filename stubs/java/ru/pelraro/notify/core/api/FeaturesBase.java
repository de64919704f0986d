/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import ru.pelraro.notify.core.storage.KeyValueStorage;

/**
 * Feature flags kept in a KeyValueStorage under their own names. A flag without a stored value
 * takes its default; the caller commits the storage.
 */
public abstract class FeaturesBase {
    @NonNull
    private final KeyValueStorage storage;

    protected FeaturesBase(@NonNull KeyValueStorage storage) {
        this.storage = storage;
    }

    @NonNull
    protected abstract Map<String, Boolean> getDefault();

    /**
     * Null drops the stored value, so the default applies again.
     */
    public void set(@NonNull String feature, @Nullable Boolean enabled) {
        if (enabled == null) {
            storage.removeValue(feature);
        } else {
            storage.putValue(feature, enabled.toString());
        }
    }

    public boolean isEnabled(@NonNull String feature) {
        final String value = storage.getValue(feature);
        if (value != null) {
            return Boolean.parseBoolean(value);
        }
        final Boolean byDefault = getDefault().get(feature);
        return byDefault != null && byDefault;
    }

    public void reset() {
        for (String feature : getDefault().keySet()) {
            storage.removeValue(feature);
        }
    }
}
