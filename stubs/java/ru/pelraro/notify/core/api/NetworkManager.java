/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.support.annotation.Nullable;

/**
 * The device's network as the library's requests see it.
 */
public interface NetworkManager extends ApiPlugin {
    /**
     * The name of the Wi-Fi network the device is on, or null.
     */
    @Nullable
    String getNetworkName();
}
