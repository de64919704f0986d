package ru.pelraro.libnotify.api;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.Module;

/**
 * Module of NotificationComponent that carries the context it is built with.
 */
@Module
public final class ContextModule {
    @NonNull
    private final Context context;

    public ContextModule(@NonNull Context context) {
        this.context = context;
    }
}
