/*
 * Fills the package-visible dependency fields of a NotifyLogic from ten providers. injectMembers
 * resolves six of them at once with get() and wraps four in DoubleCheck.lazy, which resolves its
 * provider on first use and then keeps that value. The static inject* helpers each set one field
 * from a value the caller supplies, and several of them write to fields named differently from the
 * method, as noted below.
 */
package ru.pelraro.libnotify.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import ru.pelraro.libnotify.api.AppSessionProvider;
import ru.pelraro.libnotify.api.ApiStateStore;
import ru.pelraro.libnotify.api.NotificationPlugin;
import ru.pelraro.libnotify.requests.ApiRequestFactory;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final  class NotifyManagerMembersInjector implements MembersInjector {
    private Provider<Context> contextProvider;
    private Provider<ApiStateStore> notifyApiProvider;
    private Provider<NotificationBarManager> notificationBarManagerProvider;
    private Provider<NotificationPlugin> landingApiProvider;
    private Provider<DiskCache> dataStorageProvider;
    private Provider<MessageBus> messageBusProvider;
    private Provider<ActionExecutor> actionExecutorProvider;
    private Provider<ApiRequestFactory> requestManagerProvider;
    private Provider<ApiManager> apiManagerProvider;
    private Provider<AppSessionProvider> notifyConfigProvider;

    /**
     * Only stores the providers; none is resolved until injectMembers runs.
     */
    public NotifyManagerMembersInjector(final Provider<Context> contextProvider,
                                        final Provider<ApiStateStore> notifyApiProvider,
                                        final Provider<NotificationBarManager> notificationBarManagerProvider,
                                        final Provider<NotificationPlugin> landingApiProvider,
                                        final Provider<DiskCache> dataStorageProvider,
                                        final Provider<MessageBus> messageBusProvider,
                                        final Provider<ActionExecutor> actionExecutorProvider,
                                        final Provider<ApiRequestFactory> requestManagerProvider,
                                        final Provider<ApiManager> apiManagerProvider,
                                        final Provider<AppSessionProvider> notifyConfigProvider) {
        this.contextProvider = contextProvider;
        this.notifyApiProvider = notifyApiProvider;
        this.notificationBarManagerProvider = notificationBarManagerProvider;
        this.landingApiProvider = landingApiProvider;
        this.dataStorageProvider = dataStorageProvider;
        this.messageBusProvider = messageBusProvider;
        this.actionExecutorProvider = actionExecutorProvider;
        this.requestManagerProvider = requestManagerProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.notifyConfigProvider = notifyConfigProvider;
    }

    public static void injectContext(final NotifyLogic instance,
                                     final Context context) {
        instance.context = context;
    }

    public static void injectNotifyApi(final NotifyLogic instance,
                                       final Lazy<ApiStateStore> notifyApi) {
        // The ApiStateStore Lazy is stored in the field settings.
        instance.settings = notifyApi;
    }

    public static void injectNotifyConfig(final NotifyLogic instance,
                                          final AppSessionProvider notifyConfig) {
        // The AppSessionProvider is stored in the field appStateSource.
        instance.appStateSource = notifyConfig;
    }

    public static void injectRequestManager(final NotifyLogic instance,
                                            final ApiRequestFactory requestManager) {
        // The ApiRequestFactory is stored in the field requestFactory.
        instance.requestFactory = requestManager;
    }

    public static void injectApiManager(final NotifyLogic instance,
                                        final ApiManager apiManager) {
        instance.apiManager = apiManager;
    }

    public static void injectActionExecutor(final NotifyLogic instance,
                                            final ActionExecutor actionExecutor) {
        instance.actionExecutor = actionExecutor;
    }

    public static void injectMessageBus(final NotifyLogic instance,
                                            final MessageBus messageBus) {
        instance.messageBus = messageBus;
    }

    public static void injectNotificationBarManager(final NotifyLogic instance,
                                            final Lazy<NotificationBarManager> notificationBarManager) {
        instance.notificationBarManager = notificationBarManager;
    }

    public static void injectLandingApi(final NotifyLogic instance,
                                        final Lazy<NotificationPlugin> landingApi) {
        // The NotificationPlugin Lazy is stored in the field eventTracker.
        instance.eventTracker = landingApi;
    }

    public static void injectDataStorage(final NotifyLogic instance,
                                         final Lazy<DiskCache> dataStorage) {
        // The DiskCache Lazy is stored in the field contentLoader.
        instance.contentLoader = dataStorage;
    }

    @Override
    public final void injectMembers(@NonNull final Object instance) {
        // The instance must be a NotifyLogic; any other object fails here with ClassCastException
        // before a field is set.
        final NotifyLogic targetLogic = (NotifyLogic) instance;
        // Direct fields take the provider's current value at injection time, so later changes in a
        // provider do not reach this logic.
        targetLogic.context = this.contextProvider.get();
        // A new Lazy is made on each call, so every logic keeps its own cached value and resolves
        // it on first get().
        targetLogic.settings = DoubleCheck.lazy(this.notifyApiProvider);
        targetLogic.notificationBarManager = DoubleCheck.lazy(this.notificationBarManagerProvider);
        targetLogic.eventTracker = DoubleCheck.lazy(this.landingApiProvider);
        targetLogic.contentLoader = DoubleCheck.lazy(this.dataStorageProvider);
        targetLogic.messageBus = this.messageBusProvider.get();
        targetLogic.actionExecutor = this.actionExecutorProvider.get();
        targetLogic.requestFactory = this.requestManagerProvider.get();
        targetLogic.apiManager = this.apiManagerProvider.get();
        targetLogic.appStateSource = this.notifyConfigProvider.get();
    }
}
