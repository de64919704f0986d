/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.Locale;

/**
 * The installation and device facts the library reports.
 */
public interface InstanceConfig {
    enum PropertyType {
        APP_VERSION,
        ADVERTISING_ID,
        SYSTEM_ID,
        DEVICE_NAME,
        DEVICE_VENDOR,
        TIME_ZONE,
        OS_VERSION,
        CORE_COUNT,
        RAM_SIZE,
        SCREEN_HEIGHT,
        SCREEN_WIDTH,
        DEVICE_TYPE
    }

    File getCacheFolder();

    @NonNull
    Context getContext();

    Locale getCurrentLocale();

    Integer getIntProperty(PropertyType propertyType);

    String getStringProperty(PropertyType propertyType);

    /**
     * This installation's instance id.
     */
    @NonNull
    String getId();
}
