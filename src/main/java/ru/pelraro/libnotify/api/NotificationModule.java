package ru.pelraro.libnotify.api;

import dagger.Module;

/**
 * Module of NotificationComponent. Its bindings are wired by hand in NotificationComponentImpl.
 */
@Module
public final class NotificationModule {
}
