/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.support.annotation.NonNull;

import dagger.Lazy;

import java.util.List;

/**
 * A set of plugins that ApiManager initializes together with the group itself.
 */
public interface ApiGroup {
    @NonNull
    List<Lazy<ApiPlugin>> getPlugins();

    void initialize();
}
