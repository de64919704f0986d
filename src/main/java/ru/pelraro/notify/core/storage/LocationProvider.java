/*
 * Supplies the most recently known device location, or null when none exists.
 */
package ru.pelraro.notify.core.storage;

import android.location.Location;
import android.support.annotation.Nullable;

public interface LocationProvider {

    @Nullable
    public Location getLastLocation();

}
