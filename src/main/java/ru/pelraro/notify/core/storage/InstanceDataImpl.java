/*
 * Collects device and application facts for InstanceConfig property lookups, computing many lazily
 * and caching them in volatile fields with double-checked locking on this object.
 * getStringProperty and getIntProperty dispatch on PropertyType to those cached getters, Build
 * constants or display metrics, while prepare computes the id values ahead of use. The advertising
 * id, custom locale and location-block flag are kept in the lazily resolved KeyValueStorage, which
 * is only created when one of those paths first runs. The setters commit with commitSync before
 * returning.
 */
package ru.pelraro.notify.core.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;

/**
 * Base implementation of {@link InstanceData} interface
 */

public abstract class InstanceDataImpl implements InstanceData {

    protected volatile Context context;
    /**
     * Resolved through Lazy.get on each use, so the storage is created only when a persisted value
     * is first read or written.
     */
    protected final Lazy<KeyValueStorage> settings;

    private static final String INSTANCE_ADVERTISING_ID_KEY = "instance_advertising_id";
    private static final String INSTANCE_BLOCK_LOCATION_KEY = "instance_block_location";
    private static final String INSTANCE_CUSTOM_LOCALE_KEY = "instance_custom_locale";

    /**
     * Latches true after the first GooglePlayServicesNotAvailableException; from then on
     * queryAdvertisingId returns null at once without contacting Google Play services.
     */
    private final AtomicBoolean gpServicesNotAvailable = new AtomicBoolean(false);

    private volatile String version;
    private volatile String advertisingId;
    private volatile String systemId;
    private volatile File cacheFolder;
    private volatile Integer ramSize;
    private volatile Locale customLocale;
    /**
     * Set once the stored custom locale has been looked up, so an absent entry is not re-read from
     * storage on every getCurrentLocale call.
     */
    private volatile boolean customLocaleChecked = false;

    private final String cacheFolderName;
    private volatile Boolean isTablet;

    private static final String LOG_TAG = "InstanceData";

    public InstanceDataImpl(@NonNull Context context, @NonNull Lazy<KeyValueStorage> settings, @NonNull String cacheFolderName) {
        this.context = context;
        this.cacheFolderName = cacheFolderName;
        this.settings = settings;
    }

    /**
     * Returns total RAM in decimal megabytes, or null below API 16 or when no ActivityManager is
     * available; that null is not cached, so the next call tries again. For example, a totalMem of
     * 3,000,000,000 bytes gives 3000.
     */
    private Integer getRamSize() {
        if (Build.VERSION.SDK_INT >= 16) {
            if (ramSize == null) {
                // The volatile read skips the lock once the value is cached, and the second check
                // inside the lock stops two threads that both saw null from computing it twice.
                synchronized (this) {
                    if (ramSize == null) {
                        final ActivityManager activityManager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
                        if (activityManager == null) {
                            return null;
                        }
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(mi);
                        ramSize = (int) (mi.totalMem / 1000 / 1000);
                    }
                }
            }
            return ramSize;
        }

        return null;
    }

    /**
     * A null result from queryAdvertisingId is not cached, so each later call queries again until
     * an id is obtained or the Google Play services flag is latched.
     */
    private String getAdvertisingId() {
        if (advertisingId == null) {
            synchronized (this) {
                if (advertisingId == null) {
                    advertisingId = queryAdvertisingId();
                }
            }
        }

        return advertisingId;
    }

    private String getSystemId() {
        if (systemId == null) {
            synchronized (this) {
                if (systemId == null) {
                    systemId = Utils.getSystemId(context);

                }
            }
        }

        return systemId;
    }

    /**
     * Makes a blocking Google Play services lookup. A non-empty id is stored with commit and
     * returned, an empty id falls back to the last stored one, and limited ad tracking or a null
     * info gives null; caught errors are logged and give null.
     */
    @Nullable
    private String queryAdvertisingId() {
        if (gpServicesNotAvailable.get()) return null;

        FileLog.v(LOG_TAG, "getAdvertisingId - query android id");

        String errorMessage = "getAdvertisingId - unknown error";
        Exception error;
        try {
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && !info.isLimitAdTrackingEnabled()) {
                final String value = info.getId();
                if (TextUtils.isEmpty(value)) {
                    final KeyValueStorage settings = this.settings.get();
                    return settings.getValue(INSTANCE_ADVERTISING_ID_KEY);
                } else {
                    settings.get().putValue(INSTANCE_ADVERTISING_ID_KEY, info.getId()).commit();
                    return info.getId();
                }
            } else {
                FileLog.d(LOG_TAG, "getAdvertisingId - Google Play AdvertisingId usage blocked by a user");
                return null;
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            error = e;
            // Only the thread that flips the flag logs the unavailability; a thread that loses the
            // race returns null without logging.
            if (!gpServicesNotAvailable.compareAndSet(false, true)) return null;
            errorMessage = "getAdvertisingId - Google Play services is not available entirely";
        } catch (GooglePlayServicesRepairableException e) {
            error = e;
            errorMessage = "getAdvertisingId - error";
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
            error = e;
            errorMessage = "getAdvertisingId - Unrecoverable error connecting to Google Play services (e.g.,\n" +
                    "the old version of the service doesn't support getting AdvertisingId)";
        } catch (Exception e) {
            error = e;
        }

        // Reached by every caught exception except a lost compareAndSet race; the plain Exception
        // case keeps the generic message.
        FileLog.e(LOG_TAG, errorMessage, error);

        return null;
    }

    /**
     * Builds the folder under the app cache directory and caches the File even when mkdirs fails,
     * so the failure is logged once and callers still receive the path.
     */
    @Override
    public File getCacheFolder() {
        if (cacheFolder == null) {
            synchronized (this) {
                if (cacheFolder == null) {
                    final File folder = new File(context.getCacheDir().getAbsolutePath() + "/" + cacheFolderName);
                    if (!folder.exists() && !folder.mkdirs()) {
                        FileLog.e(LOG_TAG, "Failed to create cache folder");
                    }
                    cacheFolder = folder;
                }
            }
        }
        return cacheFolder;
    }

    @Override
    @NonNull
    public Context getContext() {
        return context;
    }

    @Override
    public Locale getCurrentLocale() {
        // The check flag stops storage reads after the first lookup; a locale set later through
        // setCustomLocale is still returned because customLocale is tested first.
        if (customLocale == null && !customLocaleChecked) {
            synchronized (this) {
                if (customLocale == null) {
                    final String unixId = settings.get().getValue(INSTANCE_CUSTOM_LOCALE_KEY);
                    if (!TextUtils.isEmpty(unixId)) {
                        customLocale = Utils.getLocaleFromUnixId(unixId);
                    }
                }
                // Marked checked even when nothing was stored, so later calls go straight to the
                // Utils.getCurrentLocale fallback.
                customLocaleChecked = true;
            }
        }

        return (customLocale == null) ? Utils.getCurrentLocale() : customLocale;
    }

    /**
     * Only numeric properties are answered here; the string-only types listed first, and any type
     * not handled, raise IllegalArgumentException.
     */
    @Override
    public Integer getIntProperty(PropertyType propertyType) {
        switch (propertyType) {
            case APP_VERSION:
            case ADVERTISING_ID:
            case SYSTEM_ID:
            case DEVICE_NAME:
            case DEVICE_VENDOR:
            case TIME_ZONE:
            case OS_VERSION:
                throw new IllegalArgumentException();

            case CORE_COUNT: {
                Integer coreCount = null;
                // Core count is reported only from API 17; below that the result is null.
                if (Build.VERSION.SDK_INT >= 17) {
                    coreCount = Runtime.getRuntime().availableProcessors();
                }

                return (coreCount == null) ? null : coreCount;
            }

            case RAM_SIZE: {
                return getRamSize();
            }

            case SCREEN_HEIGHT:
                // Dimensions are in pixels and come from the system Resources display metrics, not
                // from the application's own resources.
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                return metrics.heightPixels;

            case SCREEN_WIDTH:
                metrics = Resources.getSystem().getDisplayMetrics();
                return metrics.widthPixels;

            case DEVICE_TYPE:
                if (isTablet == null) {
                    isTablet = Utils.isTablet(context);
                }
                // Encodes the tablet check as 1 for tablet and 0 for phone, matching the tablet
                // and phone strings in getStringProperty.
                return isTablet ? 1 : 0;

            default:
                throw new IllegalArgumentException();

        }
    }

    /**
     * Every property, the numeric ones included, is returned as a string; numeric cases mirror
     * getIntProperty, convert with Integer.toString and keep null where the integer would be null.
     */
    @Override
    public String getStringProperty(PropertyType propertyType) {
        switch (propertyType) {
            case APP_VERSION:
                if (version == null) {
                    // Cached after first use without locking; the integer from Utils.getAppVersion
                    // is stored as its decimal string.
                    version = Integer.toString(Utils.getAppVersion(context));
                }
                return version;

            case ADVERTISING_ID:
                return getAdvertisingId();

            case SYSTEM_ID:
                return getSystemId();

            case DEVICE_NAME:
                return Build.MODEL;

            case DEVICE_VENDOR:
                return Build.MANUFACTURER;

            case TIME_ZONE:
                return Utils.getTimeZone();

            case OS_VERSION:
                return Build.VERSION.RELEASE;

            case CORE_COUNT: {
                Integer coreCount = null;
                if (Build.VERSION.SDK_INT >= 17) {
                    coreCount = Runtime.getRuntime().availableProcessors();
                }

                return (coreCount == null) ? null : Integer.toString(coreCount);
            }

            case RAM_SIZE: {
                final Integer size = getRamSize();
                return (size == null) ? null : Integer.toString(size);
            }

            case SCREEN_HEIGHT:
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                return Integer.toString(metrics.heightPixels);

            case SCREEN_WIDTH:
                metrics = Resources.getSystem().getDisplayMetrics();
                return Integer.toString(metrics.widthPixels);

            case DEVICE_TYPE:
                if (isTablet == null) {
                    isTablet = Utils.isTablet(context);
                }
                return isTablet ? "tablet" : "phone";

            default:
                throw new IllegalArgumentException();

        }
    }

    /**
     * Computes the id values ahead of use so later lookups return from the caches; the advertising
     * id step can block on Google Play services.
     */
    @Override
    public void prepare() {
        FileLog.v(LOG_TAG, "prepare internal members");
        getId();
        getAdvertisingId();
        getSystemId();
    }

    @Override
    public boolean sendApplicationBroadcast(@NonNull final String action, @Nullable Map<String, String> extras) {
        // Each map entry becomes a string extra on the Intent, and a null map sends the bare
        // action. LocalBroadcastManager delivers only to receivers registered in this process and
        // returns true when at least one matched.
        final Intent intent = new Intent(action);
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void setCustomLocale(@NonNull Locale customLocale) {
        // The in-memory value takes effect at once; storing its unix id with commitSync lets
        // getCurrentLocale restore it in a new instance.
        this.customLocale = customLocale;

        final String unixId = Utils.getLocaleUnixId(customLocale);
        settings.get().putValue(INSTANCE_CUSTOM_LOCALE_KEY, unixId).commitSync();
    }

    /**
     * Enabling removes the block flag and disabling stores "true" under it, so a missing key means
     * location use is allowed; either change is committed synchronously through the chained
     * storage.
     */
    @Override
    public void setLocationUsage(boolean enabled) {
        ((enabled) ? settings.get().removeValue(INSTANCE_BLOCK_LOCATION_KEY) :
                settings.get().putValue(INSTANCE_BLOCK_LOCATION_KEY, Boolean.TRUE.toString())).commitSync();
    }
}
