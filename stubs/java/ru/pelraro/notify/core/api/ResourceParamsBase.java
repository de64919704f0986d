/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Application parameters read from the manifest's meta-data or from string resources, loaded
 * on first use.
 */
public abstract class ResourceParamsBase {
    @NonNull
    protected final Context context;
    protected String name;
    protected String key;
    protected String serverId;
    private boolean loaded;

    protected ResourceParamsBase(@NonNull Context context) {
        this.context = context;
    }

    protected abstract void loadFromResources();

    /**
     * The meta-data value under metaKey, else the string resource (by id, then by name in the
     * application's package), else defaultValue when useDefault is set, else null.
     */
    @Nullable
    protected String getFromResources(int resId, @Nullable String defaultValue, @NonNull String resName,
                                      @NonNull String metaKey, boolean useDefault) {
        final String meta = getMetaData(context, metaKey);
        if (!TextUtils.isEmpty(meta)) {
            return meta;
        }
        String value = null;
        try {
            value = context.getString(resId);
        } catch (Resources.NotFoundException e) {
            final int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            if (id != 0) {
                value = context.getString(id);
            }
        }
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return useDefault ? defaultValue : null;
    }

    @Nullable
    static String getMetaData(@NonNull Context context, @NonNull String metaKey) {
        try {
            final ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private synchronized void load() {
        if (!loaded) {
            loadFromResources();
            loaded = true;
        }
    }

    public String getName() {
        load();
        return name;
    }

    public String getServerId() {
        load();
        return serverId;
    }
}
