/*
 * Dagger component that builds the notification API from NotificationModule, ApplicationModule and
 * ContextModule on top of ApiComponent; it exposes NotificationApi and injects NotifyLogic.
 */
package ru.pelraro.libnotify.api;

import android.support.annotation.NonNull;

import dagger.Component;

import ru.pelraro.libnotify.storage.NotifyLogic;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;

/**
 * Dagger component for notify functionality
 */
@Component(dependencies = ApiComponent.class, modules = {
        NotificationModule.class,
        ApplicationModule.class,
        ContextModule.class
})
public interface NotificationComponent {
    NotificationApi getNotificationApi();

    void inject(@NonNull NotifyLogic me);
}
