/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Runs requests one at a time on its network thread. Requests wait in a queue that is kept in
 * the storage (as ActionFactory descriptors), so those not yet sent are sent after a restart. A
 * request whose id is already queued is not queued again. I/O failures and HTTP 5xx answers are
 * retried with a doubling delay, MAX_ATTEMPTS times in all.
 */
final class ActionExecutorImpl implements ActionExecutor {
    private static final String STORAGE_KEY = "notify_pending_actions";
    private static final int MAX_ATTEMPTS = 5;
    private static final long FIRST_RETRY_DELAY = 5000;
    private static final int LOCK_TIMEOUT = 60000;

    private final MessageBus messageBus;
    private final KeyValueStorage storage;
    private final LockManager lockManager;
    private final ActionFactory actionFactory;
    private final Handler worker;
    /**
     * Requests queued or waiting for a retry, by id; used on the worker thread only.
     */
    private final Map<String, RequestBase> pending = new LinkedHashMap<>();

    ActionExecutorImpl(@NonNull KeyValueStorage storage, @NonNull MessageBus messageBus,
                       @NonNull LockManager lockManager, @NonNull ActionFactory actionFactory) {
        this.messageBus = messageBus;
        this.storage = storage;
        this.lockManager = lockManager;
        this.actionFactory = actionFactory;
        final HandlerThread thread = new HandlerThread("libnotify_network");
        thread.start();
        this.worker = new Handler(thread.getLooper());
    }

    /**
     * Queues the requests a previous run left unsent.
     */
    @Override
    public void initialize() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                final String stored = storage.getValue(STORAGE_KEY);
                if (stored == null) {
                    return;
                }
                try {
                    final JSONArray actions = new JSONArray(stored);
                    for (int i = 0; i < actions.length(); i++) {
                        final JSONObject action = actions.getJSONObject(i);
                        final RequestBase request = actionFactory.createRequest(new ActionDescriptor(
                                ActionDescriptor.Type.valueOf(action.getString("type")),
                                new RequestSerializedData(action.getString("json"))));
                        if (request != null) {
                            enqueue(request);
                        }
                    }
                } catch (JSONException | RuntimeException e) {
                    FileLog.e("ActionExecutor", "Failed to restore stored requests", e);
                    storage.removeValue(STORAGE_KEY).commit();
                }
            }
        });
    }

    @Override
    public void execute(@NonNull final RequestBase request) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                enqueue(request);
            }
        });
    }

    private void enqueue(@NonNull final RequestBase request) {
        if (pending.containsKey(request.getId())) {
            FileLog.v("ActionExecutor", "request %s is already queued", request.getId());
            return;
        }
        pending.put(request.getId(), request);
        persist();
        worker.post(new Runnable() {
            @Override
            public void run() {
                send(request, 1);
            }
        });
    }

    private void send(@NonNull final RequestBase request, final int attempt) {
        lockManager.acquireLock(request, false, LOCK_TIMEOUT);
        try {
            final ResponseBase response = request.execute();
            finish(request);
            messageBus.post(MessageBusUtils.createOneArg(BusMessageType.SERVER_ACTION_RESULT, response));
        } catch (IOException | ServerException e) {
            FileLog.e("ActionExecutor", "request %s failed (attempt %d)", request, attempt, e);
            if (attempt < MAX_ATTEMPTS) {
                messageBus.post(MessageBusUtils.createMultipleArgs(BusMessageType.SERVER_ACTION_FAILURE, request, e, true));
                worker.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        send(request, attempt + 1);
                    }
                }, FIRST_RETRY_DELAY << (attempt - 1));
            } else {
                finish(request);
                messageBus.post(MessageBusUtils.createOneArg(BusMessageType.SERVER_ACTION_REMOVED, request));
            }
        } catch (Throwable e) {
            FileLog.e("ActionExecutor", "request %s failed", request, e);
            finish(request);
            messageBus.post(MessageBusUtils.createMultipleArgs(BusMessageType.SERVER_ACTION_FAILURE, request, e, false));
        } finally {
            lockManager.releaseLock(request);
        }
    }

    private void finish(@NonNull RequestBase request) {
        pending.remove(request.getId());
        persist();
    }

    private void persist() {
        final JSONArray actions = new JSONArray();
        for (RequestBase request : pending.values()) {
            try {
                final ActionDescriptor descriptor = actionFactory.createDescriptor(request);
                if (descriptor != null) {
                    actions.put(new JSONObject().put("type", descriptor.type.name()).put("json", descriptor.getData().json));
                }
            } catch (JSONException | RuntimeException e) {
                FileLog.e("ActionExecutor", "request %s is not kept", request, e);
            }
        }
        storage.putValue(STORAGE_KEY, actions.toString()).commit();
    }
}
