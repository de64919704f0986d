/*
 * Turns calls of the public notification API into typed messages and handles them on the message
 * bus. Each public method checks its key, packs the key, value and a persistence flag through
 * MessageBusUtils, and sends them through the ApiManager dispatcher. handleMessage is registered
 * in initialize for a fixed list of types; it unpacks the arguments and calls the event collector,
 * the state store or the GCM registrar. The constructor adds the instance to the ApiManager as an
 * ApiGroup, and getPlugins supplies that group's plugin list. Collaborators are held as Lazy and
 * are obtained only when a handler or getter calls get().
 */
package ru.pelraro.libnotify.api;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

import ru.pelraro.libnotify.gcm.PushModule;
import ru.pelraro.libnotify.storage.NotifyManagerApi;
import ru.pelraro.libnotify.storage.callback.EventStorageApi;
import ru.pelraro.libnotify.storage.callback.LoadCallback;
import ru.pelraro.libnotify.storage.callback.StorageEvent;
import ru.pelraro.notify.core.api.ApiGroup;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApiPlugin;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.PluginListBuilder;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Provides event collecting functionality
 */
final class NotificationApiImpl implements NotificationApi, ApiGroup, MessageHandler {
    /**
     * Used to register for message types in initialize and to post directly in the asynchronous
     * branch of allowDeviceIdTracking; every other sender goes through the dispatcher of
     * apiManager.
     */
    @NonNull
    private final MessageBus messageBus;
    @NonNull
    private final ApiManager apiManager;
    @NonNull
    private final Lazy<AppSessionProvider> appSessionProvider;
    @NonNull
    private final Lazy<NetworkManager> networkManager;
    @NonNull
    private final Lazy<EventStorageApi> statsStorage;
    @NonNull
    private final Lazy<ActionExecutor> actionExecutor;
    @NonNull
    private final Lazy<EventCollector> eventCollector;
    @NonNull
    private final Lazy<ApiStateStore> stateStore;
    @NonNull
    private final Lazy<GcmRegistrar> gcmRegistrar;
    @NonNull
    private final Lazy<InstanceData> instanceData;
    @NonNull
    private final Lazy<PushModule> gcmManager;
    @NonNull
    private final Lazy<NotifyManagerApi> storage;
    /**
     * Its debug flag chooses the trace level in handleMessage and decides whether stored events
     * are reported.
     */
    @NonNull
    private final ApplicationModule.ApplicationStartConfig startConfig;

    @Inject
    NotificationApiImpl(@NonNull MessageBus messageBus,
                        @NonNull ApiManager apiManager,
                        @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                        @NonNull Lazy<InstanceData> instanceData,
                        @NonNull Lazy<AppSessionProvider> appSessionProvider,
                        @NonNull Lazy<ActionExecutor> actionExecutor,
                        @NonNull Lazy<EventCollector> eventCollector,
                        @NonNull Lazy<ApiStateStore> stateStore,
                        @NonNull Lazy<GcmRegistrar> gcmRegistrar,
                        @NonNull Lazy<EventStorageApi> statsStorage,
                        @NonNull Lazy<PushModule> gcmManager,
                        @NonNull Lazy<NotifyManagerApi> storage,
                        @NonNull Lazy<NetworkManager> networkManager) {
        this.startConfig = startConfig;
        this.instanceData = instanceData;
        this.appSessionProvider = appSessionProvider;
        this.storage = storage;
        this.messageBus = messageBus;
        this.apiManager = apiManager;
        this.actionExecutor = actionExecutor;
        this.eventCollector = eventCollector;
        this.stateStore = stateStore;
        this.gcmRegistrar = gcmRegistrar;
        this.statsStorage = statsStorage;
        this.gcmManager = gcmManager;
        this.networkManager = networkManager;

        // Registration happens during construction, so every injected instance is added to the
        // manager.
        apiManager.addApiGroup(this);
    }

    @Override
    public final void allowDeviceIdTracking(final boolean allow, final boolean runSynchronously) {
        // Synchronous mode runs postAndWait on a one-thread pool and blocks the caller on the
        // future until postAndWait returns; any exception, including interruption or a failure
        // inside the task, is logged and not rethrown.
        if (runSynchronously) {
            try {
                ExecutorService exec = Executors.newFixedThreadPool(1);
                Future<?> futureResult = exec.submit(new Runnable() {
                    @Override
                    public void run() {
                        apiManager.getDispatcher().postAndWait(MessageBusUtils.createOneArg(
                                BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow));
                    }
                });
                // Shutdown only stops new submissions; the submitted task still runs and the
                // thread ends after it, so the pool does not outlive the call.
                exec.shutdown();
                futureResult.get();
            } catch (Exception e) {
                FileLog.e("NotificationApi", "Failed to run allowDeviceIdTracking synchronous method", e);
            }
        } else {
            // The asynchronous branch posts on the message bus itself rather than through the
            // dispatcher that setUserId uses.
            messageBus.post(MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow));
        }
    }

    @Override
    public final void collectEvent(@NonNull String key) {
        // A null or empty key is rejected at call time, before anything is queued.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        // Events without a value are sent with a null value and are not permanent.
        apiManager.getDispatcher().sendMessage(
                MessageBusUtils.createMultipleArgs(
                        BusMessageType.NOTIFY_API_COLLECT_EVENT, key, null, false));
    }

    public final void collectEvent(@NonNull String key, @NonNull Bundle params) {
        collectEvent(key, params, false);
    }

    @Override
    public final void collectEvent(@NonNull String key, @NonNull Bundle params, boolean permanent) {
        // With null or empty params only the bare key is sent, with a null value.
        if (params == null || params.isEmpty()) {
            apiManager.getDispatcher().sendMessage(
                    MessageBusUtils.createMultipleArgs(
                            BusMessageType.NOTIFY_API_COLLECT_EVENT, key, null, permanent));
            return;
        }

        // A single param becomes one event named key plus param name: key "open" with {"screen":
        // "main"} sends "openscreen" with value "main".
        if (params.size() == 1) {
            String param = params.keySet().iterator().next();
            Object value = params.get(param);

            apiManager.getDispatcher().sendMessage(
                    MessageBusUtils.createMultipleArgs(
                            BusMessageType.NOTIFY_API_COLLECT_EVENT, key + param, value, permanent));
        } else {
            // Several params become one batch message whose map keys are key plus param name; for
            // example, "open" with screen and source gives "openscreen" and "opensource".
            Map<String, Object> data = new HashMap<String, Object>();
            for (String param : params.keySet()) {
                Object value = params.get(param);
                data.put(key + param, value);
            }
            apiManager.getDispatcher().sendMessage(
                    MessageBusUtils.createMultipleArgs(
                            BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH, data, permanent));
        }
    }

    public final void collectEvent(@NonNull String key, @NonNull Object value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiManager.getDispatcher().sendMessage(
                MessageBusUtils.createMultipleArgs(
                        BusMessageType.NOTIFY_API_COLLECT_EVENT, key, value, false));
    }

    @Override
    public final void collectEvent(@NonNull String key, @NonNull Object value, boolean permanent) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiManager.getDispatcher().sendMessage(
                MessageBusUtils.createMultipleArgs(
                        BusMessageType.NOTIFY_API_COLLECT_EVENT, key, value, permanent));
    }

    @Override
    public final void collectEvent(@NonNull String key, boolean permanent) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiManager.getDispatcher().sendMessage(
                MessageBusUtils.createMultipleArgs(
                        BusMessageType.NOTIFY_API_COLLECT_EVENT, key, null, permanent));
    }

    @Override
    public final void collectEventBatch(@NonNull Map<String, Object> data) {
        collectEventBatch(data, false);
    }

    @Override
    public final void collectEventBatch(@NonNull Map<String, Object> data, boolean permanent) {
        // A null or empty map sends nothing at all, whereas collectEvent with empty params still
        // records the bare key.
        if (data == null || data.isEmpty()) {
            return;
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH, data, permanent));
    }

    /**
     * Non-persistent shorthand for the overload that takes a permanent flag.
     */
    public final void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> objects) {
        dispatchEvents(key, objects, false, false);
    }

    @Override
    public final void collectEventObjects(@NonNull String key,
                                          @NonNull Map<String, Object> objects,
                                          boolean permanent) {
        dispatchEvents(key, objects, false, permanent);
    }

    public final void collectEventParams(@NonNull String key, @NonNull Map<String, String> params) {
        dispatchEvents(key, params, false, false);
    }

    @Override
    public final void collectEventParams(@NonNull String key,
                                         @NonNull Map<String, String> params,
                                         boolean permanent) {
        dispatchEvents(key, params, false, permanent);
    }

    @Override
    public final String getInstanceId() {
        // Calling get() creates the instance data on first use.
        return instanceData.get().getId();
    }

    @Override
    public final List<Lazy<ApiPlugin>> getPlugins() {
        // Builds the plugin list that the ApiManager reads for this group from the Lazy
        // collaborators held in the fields.
        return new PluginListBuilder()
                .add(eventCollector)
                .add(eventCollector)
                .add(stateStore)
                .add(gcmManager)
                .add(gcmRegistrar)
                .add(statsStorage)
                .add(actionExecutor)
                .add(appSessionProvider)
                .add(storage)
                .add(networkManager)
                .build();
    }

    @Override
    public final void getPushToken(@Nullable final PushTokenListener listener) {
        // A null listener fails at call time; otherwise the token is delivered later from
        // handleMessage.
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_API_REQUEST_PUSH_TOKEN, listener));
    }

    @Override
    public final boolean handleMessage(@NonNull Message msg) {
        // Reads the message type and traces it in extended form only in debug mode.
        BusMessageType type = MessageBusUtils.getType(msg, "NotificationApi",
                startConfig.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED :
                        MessageBusUtils.TraceType.NONE);
        switch (type) {
            // Argument positions follow createMultipleArgs in the senders: 0 is the name, 1 the
            // value (which may be null), 2 the persistence flag. The public senders in this class
            // always box a primitive boolean, so the unboxing below does not meet null from them.
            case NOTIFY_API_COLLECT_EVENT: {
                String name = MessageBusUtils.getArg(msg, String.class, 0);
                Object value = MessageBusUtils.getArg(msg, Object.class, 1);
                Boolean permanent = MessageBusUtils.getArg(msg, Boolean.class, 2);

                // Events are logged with code 0, or 4 when permanent; the event collector defines
                // what the code means.
                eventCollector.get().logEvent(name, value, null, permanent ? 4 : 0);
                return true;
            }

            case NOTIFY_API_SET_PROPERTY: {
                String name = MessageBusUtils.getArg(msg, String.class, 0);
                Object value = MessageBusUtils.getArg(msg, Object.class, 1);
                Boolean permanent = MessageBusUtils.getArg(msg, Boolean.class, 2);

                // Properties use code 2, or 6 when permanent.
                eventCollector.get().logEvent(name, value, null, permanent ? 6 : 2);
                return true;
            }

            case NOTIFY_API_SET_PROPERTY_BATCH: {
                // Batch messages carry the map at position 0 and the flag at position 1.
                Map<String, Object> data = MessageBusUtils.getArgMap(msg, String.class, Object.class, 0);
                Boolean permanent = MessageBusUtils.getArg(msg, Boolean.class, 1);

                eventCollector.get().processPayload(data, null, permanent ? 6 : 2);
                return true;
            }

            case NOTIFY_API_COLLECT_EVENT_BATCH: {
                Map<String, Object> data = MessageBusUtils.getArgMap(msg, String.class, Object.class, 0);
                Boolean permanent = MessageBusUtils.getArg(msg, Boolean.class, 1);

                eventCollector.get().processPayload(data, null, permanent ? 4 : 0);
                return true;
            }

            case NOTIFY_API_SET_USER_ID: {
                // The user id may be null; setUserId sends it as the only argument.
                String userId = MessageBusUtils.getNullableArg(msg, String.class);

                stateStore.get().setUserId(userId);
                return true;
            }

            case NOTIFY_API_ALLOW_DEVICE_ID_TRACKING: {
                Boolean allow = MessageBusUtils.getArg(msg, Boolean.class);

                stateStore.get().setDeviceIdTracking(allow);
                return true;
            }

            case API_INTERNAL_UNHANDLED_EXCEPTION:
            case API_INTERNAL_SILENT_EXCEPTION: {
                //noinspection unchecked
                Pair<Thread, Throwable> pair = MessageBusUtils.getArg(msg, Pair.class);
                String stacktrace = DebugUtils.exceptionStacktraceToString(
                        pair.second, pair.first, 500);
                String eventName = type == BusMessageType.API_INTERNAL_UNHANDLED_EXCEPTION
                        ? "UnhandledException" : "SilentException";
                eventCollector.get().logEvent(eventName, stacktrace, null, 5);
                return true;
            }

            case NOTIFY_API_REQUEST_PUSH_TOKEN: {
                PushTokenListener listener = MessageBusUtils.getArg(msg, PushTokenListener.class);

                // Any throwable from the application's listener is caught and logged, so a faulty
                // listener cannot break message handling.
                try {
                    //noinspection ConstantConditions
                    listener.onReceived(gcmRegistrar.get().getRegistrationId());
                } catch (Throwable e) {
                    FileLog.e("NotificationApi",
                            "Error in application's push token listener call", e);
                }
                return true;
            }

            case NOTIFY_API_QUERY_PERMANENT_EVENTS: {
                final StoredEventListener listener = MessageBusUtils.getArg(msg, StoredEventListener.class);

                // Outside debug mode the listener gets null at once; in debug mode it also gets
                // null if loading fails, so null alone does not tell the two cases apart.
                if (!startConfig.isDebugMode()) {
                    // stored events are reported only in debug mode
                    listener.onReceived(null);
                } else {
                    eventCollector.get().loadEvents(new LoadCallback() {
                        @Override
                        public void onLoaded(final long id, @NonNull final List<StorageEvent> storageEventList) {
                            ArrayList<Bundle> bundles = new ArrayList<Bundle>((int) id);
                            for (StorageEvent event : storageEventList) {
                                // Every field is stored as a string. Count and timestamp are
                                // always present, while min, max and sum are added only when the
                                // stored event has them, so readers must treat those keys as
                                // optional.
                                Bundle bundle = new Bundle();
                                bundle.putString("key", event.key);
                                bundle.putString("value", event.value);
                                bundle.putString("count", Integer.toString(event.count));

                                if (event.min != null) {
                                    bundle.putString("min", Long.toString(event.min));
                                }
                                if (event.max != null) {
                                    bundle.putString("max", Long.toString(event.max));
                                }
                                if (event.sum != null) {
                                    bundle.putString("sum", Long.toString(event.sum));
                                }

                                bundle.putString("timestamp", Long.toString(event.timestamp));
                                bundles.add(bundle);
                            }
                            // The listener is called from the loader's callback, not from
                            // handleMessage directly.
                            listener.onReceived(bundles);
                        }

                        @Override
                        public void onError(final Exception ex) {
                            listener.onReceived(null);
                        }
                    });
                }
                return true;
            }

            default:
                // Unknown types are logged and reported as not handled by returning false.
                FileLog.e("NotificationApi", "message %s is not supported", type);
                return false;
        }
    }

    @Override
    public final void initialize() {
        // Every type listed here has a case in handleMessage. A new message type needs both an
        // entry here and a case there; without the entry it is not registered, and without the
        // case it falls to the default branch.
        List<BusMessageType> messageTypeList = Arrays.asList(
                BusMessageType.NOTIFY_API_COLLECT_EVENT,
                BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                BusMessageType.NOTIFY_API_SET_PROPERTY,
                BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH,
                BusMessageType.NOTIFY_API_SET_USER_ID,
                BusMessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING,
                BusMessageType.NOTIFY_API_REQUEST_PUSH_TOKEN,
                BusMessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS,
                BusMessageType.API_INTERNAL_UNHANDLED_EXCEPTION,
                BusMessageType.API_INTERNAL_SILENT_EXCEPTION
        );
        messageBus.register(messageTypeList, this);
    }

    @Override
    public final void queryStoredEvents(@NonNull final StoredEventListener listener) {
        // The listener travels inside the message and is answered from handleMessage.
        apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS, listener));
    }

    @Override
    public final void setProperty(@NonNull String key, @Nullable Object value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiManager.getDispatcher().sendMessage(
                MessageBusUtils.createMultipleArgs(
                        BusMessageType.NOTIFY_API_SET_PROPERTY, key, value, false));
    }

    @Override
    public final void setPropertyBatch(@NonNull Map<String, Object> data) {
        // A null or empty map is ignored; properties set by batch are never permanent.
        if (data == null || data.isEmpty()) {
            return;
        }

        apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH, data, false));
    }

    @Override
    public final void setPropertyObjects(@NonNull String key, @NonNull Map<String, Object> objects) {
        // Property helpers always pass false for persistence.
        dispatchEvents(key, objects, true, false);
    }

    @Override
    public final void setPropertyParams(@NonNull String key, @NonNull Map<String, String> params) {
        dispatchEvents(key, params, true, false);
    }

    @Override
    public final void setUserId(@Nullable final String userId, boolean runSynchronously) {
        // Works like allowDeviceIdTracking: synchronous mode blocks on a one-thread pool running
        // postAndWait and logs any failure; otherwise the message goes through the dispatcher.
        if (runSynchronously) {
            try {
                ExecutorService exec = Executors.newFixedThreadPool(1);
                Future<?> futureResult = exec.submit(new Runnable() {
                    @Override
                    public void run() {
                        apiManager.getDispatcher().postAndWait(MessageBusUtils.createOneArg(
                                BusMessageType.NOTIFY_API_SET_USER_ID, userId));
                    }
                });
                exec.shutdown();
                futureResult.get();
            } catch (Exception e) {
                FileLog.e("NotificationApi", "Failed to run setUserId synchronous method", e);
            }
        } else {
            apiManager.getDispatcher().sendMessage(MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_API_SET_USER_ID, userId));
        }
    }

    /**
     * Shared by the map-based helpers; isProperty picks the property or the event message types. A
     * single prefixed entry is sent as one message, several as a batch, and a null or empty map as
     * the bare key with a null value. For example, key "cart" with {"id": 7} sends "cartid" = 7,
     * while {"id": 7, "qty": 2} sends a batch of "cartid" and "cartqty".
     */
    private <T> void dispatchEvents(@NonNull String key, @NonNull Map<String, T> values,
                                    boolean isProperty, boolean isPersistent) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        if (values != null && !values.isEmpty()) {
            if (values.size() == 1) {
                Map.Entry<String, T> entry = values.entrySet().iterator().next();
                BusMessageType messageType = isProperty ? BusMessageType.NOTIFY_API_SET_PROPERTY :
                        BusMessageType.NOTIFY_API_COLLECT_EVENT;
                apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                        messageType, key + entry.getKey(), entry.getValue(), isPersistent));
            } else {
                Map<String, T> data = new HashMap<String, T>();
                for (Map.Entry<String, T> entry : values.entrySet()) {
                    data.put(key + entry.getKey(), entry.getValue());
                }
                BusMessageType messageType = isProperty ? BusMessageType.NOTIFY_API_SET_PROPERTY_BATCH :
                        BusMessageType.NOTIFY_API_COLLECT_EVENT_BATCH;
                apiManager.getDispatcher().sendMessage(
                        MessageBusUtils.createMultipleArgs(messageType, data, isPersistent));
            }
        } else {
            BusMessageType messageType = isProperty ? BusMessageType.NOTIFY_API_SET_PROPERTY :
                    BusMessageType.NOTIFY_API_COLLECT_EVENT;
            apiManager.getDispatcher().sendMessage(MessageBusUtils.createMultipleArgs(
                    messageType, key, null, isPersistent));
        }
    }
}
