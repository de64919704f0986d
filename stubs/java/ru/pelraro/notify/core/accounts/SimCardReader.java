/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.accounts;

import android.support.annotation.Nullable;

public interface SimCardReader {
    @Nullable
    SimCardData getSimCardData();
}
