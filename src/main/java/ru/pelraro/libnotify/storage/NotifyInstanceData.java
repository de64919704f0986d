/*
 * Instance data kept by InstanceDataImpl under the name "NOTIFY_CACHE". getId and resetId replace
 * the inherited versions and delegate to UnsafeInstallation using the inherited context.
 */
package ru.pelraro.libnotify.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.Lazy;

import javax.inject.Inject;

import ru.pelraro.notify.core.storage.InstanceDataImpl;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.UnsafeInstallation;

/**
 * @see InstanceDataImpl
 */
public final class NotifyInstanceData extends InstanceDataImpl {
    @Inject
    NotifyInstanceData(@NonNull final Context context,
                       @NonNull final Lazy<KeyValueStorage> keyValueStorage) {
        super(context, keyValueStorage, "NOTIFY_CACHE");
    }

    @Override
    @NonNull
    public final String getId() {
        // The id comes from UnsafeInstallation for this context, so resetId below changes the
        // value returned here.
        return UnsafeInstallation.id(getContext());
    }

    @Override
    public final void resetId() {
        UnsafeInstallation.reset(getContext());
    }
}
