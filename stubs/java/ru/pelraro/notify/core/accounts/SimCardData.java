/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.accounts;

import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * What the SIM card and the cellular network tell about the device's operator.
 */
public final class SimCardData {
    public enum SimDataType {
        SIM_OPERATOR_NAMES,
        SIM_ISO_COUNTRY_CODES,
        NETWORK_OPERATOR_NAMES
    }

    private final String[] data;

    public SimCardData(@Nullable String simOperatorName, @Nullable String simCountryIso, @Nullable String networkOperatorName) {
        data = new String[]{empty(simOperatorName), empty(simCountryIso), empty(networkOperatorName)};
    }

    private static String empty(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    public boolean isEmpty() {
        return data[0] == null && data[1] == null && data[2] == null;
    }

    @Nullable
    public String getData(SimDataType type) {
        return data[type.ordinal()];
    }
}
