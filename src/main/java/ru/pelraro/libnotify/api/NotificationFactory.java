package ru.pelraro.libnotify.api;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dagger.internal.Preconditions;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor;
import ru.pelraro.notify.core.api.NetworkSyncMode;
import ru.pelraro.notify.core.api.UncaughtExceptionListener;
import ru.pelraro.notify.core.gcm.GcmProcessService;
import ru.pelraro.notify.core.utils.LogReceiver;

/**
 * Entry point of the library. Call {@link #initialize(Context)} once before other library calls,
 * then use {@link #get(Context)} to obtain {@link NotificationApi}.
 */
public class NotificationFactory {
    /**
     * Key for meta-data tag. Stores unique library application name.
     */
    public static final String LIBNOTIFY_MANIFEST_APPLICATION_NAME_KEY = "ru.pelraro.libnotify.application_name";

    /**
     * Key for application resource string. Stores unique library application name.
     */
    public static final String LIBNOTIFY_RESOURCE_APPLICATION_NAME_KEY = "libnotify_application_name";

    /**
     * Key for meta-data tag. Stores unique library application key.
     */
    public static final String LIBNOTIFY_MANIFEST_APPLICATION_KEY_KEY = "ru.pelraro.libnotify.application_key";

    /**
     * Key for application resource string. Stores unique library application key.
     */
    public static final String LIBNOTIFY_RESOURCE_APPLICATION_KEY_KEY = "libnotify_application_key";

    /**
     * Key for meta-data tag. Stores unique library server id.
     */
    public static final String LIBNOTIFY_MANIFEST_SERVER_ID_KEY = "ru.pelraro.libnotify.server_id";

    /**
     * Key for application resource string. Stores unique library server id.
     */
    public static final String LIBNOTIFY_RESOURCE_SERVER_ID_KEY = "libnotify_server_id";

    /**
     * Broadcast action for push token.
     */
    public static final String LIBNOTIFY_PUSH_TOKEN_BROADCAST_ACTION = "ru.pelraro.libnotify.push_token";

    /**
     * Intent extra key for push token.
     */
    public static final String LIBNOTIFY_PUSH_TOKEN = "push_token";

    /**
     * Broadcast action for direct pushes.
     *
     * @see #LIBNOTIFY_DIRECT_PUSH_ID_KEY
     * @see #LIBNOTIFY_DIRECT_PUSH_PAYLOAD_KEY
     */
    public static final String LIBNOTIFY_DIRECT_PUSH_BROADCAST_ACTION = "ru.pelraro.libnotify.direct_push";

    /**
     * Intent extra key for direct push id.
     *
     * @see #LIBNOTIFY_DIRECT_PUSH_BROADCAST_ACTION
     * @see #LIBNOTIFY_DIRECT_PUSH_PAYLOAD_KEY
     */
    public static final String LIBNOTIFY_DIRECT_PUSH_ID_KEY = "direct_push_id";

    /**
     * Intent extra key for direct push payload.
     *
     * @see #LIBNOTIFY_DIRECT_PUSH_BROADCAST_ACTION
     * @see #LIBNOTIFY_DIRECT_PUSH_ID_KEY
     */
    public static final String LIBNOTIFY_DIRECT_PUSH_PAYLOAD_KEY = "direct_push_payload";

    /**
     * Written once, under the InternalFactory.class lock in obtainComponent(). It is volatile so
     * the unlocked first check there sees a fully built component.
     */
    private static volatile NotificationComponent component;

    /**
     * Only initialize() sets this flag, and nothing shown clears it. deliverGcmMessageIntent(),
     * refreshGcmToken() and reset() require it; get() does not check it.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Only delegates and does not set the initialized flag, so the checks in
     * deliverGcmMessageIntent() and the others still throw after this call alone.
     */
    public static void bootstrap(@NonNull Context appContext) {
        InternalFactory.bootstrap(appContext);
    }

    /**
     * Use this method only once, before all other library methods call.
     * <p>
     * {@link IllegalStateException} is thrown if this method is called more than once.
     *
     * @param context any valid library context.
     */
    public static void initialize(@NonNull final Context context) {
        // compareAndSet lets exactly one caller pass, even when calls race. Every later call
        // throws, including calls made after reset(), because reset() leaves the flag set.
        if (!initialized.compareAndSet(false, true)) {
            throw new IllegalStateException("initialize() must be called once before any other libnotify method calls");
        }

        // The component is not built here. Building is handed to InternalFactory as an
        // initializer, and it uses the context captured from this call.
        InternalFactory.addInitializer(new Runnable() {
            @Override
            public void run() {
                // initialize library by obtaining api instance
                NotificationFactory.obtainComponent(context).getNotificationApi();
            }
        });
    }

    /**
     * Use this method to obtain {@link NotificationApi}.
     *
     * @param context any valid library context.
     * @return api for current context.
     */
    public static NotificationApi get(@NonNull Context context) {
        // There is no initialization check. Calling this before initialize() still builds the
        // component, and it is built with this context.
        return obtainComponent(context).getNotificationApi();
    }

    /**
     * Enables debug mode.
     */
    public static void enableDebugMode() {
        // The mode setters follow up with onAppModuleUpdated(). setLogReceiver,
        // setNetworkSyncInterceptor, setUncaughtExceptionListener and setDebugParam do not.
        InternalFactory.getAppModule().setDebugMode();
        InternalFactory.onAppModuleUpdated();
    }

    /**
     * Sets background awake mode.
     *
     * @param backgroundAwakeMode new mode
     */
    public static void setBackgroundAwakeMode(final BackgroundAwakeMode backgroundAwakeMode) {
        InternalFactory.getAppModule().setBackgroundAwakeMode(backgroundAwakeMode);
        InternalFactory.onAppModuleUpdated();
    }

    /**
     * Sets network sync mode.
     *
     * @param networkSyncMode network mode for current application.
     */
    public static void setNetworkSyncMode(NetworkSyncMode networkSyncMode) {
        InternalFactory.getAppModule().setNetworkSyncMode(networkSyncMode);
        InternalFactory.onAppModuleUpdated();
    }

    /**
     * Sets log receiver.
     *
     * @param logReceiver new log receiver.
     * @see LogReceiver
     */
    public static void setLogReceiver(@NonNull LogReceiver logReceiver) {
        InternalFactory.getAppModule().setLogReceiver(logReceiver);
    }

    /**
     * Sets network sync interceptor.
     *
     * @param networkSyncInterceptor new network sync interceptor.
     */
    public static void setNetworkSyncInterceptor(@NonNull NetworkSyncInterceptor networkSyncInterceptor) {
        InternalFactory.getAppModule().setNetworkSyncInterceptor(networkSyncInterceptor);
    }

    /**
     * Sets uncaught exception listener.
     *
     * @param uncaughtExceptionListener new uncaught exception listener.
     * @see UncaughtExceptionListener
     */
    public static void setUncaughtExceptionListener(@NonNull UncaughtExceptionListener uncaughtExceptionListener) {
        InternalFactory.getAppModule().setUncaughtExceptionListener(uncaughtExceptionListener);
    }

    /**
     * Puts debug parameter into library.
     *
     * @param key   must be a non-null String.
     * @param value can be {@code null}.
     */
    public static void setDebugParam(@NonNull String key, @Nullable Object value) {
        InternalFactory.getAppModule().setDebugParam(key, value);
    }

    /**
     * Gets debug parameter from library.
     *
     * @param key must be non-null String value.
     * @return param that was set with {@link #setDebugParam(String, Object)} method.
     */
    public static Object getDebugParam(@NonNull String key) {
        return InternalFactory.getAppModule().getDebugParam(key);
    }

    /**
     * Checks if provided message is a libnotify push message.
     *
     * @return true if this message belongs to libnotify.
     */
    public static boolean isLibnotifyGcmMessage(final @NonNull Context context,
                                                final @NonNull String action,
                                                final @NonNull Bundle extras) {
        return GcmProcessService.checkLibnotifyMessage(context, action, extras);
    }

    /**
     * Checks if provided message is a libnotify push message.
     *
     * @return true if this message belongs to libnotify.
     */
    public static boolean isLibnotifyGcmMessage(final @NonNull Context context,
                                                final @NonNull String action,
                                                final @NonNull Map<String, String> extras) {
        return GcmProcessService.checkLibnotifyMessage(context, action, extras);
    }

    /**
     * Delivers gcm message to the library; requires library to be initialized.
     */
    public static void deliverGcmMessageIntent(final @NonNull Context context,
                                               final @NonNull String action,
                                               final @NonNull Bundle extras) {
        // Only checks that initialize() was called. It does not check whether the component has
        // been built yet.
        if (!initialized.get()) {
            throw new IllegalStateException("Libnotify must be initialized with initialize() method before this call");
        }

        InternalFactory.deliverGcmMessageIntent(context, action, extras);
    }

    /**
     * Delivers gcm message to the library; requires library to be initialized.
     */
    public static void deliverGcmMessageIntent(final @NonNull Context context,
                                               final @NonNull String action,
                                               final @NonNull Map<String, String> extras) {
        if (!initialized.get()) {
            throw new IllegalStateException("Libnotify must be initialized with initialize() method before this call");
        }

        InternalFactory.deliverGcmMessageIntent(context, action, extras);
    }

    /**
     * Refresh gcm token if library was initialized.
     */
    public static void refreshGcmToken(@NonNull Context context) {
        if (!initialized.get()) {
            throw new IllegalStateException("Libnotify must be initialized with initialize() method before this call");
        }

        InternalFactory.refreshGcmToken(context);
    }

    /**
     * Resets library state if library was initialized.
     */
    public static void reset(@NonNull Context context) {
        if (!initialized.get()) {
            throw new IllegalStateException("Libnotify must be initialized with initialize() method before this call");
        }

        // Goes through InternalFactory's common api, not through this class's cached component.
        InternalFactory.getCommonApi(context).get().reset();
    }

    /**
     * Get or create component with current context.
     */
    private static NotificationComponent obtainComponent(@NonNull Context context) {
        // Double-checked locking. The unlocked read avoids taking the lock once the component
        // exists. The second read, inside the lock, stops two threads from both building it.
        if (component == null) {
            // Locks on InternalFactory.class, so this shares the monitor with any other code that
            // synchronizes on that class.
            synchronized (InternalFactory.class) {
                if (component == null) {
                    ApiComponent apiComponent = InternalFactory.getCommonApi(context);
                    ApplicationModule applicationModule = InternalFactory.getAppModule();

                    // The context from the first successful call is the one used. Later calls with
                    // a different context get back the same component.
                    ContextModule contextModule = new ContextModule(context);

                    // the context module is only checked, it is not stored in the builder
                    NotificationComponentImpl.Builder builder = new NotificationComponentImpl.Builder((byte) 0);
                    // Preconditions.checkNotNull throws NullPointerException when either
                    // dependency is null, so the build fails before reaching the checks below.
                    builder.apiComponent = Preconditions.checkNotNull(apiComponent);
                    builder.applicationModule = Preconditions.checkNotNull(applicationModule);
                    Preconditions.checkNotNull(contextModule);
                    if (builder.applicationModule == null) {
                        builder.applicationModule = new ApplicationModule();
                    }
                    if (builder.apiComponent == null) {
                        throw new IllegalStateException(ApiComponent.class.getCanonicalName() + " must be set");
                    }
                    // Assigned only after the builder is filled in, so the volatile write
                    // publishes a finished component.
                    component = new NotificationComponentImpl(builder, (byte) 0);
                }
            }
        }
        return component;
    }
}
