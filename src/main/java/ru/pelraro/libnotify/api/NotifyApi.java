package ru.pelraro.libnotify.api;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import ru.pelraro.libnotify.requests.ApiRequestFactory;
import ru.pelraro.libnotify.requests.EventsApiRequest;
import ru.pelraro.libnotify.requests.response.EventsApiResponse;
import ru.pelraro.libnotify.storage.callback.EventStorageApi;
import ru.pelraro.libnotify.storage.callback.LoadCallback;
import ru.pelraro.libnotify.storage.callback.StorageEvent;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Event pipeline: stamps collected events with the current session and the server-adjusted time
 * and stores them, uploads them with an events request and drops the uploaded ones once the
 * server accepted them. An upload starts at once for events with flag 4 (sent immediately),
 * otherwise the upload timeout (the server's, or DEFAULT_UPLOAD_TIMEOUT) after events were
 * collected; never while the notify_upload_events feature is off. One upload runs at a time (the
 * action executor drops an events request while another is queued); events left once an upload
 * ends are uploaded after the timeout. After a failed upload the next one waits for the timeout
 * too, so the events reporting the failure don't resend at once.
 */
final class NotifyApi implements EventCollector, MessageHandler {
    private static final long DEFAULT_UPLOAD_TIMEOUT = 60000;
    private static final long QUERY_TIMEOUT = 30000;

    @NonNull
    private final MessageBus messageBus;
    @NonNull
    private final ApiManager apiManager;
    @NonNull
    private final Lazy<AppSessionProvider> appSessionProvider;
    @NonNull
    private final Lazy<ActionExecutor> actionExecutor;
    @NonNull
    private final Lazy<EventStorageApi> eventStorage;
    @NonNull
    private final Lazy<ApiStateStore> settings;
    @NonNull
    private final Lazy<ApiRequestFactory> requestFactory;

    /**
     * Upload state, used on the dispatcher thread only: a delayed upload is due; the last one
     * failed.
     */
    private boolean uploadScheduled;
    private boolean uploadFailed;

    private final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            uploadScheduled = false;
            if (!settings.get().hasKey("notify_upload_events")) {
                return;
            }
            try {
                actionExecutor.get().execute(requestFactory.get().createEventsRequest());
            } catch (Throwable e) {
                DebugUtils.safeThrow("NotifyApi", "failed to upload events", e);
            }
        }
    };

    @Inject
    NotifyApi(@NonNull MessageBus messageBus,
              @NonNull ApiManager apiManager,
              @NonNull Lazy<AppSessionProvider> appSessionProvider,
              @NonNull Lazy<ActionExecutor> actionExecutor,
              @NonNull Lazy<EventStorageApi> eventStorage,
              @NonNull Lazy<ApiStateStore> settings,
              @NonNull Lazy<ApiRequestFactory> requestFactory) {
        this.messageBus = messageBus;
        this.apiManager = apiManager;
        this.appSessionProvider = appSessionProvider;
        this.actionExecutor = actionExecutor;
        this.eventStorage = eventStorage;
        this.settings = settings;
        this.requestFactory = requestFactory;
    }

    @Override
    public void initialize() {
        messageBus.register(Arrays.asList(
                BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED,
                BusMessageType.SERVER_ACTION_RESULT,
                BusMessageType.SERVER_ACTION_FAILURE,
                BusMessageType.SERVER_ACTION_REMOVED
        ), this);
        // events a previous run left behind
        scheduleUploadOfStoredEvents();
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (MessageBusUtils.getType(message, "NotifyApi")) {
            case EVENT_STORAGE_EVENTS_COLLECTED:
                scheduleUpload(false);
                return true;
            case SERVER_ACTION_RESULT: {
                final ResponseBase response = MessageBusUtils.getArg(message, ResponseBase.class);
                if (!(response instanceof EventsApiResponse)) {
                    return false;
                }
                final List<StorageEvent> sentEvents = ((EventsApiRequest) response.getOwner()).sentEvents;
                if (response.isOk() && sentEvents != null && !sentEvents.isEmpty()) {
                    FileLog.d("NotifyApi", "%d uploaded events accepted", sentEvents.size());
                    eventStorage.get().removeEvents(sentEvents);
                }
                uploadFinished(!response.isOk());
                return true;
            }
            case SERVER_ACTION_FAILURE:
                if (!(MessageBusUtils.getArg(message, Object.class, 0) instanceof EventsApiRequest)) {
                    return false;
                }
                // a recoverable failure is retried by the executor: the upload has not ended
                if (!Boolean.TRUE.equals(MessageBusUtils.getArg(message, Boolean.class, 2))) {
                    uploadFinished(true);
                }
                return true;
            case SERVER_ACTION_REMOVED: {
                if (!(MessageBusUtils.getArg(message, Object.class, 0) instanceof EventsApiRequest)) {
                    return false;
                }
                uploadFinished(true);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void logEvent(@NonNull String key, @Nullable Object value, @Nullable String metadata, int flags) {
        eventStorage.get().addEvent(key, value, getSessionId(), metadata, flags,
                settings.get().getValueAt(System.currentTimeMillis()));
        if (sendNow(flags)) {
            scheduleUpload(true);
        }
    }

    @Override
    public void processPayload(@NonNull Map<String, Object> map, @Nullable String metadata, int flags) {
        eventStorage.get().addEvents(map, getSessionId(), metadata, flags,
                settings.get().getValueAt(System.currentTimeMillis()));
        if (sendNow(flags)) {
            scheduleUpload(true);
        }
    }

    /**
     * Runs on the network thread and waits for the storage: the stored events to upload, or the
     * given list itself when it is still what the storage holds.
     */
    @NonNull
    @Override
    public List<StorageEvent> findNotifications(int limit, @Nullable List<StorageEvent> events) {
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[1];
        eventStorage.get().queryTempEvents(limit, events, new LoadCallback() {
            @Override
            public void onLoaded(long total, @NonNull List<StorageEvent> loaded) {
                result[0] = loaded;
                done.countDown();
            }

            @Override
            public void onError(Exception e) {
                FileLog.e("NotifyApi", "Failed to read stored events", e);
                done.countDown();
            }
        });
        try {
            done.await(QUERY_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        @SuppressWarnings("unchecked")
        final List<StorageEvent> loaded = (List<StorageEvent>) result[0];
        return loaded != null ? loaded : Collections.<StorageEvent>emptyList();
    }

    @Override
    public void handleAction(@NonNull LoadCallback callback) {
        eventStorage.get().queryTempEventsCount(callback);
    }

    @Override
    public void loadEvents(@NonNull LoadCallback callback) {
        eventStorage.get().queryPermEvents(callback);
    }

    private void uploadFinished(boolean failed) {
        uploadFailed = failed;
        scheduleUploadOfStoredEvents();
    }

    /**
     * Flag 4: the event is sent immediately.
     */
    private static boolean sendNow(int flags) {
        return (flags & 4) != 0;
    }

    @NonNull
    private String getSessionId() {
        final AppSession session = appSessionProvider.get().getSession();
        synchronized (session) {
            if (session.sessionId == null) {
                session.sessionId = session.idGenerator.get().generateId();
            }
            return session.sessionId;
        }
    }

    private void scheduleUploadOfStoredEvents() {
        eventStorage.get().queryTempEventsCount(new LoadCallback() {
            @Override
            public void onLoaded(long total, @NonNull List<StorageEvent> events) {
                if (total > 0) {
                    scheduleUpload(false);
                }
            }

            @Override
            public void onError(Exception e) {
                FileLog.e("NotifyApi", "Failed to count stored events", e);
            }
        });
    }

    /**
     * An upload already due stays due; "now" moves it to the front.
     */
    private void scheduleUpload(final boolean now) {
        apiManager.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                if (now && !uploadFailed) {
                    apiManager.getDispatcher().removeCallbacks(uploadTask);
                    uploadScheduled = true;
                    apiManager.getDispatcher().post(uploadTask);
                } else if (!uploadScheduled) {
                    final Long timeout = settings.get().getMinValue();
                    uploadScheduled = true;
                    apiManager.getDispatcher().postDelayed(uploadTask, timeout != null ? timeout : DEFAULT_UPLOAD_TIMEOUT);
                }
            }
        });
    }
}
