/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import ru.pelraro.notify.core.utils.FileLog;

public final class NetworkManagerImpl implements NetworkManager {
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private final Context context;

    NetworkManagerImpl(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void initialize() {
    }

    @Nullable
    @Override
    public String getNetworkName() {
        try {
            final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String ssid = info == null ? null : info.getSSID();
            if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return TextUtils.isEmpty(ssid) || UNKNOWN_SSID.equals(ssid) ? null : ssid;
        } catch (SecurityException e) {
            FileLog.e("NetworkManager", "No permission to read the Wi-Fi name", e);
            return null;
        }
    }
}
