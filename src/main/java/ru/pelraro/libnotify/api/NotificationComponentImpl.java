/*
 * Builds and holds the object graph behind the notification API: the constructor wires a provider
 * for each type from an ApiComponent and an ApplicationModule, wrapping most in DoubleCheck so
 * each yields one shared instance per component. Dependencies that come straight from ApiComponent
 * are adapted by small nested Provider classes that query the component again on every get().
 * Three mutually dependent types start as DelegateFactory placeholders that are bound once their
 * real providers exist, so the whole constructor must finish, in its order, before any get() runs.
 * getNotificationApi() and inject(NotifyLogic) then read from this finished graph.
 */
package ru.pelraro.libnotify.api;

import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.pelraro.libnotify.gcm.GcmMessageHandler;
import ru.pelraro.libnotify.gcm.GcmMessageHandlerFactory;
import ru.pelraro.libnotify.requests.ApiRequestFactoryImpl;
import ru.pelraro.libnotify.requests.ApiRequestFactoryImplFactory;
import ru.pelraro.libnotify.storage.LandingApi;
import ru.pelraro.libnotify.storage.LandingApiFactory;
import ru.pelraro.libnotify.storage.NotifyInstanceData;
import ru.pelraro.libnotify.storage.NotifyInstanceDataFactory;
import ru.pelraro.libnotify.storage.NotifyLogic;
import ru.pelraro.libnotify.storage.NotifyManager;
import ru.pelraro.libnotify.storage.NotifyManagerFactory;
import ru.pelraro.libnotify.storage.NotifyManagerMembersInjector;
import ru.pelraro.libnotify.storage.NotifySettings;
import ru.pelraro.libnotify.storage.NotifySettingsFactory;
import ru.pelraro.libnotify.storage.callback.EventStorage;
import ru.pelraro.libnotify.storage.events.EventStorageFactory;
import ru.pelraro.libnotify.storage.events.SqliteHelperFactory;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideContextFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideNotifyPolicyConfigFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideSocketFactoryProviderFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideStartConfigFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerImpl_Factory;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.gcm.GcmRegistrarImpl_Factory;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.ActionExecutorImpl_Factory;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Each instance owns its own DoubleCheck providers, so two components never share a cached
 * NotifySettings, NotifyApi or any other memoized object.
 */
public final class NotificationComponentImpl implements NotificationComponent {

    /**
     * Carries the two inputs the constructor reads directly. A null apiComponent is not rejected
     * here; it surfaces as a NullPointerException on the first get() of any adapter provider.
     */
    public static final class Builder {
        ApiComponent apiComponent;
        ApplicationModule applicationModule;

        private Builder() {
        }

        /**
         * The byte parameter only selects this package-visible overload so outside code can reach
         * the private no-arg constructor; its value is ignored.
         */
        Builder(byte ignored) {
            this();
        }
    }
    /**
     * Kept for inject(), which asks it for MessageBus and ApiManager directly instead of going
     * through the adapter providers.
     */
    private ApiComponent apiComponent;
    private MessageBusProvider busProvider;
    private ApiManagerProvider apiManagerProvider;
    private ApplicationModule_ProvideStartConfigFactory startConfigFactory;
    private ApplicationModule_ProvideContextFactory contextFactory;
    /**
     * Memoized NotifySettings built from ApiManager and Context, then shared by the instance-data
     * cache, GCM registrar, NotifyApi, settings, action executor and NotifyManager.
     */
    private Provider<NotifySettings> storageProvider;
    private Provider<NotifyInstanceData> cacheProvider;
    private SessionIdGeneratorProvider sessionIdGeneratorProvider;
    /**
     * Yields a single AppStateTracker built from ApiManager, MessageBus and SessionIdGenerator.
     */
    private Provider<AppStateTracker> apiRequestProvider;
    private ApplicationModule_ProvideNotifyPolicyConfigFactory notifyPolicyConfigFactory;
    private ApplicationModule_ProvideSocketFactoryProviderFactory socketFactoryProviderFactory;
    private NetworkManagerImpl_Factory networkManagerFactory;
    private Provider<NetworkManager> networkManagerProvider;
    private LockManagerProvider lockManagerProvider;
    private Provider<ApplicationResourceParams> sessionProvider;
    private LocationProviderImpl locationProvider;
    private GcmRegistrarImpl_Factory gcmRegistrarFactory;
    private Provider<GcmRegistrar> gcmRegistrarProvider;
    private AlarmManagerProvider alarmManagerProvider;
    /**
     * Holds a DelegateFactory placeholder first and is reassigned to the real memoized provider
     * later in the constructor; providers built in between keep the placeholder, which forwards to
     * the real one once bound.
     */
    private Provider<ActionExecutor> actionExecutorProvider;
    private SqliteHelperFactory dbHelperFactory;
    private Provider<SQLiteOpenHelper> sqliteHelperProvider;
    private ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory uncaughtHandlerFactory;
    private Provider<NotifyApiSettings> settingsProvider;
    private Provider<EventStorage> storageOpenerProvider;
    private Provider<ApiRequestFactoryImpl> requestsProvider;
    private Provider<NotifyApi> notifyApiProvider;
    private Provider<LandingApi> accountsProvider;
    private SimCardReaderProvider simCardReaderProvider;
    private ActionExecutorImpl_Factory actionExecutorFactory;
    private Provider<GcmMessageHandler> gcmProvider;
    private Provider<NotificationComponent> componentProvider;
    private Provider<NotifyManager> preferencesProvider;
    private Provider<NotificationApiImpl> notificationApiProvider;
    private ApplicationModule applicationModule;
    private NotificationBarManagerProvider notificationBarProvider;

    private NotificationComponentImpl(Builder builder) {
        this.busProvider = new MessageBusProvider(builder.apiComponent);
        this.apiManagerProvider = new ApiManagerProvider(builder.apiComponent);
        this.startConfigFactory = ApplicationModule_ProvideStartConfigFactory.create(builder.applicationModule);
        this.contextFactory = ApplicationModule_ProvideContextFactory.create(builder.applicationModule);
        this.storageProvider = DoubleCheck.provider(NotifySettingsFactory.create(this.apiManagerProvider, this.contextFactory));
        this.cacheProvider = DoubleCheck.provider(NotifyInstanceDataFactory.create(this.contextFactory, this.storageProvider));
        this.sessionIdGeneratorProvider = new SessionIdGeneratorProvider(builder.apiComponent);
        this.apiRequestProvider = DoubleCheck.provider(AppStateTrackerFactory.create(this.apiManagerProvider, this.busProvider, this.sessionIdGeneratorProvider));
        this.notifyPolicyConfigFactory = ApplicationModule_ProvideNotifyPolicyConfigFactory.create(builder.applicationModule);
        this.socketFactoryProviderFactory = ApplicationModule_ProvideSocketFactoryProviderFactory.create(builder.applicationModule);
        this.networkManagerFactory = NetworkManagerImpl_Factory.create(this.contextFactory, this.busProvider, this.notifyPolicyConfigFactory, this.socketFactoryProviderFactory);
        this.networkManagerProvider = DoubleCheck.provider(this.networkManagerFactory);
        this.lockManagerProvider = new LockManagerProvider(builder.apiComponent);
        this.sessionProvider = DoubleCheck.provider(ApplicationResourceParamsFactory.create(this.contextFactory));
        this.locationProvider = new LocationProviderImpl(builder.apiComponent);
        this.gcmRegistrarFactory = GcmRegistrarImpl_Factory.create(this.contextFactory, this.lockManagerProvider, this.apiManagerProvider, this.busProvider, this.sessionProvider, this.storageProvider);
        this.gcmRegistrarProvider = DoubleCheck.provider(this.gcmRegistrarFactory);
        this.alarmManagerProvider = new AlarmManagerProvider(builder.apiComponent);
        // Cyclic dependencies start as DelegateFactory placeholders and are bound once the real providers exist.
        this.actionExecutorProvider = new DelegateFactory();
        this.dbHelperFactory = SqliteHelperFactory.create(this.contextFactory);
        this.sqliteHelperProvider = DoubleCheck.provider(this.dbHelperFactory);
        this.uncaughtHandlerFactory = ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory.create(builder.applicationModule);
        this.settingsProvider = new DelegateFactory();
        this.storageOpenerProvider = DoubleCheck.provider(EventStorageFactory.create(this.contextFactory, this.sqliteHelperProvider, this.uncaughtHandlerFactory, this.startConfigFactory, this.busProvider, this.settingsProvider));
        this.requestsProvider = new DelegateFactory();
        // NotifyApi is built against the three unbound placeholders (action executor, settings,
        // request factory) because their real providers do not exist yet; no get() may reach them
        // before they are bound, since an unbound DelegateFactory throws IllegalStateException.
        this.notifyApiProvider = DoubleCheck.provider(NotifyApiFactory.create(this.busProvider, this.apiManagerProvider, this.apiRequestProvider, this.startConfigFactory, this.alarmManagerProvider, this.actionExecutorProvider, this.storageProvider, this.storageOpenerProvider, this.settingsProvider, this.requestsProvider, this.lockManagerProvider));
        // Keep the placeholder already handed to EventStorage and NotifyApi before the field is
        // reassigned; the settings factory itself receives the real notifyApiProvider, which
        // closes the NotifyApi and settings cycle.
        DelegateFactory notifyApiSettingsDelegate = (DelegateFactory) this.settingsProvider;
        this.settingsProvider = DoubleCheck.provider(NotifyApiSettingsFactory.create(this.busProvider, this.apiManagerProvider, this.notifyApiProvider, this.cacheProvider, this.alarmManagerProvider, this.actionExecutorProvider, this.requestsProvider, this.storageProvider, this.gcmRegistrarProvider));
        // After binding, earlier holders of the placeholder share the same single settings
        // instance; a DelegateFactory accepts only one binding, so this must run exactly once.
        notifyApiSettingsDelegate.setDelegatedProvider(this.settingsProvider);
        this.accountsProvider = DoubleCheck.provider(LandingApiFactory.create(this.cacheProvider));
        this.simCardReaderProvider = new SimCardReaderProvider(builder.apiComponent);
        // Same pattern for the request factory: its real provider gets the now-bound settings and
        // NotifyApi providers, and binding the placeholder lets NotifyApi and settings reach it.
        DelegateFactory apiRequestImplDelegate = (DelegateFactory) this.requestsProvider;
        this.requestsProvider = DoubleCheck.provider(ApiRequestFactoryImplFactory.create(this.sessionProvider, this.cacheProvider, this.locationProvider, this.gcmRegistrarProvider, this.settingsProvider, this.notifyApiProvider, this.accountsProvider, this.simCardReaderProvider, this.networkManagerProvider, this.startConfigFactory));
        apiRequestImplDelegate.setDelegatedProvider(this.requestsProvider);
        // The action executor is bound last because its factory needs the real request-factory
        // provider; the unwrapped factory stays in actionExecutorFactory while the field is
        // swapped for the memoized wrapper.
        this.actionExecutorFactory = ActionExecutorImpl_Factory.create(this.apiManagerProvider, this.networkManagerProvider, this.storageProvider, this.busProvider, this.lockManagerProvider, this.requestsProvider);
        DelegateFactory actionExecutorDelegate = (DelegateFactory) this.actionExecutorProvider;
        this.actionExecutorProvider = DoubleCheck.provider(this.actionExecutorFactory);
        actionExecutorDelegate.setDelegatedProvider(this.actionExecutorProvider);
        // Created after all three bindings, so the GCM message handler receives only real
        // providers.
        this.gcmProvider = DoubleCheck.provider(GcmMessageHandlerFactory.create(this.busProvider, this.sessionProvider, this.notifyApiProvider, this.cacheProvider, this.settingsProvider, this.actionExecutorProvider, this.requestsProvider));
        // Exposes this component itself as a provider for NotifyManager; the reference is handed
        // out before applicationModule, notificationBarProvider and apiComponent are assigned, so
        // it should not be used until the constructor returns.
        this.componentProvider = InstanceFactory.create(this);
        this.preferencesProvider = DoubleCheck.provider(NotifyManagerFactory.create(this.busProvider, (Provider) this.storageProvider, this.startConfigFactory, this.componentProvider));
        // NotificationApiImpl depends on almost every other provider, so the first
        // getNotificationApi() call builds them on demand.
        this.notificationApiProvider = DoubleCheck.provider(NotificationApiImplFactory.create(this.busProvider, this.apiManagerProvider, this.startConfigFactory, this.cacheProvider, this.apiRequestProvider, this.actionExecutorProvider, this.notifyApiProvider, this.settingsProvider, this.gcmRegistrarProvider, this.storageOpenerProvider, this.gcmProvider, this.preferencesProvider, this.networkManagerProvider));
        // These last three fields are read only by inject(), so building the providers above does
        // not need them.
        this.applicationModule = builder.applicationModule;
        this.notificationBarProvider = new NotificationBarManagerProvider(builder.apiComponent);
        this.apiComponent = builder.apiComponent;
    }

    NotificationComponentImpl(Builder builder, byte ignored) {
        this(builder);
    }

    /**
     * Repeat calls return the same NotificationApiImpl because its provider is memoized.
     */
    @Override
    public final NotificationApi getNotificationApi() {
        return (NotificationApi) this.notificationApiProvider.get();
    }

    /**
     * Context is produced fresh from the module; four dependencies are wrapped in DoubleCheck.lazy
     * and built only on first use; the action executor, request factory and AppStateTracker are
     * resolved at once through get(), so inject() creates them if they do not exist yet.
     */
    @Override
    public final void inject(NotifyLogic notifyLogic) {
        NotifyManagerMembersInjector.injectContext(notifyLogic, ApplicationModule_ProvideContextFactory.proxyProvideContext(this.applicationModule));
        NotifyManagerMembersInjector.injectNotifyApi(notifyLogic, DoubleCheck.lazy((Provider) this.settingsProvider));
        NotifyManagerMembersInjector.injectNotificationBarManager(notifyLogic, DoubleCheck.lazy(this.notificationBarProvider));
        NotifyManagerMembersInjector.injectLandingApi(notifyLogic, DoubleCheck.lazy((Provider) this.notifyApiProvider));
        NotifyManagerMembersInjector.injectDataStorage(notifyLogic, DoubleCheck.lazy((Provider) this.accountsProvider));
        // A null MessageBus or ApiManager from the component throws NullPointerException with the
        // message shown.
        NotifyManagerMembersInjector.injectMessageBus(notifyLogic, (MessageBus) Preconditions.checkNotNull(this.apiComponent.getBus(), "Cannot return null from a non-@Nullable component method"));
        NotifyManagerMembersInjector.injectActionExecutor(notifyLogic, (ActionExecutor) this.actionExecutorProvider.get());
        NotifyManagerMembersInjector.injectRequestManager(notifyLogic, (ApiRequestFactoryImpl) this.requestsProvider.get());
        NotifyManagerMembersInjector.injectApiManager(notifyLogic, (ApiManager) Preconditions.checkNotNull(this.apiComponent.get(), "Cannot return null from a non-@Nullable component method"));
        NotifyManagerMembersInjector.injectNotifyConfig(notifyLogic, (AppStateTracker) this.apiRequestProvider.get());
    }

    /**
     * Adapts ApiComponent.getBus() to Provider. Nothing is cached: every get() calls the component
     * again, and a null result throws NullPointerException, so a missing dependency fails at first
     * use rather than during construction.
     */
    private static final class MessageBusProvider implements Provider<MessageBus> {
        private final ApiComponent component;

        MessageBusProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        @Override
        public final MessageBus get() {
            return (MessageBus) Preconditions.checkNotNull(this.component.getBus(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same adapter for ApiManager via ApiComponent.get(); it feeds NotifySettings,
     * AppStateTracker, the GCM registrar, NotifyApi, settings, action executor and
     * NotificationApiImpl.
     */
    private static final class ApiManagerProvider implements Provider<ApiManager> {
        private final ApiComponent component;

        ApiManagerProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        @Override
        public final ApiManager get() {
            return (ApiManager) Preconditions.checkNotNull(this.component.get(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Adapter for getSessionIdGenerator(); used only to build AppStateTracker.
     */
    private static final class SessionIdGeneratorProvider implements Provider<SessionIdGenerator> {
        private final ApiComponent component;

        SessionIdGeneratorProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        @Override
        public final SessionIdGenerator get() {
            return (SessionIdGenerator) Preconditions.checkNotNull(this.component.getSessionIdGenerator(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Adapter for getLock(); shared by the GCM registrar, NotifyApi and the action executor.
     */
    private static final class LockManagerProvider implements Provider<LockManager> {
        private final ApiComponent component;

        LockManagerProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        @Override
        public final LockManager get() {
            return (LockManager) Preconditions.checkNotNull(this.component.getLock(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Adapter for getLocation(); passed only to the request factory.
     */
    private static final class LocationProviderImpl implements Provider<LocationProvider> {
        private final ApiComponent component;

        LocationProviderImpl(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        @Override
        public final LocationProvider get() {
            return (LocationProvider) Preconditions.checkNotNull(this.component.getLocation(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Adapter for getAlarmManager(); passed to NotifyApi and the settings provider.
     */
    private static final class AlarmManagerProvider implements Provider<AlarmManager> {
        private final ApiComponent component;

        AlarmManagerProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        @Override
        public final AlarmManager get() {
            return (AlarmManager) Preconditions.checkNotNull(this.component.getAlarmManager(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Adapter for getSimCardReader(); passed only to the request factory.
     */
    private static final class SimCardReaderProvider implements Provider<SimCardReader> {
        private final ApiComponent component;

        SimCardReaderProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        @Override
        public final SimCardReader get() {
            return (SimCardReader) Preconditions.checkNotNull(this.component.getSimCardReader(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Adapter for getNotification(); used only by inject() through a Lazy, which queries the
     * component on first use and keeps the value afterwards.
     */
    private static final class NotificationBarManagerProvider implements Provider<NotificationBarManager> {
        private final ApiComponent component;

        NotificationBarManagerProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        @Override
        public final NotificationBarManager get() {
            return (NotificationBarManager) Preconditions.checkNotNull(this.component.getNotification(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
