/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.Locale;
import java.util.TimeZone;

public final class Utils {
    /**
     * System property that points the library's servers at another host (see the README): a
     * request URL keeps its path and query and takes the property's scheme, host and port.
     */
    private static final String SERVER_PROPERTY = "shopper.server";

    private Utils() {
    }

    @NonNull
    public static String applyServerOverride(@NonNull String url) {
        final String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        final Uri uri = Uri.parse(url);
        final String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        final String query = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
        return server.replaceAll("/+$", "") + path + query;
    }

    @Nullable
    public static String getSystemId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * "en_US" gives Locale("en", "US"), "en" gives Locale("en").
     */
    @NonNull
    public static Locale getLocaleFromUnixId(@NonNull String unixId) {
        final String[] parts = unixId.split("_", 2);
        return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    @NonNull
    public static String getLocaleUnixId(@NonNull Locale locale) {
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    @NonNull
    public static Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    @NonNull
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static boolean isTablet(@NonNull Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getAppVersion(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasSelfPermission(@NonNull Context context, @NonNull String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    public static String bundleToString(@Nullable Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        final StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }

    /**
     * The given color, else the color the string resource names as "type/name" (for example
     * "color/accent"), else null.
     */
    @Nullable
    public static Integer getResourceColor(@NonNull Context context, @Nullable Integer color, int nameResId) {
        if (color != null) {
            return color;
        }
        final String name = context.getString(nameResId);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        final int id = context.getResources().getIdentifier(name, null, context.getPackageName());
        return id > 0 ? ContextCompat.getColor(context, id) : null;
    }
}
