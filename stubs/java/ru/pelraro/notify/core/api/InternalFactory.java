/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.notify.core.gcm.GcmProcessService;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Static entry of the core: one core per process, created on first use with the application
 * context, and the initializers that the library's components register to run at bootstrap.
 * Shares the InternalFactory.class monitor with NotificationFactory.
 */
public final class InternalFactory {
    private static final ApplicationModule appModule = new ApplicationModule();
    private static final List<Runnable> initializers = new ArrayList<>();
    private static CoreComponent core;
    private static boolean bootstrapped;

    private InternalFactory() {
    }

    @NonNull
    public static ApplicationModule getAppModule() {
        return appModule;
    }

    public static void onAppModuleUpdated() {
        FileLog.setVerbose(appModule.isDebugMode());
    }

    /**
     * Runs at bootstrap, or at once when bootstrap has already run.
     */
    public static void addInitializer(@NonNull Runnable initializer) {
        synchronized (InternalFactory.class) {
            if (!bootstrapped) {
                initializers.add(initializer);
                return;
            }
        }
        initializer.run();
    }

    /**
     * Starts the core and runs the registered initializers, once.
     */
    public static void bootstrap(@NonNull Context context) {
        final List<Runnable> pending;
        synchronized (InternalFactory.class) {
            getCommonApi(context);
            if (bootstrapped) {
                return;
            }
            bootstrapped = true;
            pending = new ArrayList<>(initializers);
            initializers.clear();
        }
        for (Runnable initializer : pending) {
            initializer.run();
        }
    }

    @NonNull
    public static ApiComponent getCommonApi(@NonNull Context context) {
        synchronized (InternalFactory.class) {
            if (core == null) {
                final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                appModule.setContext(appContext);
                core = new CoreComponent(appContext, appModule);
            }
            return core;
        }
    }

    public static void post(@NonNull Context context, @NonNull Message message) {
        getCommonApi(context).getBus().post(message);
    }

    /**
     * Posts on the bus if the core runs; otherwise the message is dropped.
     */
    public static void postIfStarted(@NonNull Message message) {
        final CoreComponent current;
        synchronized (InternalFactory.class) {
            current = core;
        }
        if (current != null) {
            current.post(message);
        }
    }

    /**
     * The push sender id of the library's server: meta-data ru.pelraro.libnotify.server_id, else
     * the string libnotify_server_id, else the application's Firebase sender id
     * (gcm_defaultSenderId).
     */
    @Nullable
    public static String getLibnotifyServerId(@NonNull Context context) {
        final String meta = ResourceParamsBase.getMetaData(context, "ru.pelraro.libnotify.server_id");
        if (!TextUtils.isEmpty(meta)) {
            return meta;
        }
        for (String name : new String[]{"libnotify_server_id", "gcm_defaultSenderId"}) {
            final int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id != 0 && !TextUtils.isEmpty(context.getString(id))) {
                return context.getString(id);
            }
        }
        return null;
    }

    public static void deliverGcmMessageIntent(@NonNull Context context, @NonNull String from, @NonNull Bundle extras) {
        post(context, MessageBusUtils.createMultipleArgs(BusMessageType.GCM_MESSAGE_RECEIVED, from,
                GcmProcessService.getPayload(extras)));
    }

    public static void deliverGcmMessageIntent(@NonNull Context context, @NonNull String from, @NonNull Map<String, String> extras) {
        post(context, MessageBusUtils.createMultipleArgs(BusMessageType.GCM_MESSAGE_RECEIVED, from,
                GcmProcessService.getPayload(extras)));
    }

    public static void refreshGcmToken(@NonNull Context context) {
        post(context, MessageBusUtils.createOneArg(BusMessageType.GCM_REFRESH_TOKEN, new Bundle()));
    }
}
