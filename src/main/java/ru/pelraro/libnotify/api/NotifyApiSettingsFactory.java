/*
 * Dagger factory for NotifyApiSettings, which gets a message bus, an ApiManager and seven deferred
 * dependencies, such as the alarm manager, storage and GCM registrar. create stores all nine
 * providers unchanged and in the same order. get() turns them into constructor arguments: the
 * first two are resolved on the spot, and the rest are wrapped so that nothing is built until
 * NotifyApiSettings first reads them.
 */
package ru.pelraro.libnotify.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Each get() builds new NotifyApiSettings. Everything but the bus and ApiManager is handed on as
 * Lazy, since several providers are still cycle placeholders when this factory is created.
 */
@SuppressWarnings("unchecked")
public final class NotifyApiSettingsFactory implements Factory {
    /**
     * Only the first two providers are typed. The seven raw providers carry no element type, so a
     * swapped argument is noticed only when its value is first used.
     */
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<ApiManager> apiManagerProvider;
    private final Provider eventReporterProvider;
    private final Provider instanceDataProvider;
    private final Provider alarmManagerProvider;
    private final Provider actionExecutorProvider;
    private final Provider requestFactoryProvider;
    private final Provider storageProvider;
    private final Provider gcmRegistrarProvider;

    /**
     * The constructor is private, so instances come from create, which forwards every provider
     * with no reordering or filtering.
     */
    private NotifyApiSettingsFactory(final Provider<MessageBus> messageBusProvider,
                                     final Provider<ApiManager> apiManagerProvider,
                                     final Provider eventReporterProvider,
                                     final Provider instanceDataProvider,
                                     final Provider alarmManagerProvider,
                                     final Provider actionExecutorProvider,
                                     final Provider requestFactoryProvider,
                                     final Provider storageProvider,
                                     final Provider gcmRegistrarProvider) {
        this.messageBusProvider = messageBusProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.eventReporterProvider = eventReporterProvider;
        this.instanceDataProvider = instanceDataProvider;
        this.alarmManagerProvider = alarmManagerProvider;
        this.actionExecutorProvider = actionExecutorProvider;
        this.requestFactoryProvider = requestFactoryProvider;
        this.storageProvider = storageProvider;
        this.gcmRegistrarProvider = gcmRegistrarProvider;
    }

    /**
     * The nine providers come in a fixed order: bus, ApiManager, event reporter, instance data,
     * alarm manager, action executor, request factory, storage, GCM registrar. Nothing is called
     * on them here, so a provider that cannot yet supply a value does no harm at this point.
     */
    public static NotifyApiSettingsFactory create(final Provider<MessageBus> messageBusProvider,
                                                  final Provider<ApiManager> apiManagerProvider,
                                                  final Provider eventReporterProvider,
                                                  final Provider instanceDataProvider,
                                                  final Provider alarmManagerProvider,
                                                  final Provider actionExecutorProvider,
                                                  final Provider requestFactoryProvider,
                                                  final Provider storageProvider,
                                                  final Provider gcmRegistrarProvider) {
        return new NotifyApiSettingsFactory(messageBusProvider, apiManagerProvider, eventReporterProvider,
                instanceDataProvider, alarmManagerProvider, actionExecutorProvider, requestFactoryProvider,
                storageProvider, gcmRegistrarProvider);
    }

    @Override
    public final Object get() {
        // The bus and ApiManager providers are invoked on every get(). Each DoubleCheck.lazy
        // wrapper invokes its provider only on its own first get() and keeps the result. Two
        // NotifyApiSettings built by two get() calls hold separate wrappers, so each may trigger
        // the provider once.
        return new NotifyApiSettings(
                messageBusProvider.get(),
                apiManagerProvider.get(),
                DoubleCheck.lazy(eventReporterProvider),
                DoubleCheck.lazy(instanceDataProvider),
                DoubleCheck.lazy(alarmManagerProvider),
                DoubleCheck.lazy(actionExecutorProvider),
                DoubleCheck.lazy(requestFactoryProvider),
                DoubleCheck.lazy(storageProvider),
                DoubleCheck.lazy(gcmRegistrarProvider)
        );
    }
}
