/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.gcm;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ResourceParamsBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Asks Firebase for the token of the library's sender id (its server id) on a worker thread:
 * at start when there is none, on GCM_REFRESH_TOKEN (the application's refresh or the periodic
 * alarm). Failed attempts are retried with a growing delay, up to MAX_ATTEMPTS.
 */
final class GcmRegistrarImpl implements GcmRegistrar, MessageHandler {
    private static final String TOKEN_KEY = "gcm_registration_id";
    private static final int MAX_ATTEMPTS = 5;
    private static final long RETRY_DELAY = 30000;
    private static final int LOCK_TIMEOUT = 60000;

    private final LockManager lockManager;
    private final ApiManager apiManager;
    private final MessageBus messageBus;
    private final ResourceParamsBase params;
    private final KeyValueStorage storage;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private int failedAttempts;

    GcmRegistrarImpl(@NonNull LockManager lockManager, @NonNull ApiManager apiManager, @NonNull MessageBus messageBus,
                     @NonNull ResourceParamsBase params, @NonNull KeyValueStorage storage) {
        this.lockManager = lockManager;
        this.apiManager = apiManager;
        this.messageBus = messageBus;
        this.params = params;
        this.storage = storage;
    }

    @Override
    public void initialize() {
        messageBus.register(Arrays.asList(BusMessageType.GCM_REFRESH_TOKEN), this);
        if (!isRegistered()) {
            refresh();
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (MessageBusUtils.getType(message, "GcmRegistrar") != BusMessageType.GCM_REFRESH_TOKEN) {
            return false;
        }
        refresh();
        return true;
    }

    @Nullable
    @Override
    public String getRegistrationId() {
        return storage.getValue(TOKEN_KEY);
    }

    @Override
    public boolean isRegistered() {
        return !TextUtils.isEmpty(getRegistrationId());
    }

    private void refresh() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                obtainToken();
            }
        });
    }

    private void obtainToken() {
        lockManager.acquireLock(this, true, LOCK_TIMEOUT);
        final String previous = getRegistrationId();
        try {
            final String senderId = params.getServerId();
            if (TextUtils.isEmpty(senderId)) {
                throw new IllegalStateException("Libnotify server id is not set");
            }
            final String token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
            if (TextUtils.isEmpty(token)) {
                throw new IOException("Empty push token");
            }
            storage.putValue(TOKEN_KEY, token).commitSync();
            failedAttempts = 0;
            FileLog.d("GcmRegistrar", "push token obtained");
            messageBus.post(MessageBusUtils.createOneArg(BusMessageType.GCM_TOKEN_UPDATED, token));
        } catch (IOException e) {
            if ("MISSING_INSTANCEID_SERVICE".equals(e.getMessage())) {
                messageBus.post(MessageBusUtils.createOneArg(BusMessageType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED, previous));
            } else {
                failed(e, true);
            }
        } catch (Exception e) {
            failed(e, false);
        } finally {
            lockManager.releaseLock(this);
        }
    }

    private void failed(@NonNull Exception error, boolean retry) {
        failedAttempts++;
        final boolean last = !retry || failedAttempts >= MAX_ATTEMPTS;
        messageBus.post(MessageBusUtils.createMultipleArgs(BusMessageType.GCM_TOKEN_UPDATE_FAILED, error, last));
        if (last) {
            failedAttempts = 0;
        } else {
            apiManager.getDispatcher().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, RETRY_DELAY * failedAttempts);
        }
    }
}
