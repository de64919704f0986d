/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Turns requests into descriptors to store and back.
 */
public interface ActionFactory {
    @Nullable
    ActionDescriptor createDescriptor(@NonNull RequestBase request);

    @Nullable
    RequestBase createRequest(@NonNull ActionDescriptor descriptor);
}
