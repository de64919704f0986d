/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.support.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;

public final class PluginListBuilder {
    private final List<Lazy<ApiPlugin>> plugins = new ArrayList<>();

    @SuppressWarnings("unchecked")
    @NonNull
    public PluginListBuilder add(@NonNull Lazy<? extends ApiPlugin> plugin) {
        plugins.add((Lazy<ApiPlugin>) plugin);
        return this;
    }

    @NonNull
    public List<Lazy<ApiPlugin>> build() {
        return new ArrayList<>(plugins);
    }
}
