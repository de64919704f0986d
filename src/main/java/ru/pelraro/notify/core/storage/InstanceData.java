package ru.pelraro.notify.core.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.Map;

/**
 * This interface provides all information about the currently running application.
 * It can be utilized to get current application id, version, locale, etc.
 */

public interface InstanceData extends InstanceConfig {

    /**
     * Prepare required internal data, which probably will be used as command arguments.
     */

    void prepare();

    /**
     * Forces this component to create new application identifier.
     */

    void resetId();

    /**
     * Returns the result of the local broadcast send; null extras sends the bare action.
     */
    boolean sendApplicationBroadcast(@NonNull String action, @Nullable Map<String, String> extras);

    /**
     * The implementation persists the locale and returns it from getCurrentLocale instead of the
     * system locale.
     */
    void setCustomLocale(@NonNull Locale customLocale);

    /**
     * False stores a block flag, true removes it.
     */
    void setLocationUsage(boolean enabled);
}
