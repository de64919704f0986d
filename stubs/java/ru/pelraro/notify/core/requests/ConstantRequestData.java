/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Request data that is one fixed string (a method name or a URL), with an optional extra part of
 * the id.
 */
public final class ConstantRequestData implements RequestPersistentId, Gsonable {
    private final String data;
    private final String extra;

    private ConstantRequestData() {
        data = null;
        extra = null;
    }

    public ConstantRequestData(@NonNull String data, @Nullable String extra) {
        this.data = data;
        this.extra = extra;
    }

    public String getData() {
        return data;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String getId() {
        return extra == null ? data : data + "_" + extra;
    }
}
