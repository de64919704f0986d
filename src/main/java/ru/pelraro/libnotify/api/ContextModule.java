package ru.pelraro.libnotify.api;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.Module;

/**
 * Module of NotificationComponent, built with the context; the component only checks it is there.
 */
@Module
public final class ContextModule {
    public ContextModule(@NonNull Context context) {
    }
}
