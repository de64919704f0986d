/*
 * Keeps this library's settings state in a key-value store and decides when to send an instance
 * request to the server. After initialize() registers it on the message bus, handleMessage reacts
 * to app-state, clock, install-referrer, push-token and server-result messages by updating storage
 * and usually triggering an instance request. While no settings check has been recorded, requests
 * in the first 30 seconds after construction are put off to a single delayed dispatcher message. A
 * successful instance response stores the server clock offset, the check interval, feature flags
 * and upload limits, which the ApiStateStore getters then read back. API_RESET clears the stored
 * keys and cancels both repeating alarms.
 */
package ru.pelraro.libnotify.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.format.DateUtils;

import dagger.Lazy;
import dagger.internal.DoubleCheck;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import ru.pelraro.libnotify.requests.ApiRequestFactory;
import ru.pelraro.libnotify.requests.ContentRequest;
import ru.pelraro.libnotify.requests.InstanceUpdateRequest;
import ru.pelraro.libnotify.requests.NotifyApiRequest;
import ru.pelraro.libnotify.requests.response.InstanceApiResponse;
import ru.pelraro.libnotify.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.Utils;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.GCMTokenCheckType;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Each getter reads one storage key fresh on every call, so values written by handleMessage are
 * visible right away. Only setUserId and getMinPair lock on this, so that the user id and its
 * login time are read as a matching pair.
 */
final class NotifyApiSettings implements ApiStateStore, MessageHandler {
    /**
     * One day. It is the default check interval, the staleness limit used by initialize, the
     * periodic update and the date-time change, and, halved to twelve hours, the lowest interval
     * getSettingsCheckTimeout returns.
     */
    private static final long DEFAULT_SETTINGS_CHECK_TIMEOUT = DateUtils.DAY_IN_MILLIS;

    /**
     * The push token refresh alarm repeats every two days.
     */
    private static final long GCM_REFRESH_TIMEOUT = 2 * DateUtils.DAY_IN_MILLIS;

    /**
     * Thirty seconds after construction, measured with nanoTime. Inside this window, and only
     * while no settings check has been stored, an instance request is deferred to the end of the
     * window.
     */
    private static final long INSTANCE_REQUEST_DELAY = 30 * DateUtils.SECOND_IN_MILLIS;

    @NonNull
    private final MessageBus messageBus;
    @NonNull
    private final Lazy<NotificationPlugin> eventReporter;
    @NonNull
    private final Lazy<InstanceData> instanceData;
    @NonNull
    private final Lazy<ActionExecutor> actionExecutor;
    @NonNull
    private final Lazy<ApiRequestFactory> requestFactory;
    @NonNull
    private final Lazy<KeyValueStorage> storage;
    @NonNull
    private final Lazy<AlarmManager> alarmManager;
    @NonNull
    private final Lazy<GcmRegistrar> gcmRegistrar;
    /**
     * Unlike the other collaborators it is not lazy, because its dispatcher Handler is needed to
     * queue the throttled first update.
     */
    @NonNull
    private final ApiManager apiManager;

    /**
     * A monotonic construction time, so changes to the wall clock cannot stretch or shrink the
     * 30-second throttle window.
     */
    private final long startTimeNanos;

    /**
     * Boolean feature flags built over the same key-value storage that this class uses.
     */
    @NonNull
    private final Lazy<NotificationFeatures> featureStorage;

    /**
     * Kept in memory only, so the first-launch check runs once per instance of this class and not
     * once per install.
     */
    private boolean firstActivityStarted;

    @Inject
    NotifyApiSettings(
            @NonNull MessageBus messageBus,
            @NonNull ApiManager apiManager,
            @NonNull Lazy<NotificationPlugin> eventReporter,
            @NonNull Lazy<InstanceData> instanceData,
            @NonNull Lazy<AlarmManager> alarmManager,
            @NonNull Lazy<ActionExecutor> actionExecutor,
            @NonNull Lazy<ApiRequestFactory> requestFactory,
            @NonNull Lazy<KeyValueStorage> storage,
            @NonNull Lazy<GcmRegistrar> gcmRegistrar) {
        this.startTimeNanos = System.nanoTime();
        // DoubleCheck builds NotificationFeatures at most once. The provider reads this.storage
        // when get() is first called, after the constructor has assigned it, not while the
        // constructor runs.
        this.featureStorage = DoubleCheck.lazy(new Provider<NotificationFeatures>() {
            @Override
            public NotificationFeatures get() {
                return new NotificationFeatures(NotifyApiSettings.this.storage.get());
            }
        });
        this.firstActivityStarted = false;

        this.messageBus = messageBus;
        this.apiManager = apiManager;
        this.eventReporter = eventReporter;
        this.instanceData = instanceData;
        this.actionExecutor = actionExecutor;
        this.requestFactory = requestFactory;
        this.storage = storage;
        this.alarmManager = alarmManager;
        this.gcmRegistrar = gcmRegistrar;
    }

    /**
     * Must run before any messages are handled, because it registers the handler. It then arms
     * both repeating alarms and decides from stored state whether to send an instance request now,
     * later, or not at all.
     */
    @Override
    public void initialize() {
        final List<BusMessageType> types = Arrays.asList(
                BusMessageType.APP_STATE_TRACKER_STATE_CHANGED,
                BusMessageType.APP_STATE_TRACKER_ACTIVITY_STARTED,
                BusMessageType.API_DATE_TIME_CHANGED,
                BusMessageType.API_TIME_ZONE_CHANGED,
                BusMessageType.INSTALL_REFERRER_RECEIVED,
                BusMessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE,
                BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW,
                BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED,
                BusMessageType.SERVER_ACTION_RESULT,
                BusMessageType.SERVER_ACTION_FAILURE,
                BusMessageType.GCM_TOKEN_UPDATED,
                BusMessageType.GCM_TOKEN_UPDATE_FAILED,
                BusMessageType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED,
                BusMessageType.API_RESET
        );
        messageBus.register(types, this);

        // The periodic settings alarm is armed again on every initialize, with an interval
        // shortened by the time already spent since the last check.
        alarmManager.get().createBuilder()
                .setAction(BusMessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name())
                .setRepeating(true)
                .setTimeout(getSettingsCheckTimeout())
                .setUp();

        // The extra marks this refresh as periodic for whatever handles GCM_REFRESH_TOKEN.
        alarmManager.get().createBuilder()
                .setAction(BusMessageType.GCM_REFRESH_TOKEN.name())
                .putExtra("gcm_token_check_type", GCMTokenCheckType.PERIODIC.name())
                .setRepeating(true)
                .setTimeout(GCM_REFRESH_TIMEOUT)
                .setUp();

        // Non-null while a referrer or install time is still waiting to be sent. This forces a
        // request below even when GCM is not registered.
        final Pair<String, Long> installData = getMaxPair();

        boolean checkPushToken;
        // Elapsed stays null when no check was ever stored, or when the wall clock now reads
        // earlier than the stored time. Both cases count as stale.
        final Long lastCheckTime = storage.get().getLongValue("notify_settings_time", null);
        Long elapsed = null;
        if (lastCheckTime != null) {
            final long sinceLastCheck = System.currentTimeMillis() - lastCheckTime;
            if (sinceLastCheck >= 0) {
                elapsed = sinceLastCheck;
            }
        }
        FileLog.d("NotifyApiSettings", "elapsed time since the last settings check %s", elapsed);
        // Stale settings, for example a last check 25 hours ago, always lead to a request. Fresh
        // settings lead to one only if the push token differs from the last one reported.
        if (elapsed == null || elapsed >= DEFAULT_SETTINGS_CHECK_TIMEOUT) {
            checkPushToken = true;
        } else {
            // Example: the reported token is A and the registrar now returns B, so a request goes
            // out. If the registrar returns A, or nothing, no token-driven request is made.
            final String lastPushTokenReported = storage.get().getValue("notify_last_sent_push_token");
            final String newPushToken = gcmRegistrar.get().getRegistrationId();

            if (TextUtils.isEmpty(newPushToken)) {
                FileLog.v("NotifyApiSettings", "push token is empty now");
                checkPushToken = false;
            } else {
                if (TextUtils.equals(lastPushTokenReported, newPushToken)) {
                    checkPushToken = false;
                    FileLog.d("NotifyApiSettings", "push token is equal to the previous one");
                } else {
                    // The pending token records a new token that has already been broadcast but
                    // not yet acknowledged. Seeing it again skips a second broadcast, but still
                    // sends the request.
                    final String pendingPushToken = storage.get().getValue("notify_pending_push_token");
                    if (!TextUtils.equals(pendingPushToken, newPushToken)) {
                        FileLog.d("NotifyApiSettings", "push token changed since the last reported value");
                        updatePushToken(newPushToken);
                    } else {
                        FileLog.d("NotifyApiSettings", "push token didn't changed since the last reported value");
                    }

                    checkPushToken = true;
                }
            }
        }

        if (checkPushToken || installData != null) {
            // With no GCM registration and nothing pending from install, there is nothing worth
            // sending.
            if (!gcmRegistrar.get().isRegistered() && installData == null) {
                return;
            }

            // This is the first-update throttle, repeated in every handler below. With no stored
            // check, 12 000 ms after construction it schedules a message 18 000 ms later.
            // removeMessages leaves at most one queued. At 0 ms, or past 30 000 ms, it falls
            // through and sends at once.
            if (storage.get().getLongValue("notify_settings_time", null) == null) {
                final long nowTimeNanos = System.nanoTime();
                final long diffMillis = (nowTimeNanos - startTimeNanos) / 1_000_000;
                if (diffMillis > 0 && diffMillis <= INSTANCE_REQUEST_DELAY) {
                    final long remainDelay = INSTANCE_REQUEST_DELAY - diffMillis;
                    FileLog.d("NotifyApiSettings", "update settings will be executed after %s delay", remainDelay);

                    final Handler dispatcher = apiManager.getDispatcher();
                    final int what = BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal();
                    dispatcher.removeMessages(what);
                    dispatcher.sendEmptyMessageDelayed(what, remainDelay);
                    return;
                }
            }

            // The request's InstanceApiResponse is processed in the SERVER_ACTION_RESULT branch of
            // handleMessage, which also records the check time that ends this throttle.
            Utils.safeExecute("NotifyApiSettings", actionExecutor.get(), requestFactory.get().createInstanceRequest());
        }
    }

    /**
     * Converts a local millisecond time to server-aligned time by adding the stored offset. For
     * example, 1000 with an offset of 5000 gives 6000. Without an offset the value is returned
     * unchanged.
     */
    @Override
    public long getValueAt(final long message) {
        final Long diff = storage.get().getLongValue("notify_server_diff", null);
        final long resultMessage = diff != null ? message + diff : message;
        return resultMessage;
    }

    /**
     * The upload events timeout from the last config. It is null until the server sends a positive
     * value.
     */
    @Nullable
    @Override
    public Long getMinValue() {
        final Long result = storage.get().getLongValue("notify_upload_events_timeout", null);
        return result;
    }

    /**
     * Does nothing if the id is unchanged, where null and empty differ as TextUtils.equals sees
     * them. An empty or null id clears both the id and the login time. Otherwise it stores the id
     * with a server-aligned login time, commits, and requests settings, subject to the throttle.
     */
    @Override
    public void setUserId(@Nullable final String userId) {
        final KeyValueStorage currentStorage = storage.get();
        final String currentUserId = currentStorage.getValue("notify_user_id");
        if (!TextUtils.equals(currentUserId, userId)) {
            FileLog.d("NotifyApiSettings", "User id changed from %s to %s", currentUserId, userId);
            // This lock pairs with getMinPair, so a reader never sees a new id with the old login
            // time.
            synchronized (this) {
                if (TextUtils.isEmpty(userId)) {
                    currentStorage
                            .removeValue("notify_user_id")
                            .removeValue("notify_user_login_time");
                } else {
                    final long timeNow = System.currentTimeMillis();
                    final Long diff = storage.get().getLongValue("notify_server_diff", null);

                    currentStorage
                            .putValue("notify_user_id", userId)
                            .putValue("notify_user_login_time",
                                    diff != null ? timeNow + diff : timeNow);
                }
            }

            // Written synchronously so the stored id is on disk before the instance request below
            // is built.
            currentStorage.commitSync();

            // Same first-update throttle as in initialize. When it schedules the delayed message,
            // updateSettingsNow is skipped.
            if (storage.get().getLongValue("notify_settings_time", null) == null) {
                final long nowTimeNanos = System.nanoTime();
                final long diffMillis = (nowTimeNanos - startTimeNanos) / 1_000_000;
                if (diffMillis > 0 && diffMillis <= INSTANCE_REQUEST_DELAY) {
                    final long remainDelay = INSTANCE_REQUEST_DELAY - diffMillis;
                    FileLog.d("NotifyApiSettings", "update settings will be executed after %s delay", remainDelay);

                    final Handler dispatcher = apiManager.getDispatcher();
                    final int what = BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal();
                    dispatcher.removeMessages(what);
                    dispatcher.sendEmptyMessageDelayed(what, remainDelay);
                    return;
                }
            }

            updateSettingsNow();
        } else {
            FileLog.v("NotifyApiSettings", "User id is equal to the previous one");
        }
    }

    /**
     * The flag is written through the feature storage, which wraps this.storage. The commitSync
     * that follows persists it before the event is logged.
     */
    @Override
    public void setDeviceIdTracking(boolean allow) {
        featureStorage.get().set("notify_device_id_tracking", allow);

        storage.get().commitSync();

        eventReporter.get().logEvent("DeviceTracking", allow, null, 3);
        FileLog.v("NotifyApiSettings", "Allow to track device ids: %s", allow);
    }

    /**
     * A negative bound gives false and a zero bound gives true. Otherwise it computes now minus
     * (from minus offset) and tests that it is below to. For example, now 10 000, from 4000 and
     * offset 1000 give 7000, so to = 8000 gives true.
     */
    @Override
    public boolean isInRange(final long from, final long to) {
        if (from < 0 || to < 0) {
            return false;
        }

        if (from == 0 || to == 0) {
            return true;
        }

        final long timeNow = System.currentTimeMillis();
        Long rangeFrom = null;
        if (from > 0) {
            final Long diff = storage.get().getLongValue("notify_server_diff", null);
            rangeFrom = timeNow - (diff != null ? from - diff : from);
        }

        return rangeFrom != null && rangeFrom < to;
    }

    @Nullable
    @Override
    public Integer getCount() {
        final Integer result = storage.get().getIntegerValue("notify_max_events_per_upload", null);
        return result;
    }

    /**
     * Delegates to the feature flags that SERVER_ACTION_RESULT and setDeviceIdTracking write.
     */
    @Override
    public boolean hasKey(@NonNull final String key) {
        return featureStorage.get().isEnabled(key);
    }

    /**
     * The event split interval from config. It is stored only when positive.
     */
    @Nullable
    @Override
    public Long getMaxValue() {
        final Long result = storage.get().getLongValue("notify_event_split_interval", null);
        return result;
    }

    /**
     * Returns null when no user id is stored. The login time in the pair can still be null.
     */
    @Nullable
    @Override
    public Pair<String, Long> getMinPair() {
        synchronized (this) {
            final String userId = storage.get().getValue("notify_user_id");
            if (TextUtils.isEmpty(userId)) {
                return null;
            }

            final Long userLoginTime = storage.get().getLongValue("notify_user_login_time", null);
            return new Pair<>(userId, userLoginTime);
        }
    }

    /**
     * The server-aligned time of the first activity start or the latest move to the foreground.
     */
    @Nullable
    @Override
    public Long getSumValue() {
        return storage.get().getLongValue("notify_user_active_time", null);
    }

    /**
     * Returns null only when both the referrer and the install time are absent. Either half can be
     * null on its own, and each is cleared separately once the server has received exactly that
     * value.
     */
    @Nullable
    @Override
    public Pair<String, Long> getMaxPair() {
        final KeyValueStorage storage = this.storage.get();
        final String referrer = storage.getValue("notify_pending_referrer");
        final Long installTime = storage.getLongValue("notify_pending_install_time", null);
        if (referrer == null && installTime == null) {
            return null;
        }

        return new Pair<>(referrer, installTime);
    }

    /**
     * The raw server_time from the last instance response. It is in seconds, as the offset
     * calculation in handleMessage shows.
     */
    @Nullable
    @Override
    public Long getLastTimestamp() {
        return storage.get().getLongValue("notify_config_server_timestamp", null);
    }

    /**
     * With a stored timeout of 48 hours and a last check 30 hours ago, it returns 18 hours. If the
     * last check was 40 hours ago, the 8 hours left are raised to 12. If the elapsed time is at
     * least the timeout, the full timeout is kept. With no positive stored value it returns one
     * day.
     */
    private long getSettingsCheckTimeout() {
        final Long settingsCheckTimeout = storage.get().getLongValue("notify_settings_timeout", null);
        long result;
        if (settingsCheckTimeout != null && settingsCheckTimeout > 0) {
            result = settingsCheckTimeout;
            final Long previousCheckTime = storage.get().getLongValue("notify_settings_time", null);
            Long sinceLastCheck = null;
            if (previousCheckTime != null) {
                final long elapsed = System.currentTimeMillis() - previousCheckTime;
                if (elapsed >= 0) {
                    sinceLastCheck = elapsed;
                }
            }
            if (sinceLastCheck != null && sinceLastCheck > 0 && result > sinceLastCheck) {
                result = result - sinceLastCheck;
                if (result <= DEFAULT_SETTINGS_CHECK_TIMEOUT / 2) {
                    result = DEFAULT_SETTINGS_CHECK_TIMEOUT / 2;
                }
            }

            FileLog.d("NotifyApiSettings", "timeout for the next settings check %d", result);
        } else {
            FileLog.d("NotifyApiSettings", "use default timeout for settings check");
            result = DEFAULT_SETTINGS_CHECK_TIMEOUT;
        }
        return result;
    }

    /**
     * Returns true for messages it handled. The break paths return false: an empty referrer, fresh
     * settings on a date-time change, and a successful response that is not an instance response.
     */
    @Override
    public boolean handleMessage(@NonNull final Message message) {
        final BusMessageType type = MessageBusUtils.getType(message, "NotifyApiSettings");
        switch (type) {
            case APP_STATE_TRACKER_ACTIVITY_STARTED:
                // A first launch is detected by the absence of any stored active time, so it is
                // logged once per install until API_RESET removes that key.
                if (!firstActivityStarted) {
                    firstActivityStarted = true;

                    final KeyValueStorage storage = this.storage.get();
                    final Long firstLaunchTime = storage.getLongValue("notify_user_active_time", null);
                    if (firstLaunchTime == null) {
                        eventReporter.get().logEvent("AppFirstLaunch", null, null, 1);

                        final long timeNow = System.currentTimeMillis();
                        final Long diff = this.storage.get().getLongValue("notify_server_diff", null);

                        final long first = diff != null ? timeNow + diff : timeNow;
                        // The same server-aligned time becomes the pending install time, so
                        // getMaxPair turns non-null and the next instance request carries it.
                        storage
                                .putValue("notify_user_active_time", first)
                                .putValue("notify_pending_install_time", first)
                                .commit();
                    }
                }

                return true;
            case APP_STATE_TRACKER_STATE_CHANGED:
                // Only moves to the foreground update the active time. Moves to the background are
                // ignored.
                final AppSession session = MessageBusUtils.getArg(message, AppSession.class);
                if (session.foreground) {
                    final KeyValueStorage storage = this.storage.get();

                    final long timeNow = System.currentTimeMillis();
                    final Long diff = this.storage.get().getLongValue("notify_server_diff", null);

                    storage.putValue("notify_user_active_time", diff != null ? timeNow + diff : timeNow).commit();
                }

                return true;
            case INSTALL_REFERRER_RECEIVED: {
                // A missing or empty referrer breaks out and returns false, without storing
                // anything or sending a request.
                final Bundle data = MessageBusUtils.getArg(message, Bundle.class);
                final String referrer = data.getString("install_referrer");
                if (TextUtils.isEmpty(referrer)) {
                    break;
                }

                // Committed synchronously so the pending referrer is stored before the request
                // that should carry it is built.
                storage.get().putValue("notify_pending_referrer", referrer).commitSync();

                if (storage.get().getLongValue("notify_settings_time", null) == null) {
                    final long nowTimeNanos = System.nanoTime();
                    final long diffMillis = (nowTimeNanos - startTimeNanos) / 1_000_000;
                    if (diffMillis > 0 && diffMillis <= INSTANCE_REQUEST_DELAY) {
                        final long remainDelay = INSTANCE_REQUEST_DELAY - diffMillis;
                        FileLog.d("NotifyApiSettings", "update settings will be executed after %s delay", remainDelay);

                        final Handler dispatcher = apiManager.getDispatcher();
                        final int what = BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal();
                        dispatcher.removeMessages(what);
                        dispatcher.sendEmptyMessageDelayed(what, remainDelay);
                        return true;
                    }
                }

                Utils.safeExecute("NotifyApiSettings", actionExecutor.get(), requestFactory.get().createInstanceRequest());
                return true;
            }
            // The alarm can fire early, since it is armed with a shortened interval. A check made
            // less than a day ago ends the handling without a request.
            case NOTIFY_API_SETTINGS_PERIODIC_UPDATE: {
                final Long lastCheckTime = storage.get().getLongValue("notify_settings_time", null);
                Long elapsed = null;
                if (lastCheckTime != null) {
                    final long sinceLastCheck = System.currentTimeMillis() - lastCheckTime;
                    if (sinceLastCheck >= 0) {
                        elapsed = sinceLastCheck;
                    }
                }
                FileLog.d("NotifyApiSettings", "elapsed time since the last settings check %s", elapsed);
                if (elapsed != null && elapsed < DEFAULT_SETTINGS_CHECK_TIMEOUT) {
                    return true;
                }

                if (storage.get().getLongValue("notify_settings_time", null) == null) {
                    final long nowTimeNanos = System.nanoTime();
                    final long diffMillis = (nowTimeNanos - startTimeNanos) / 1_000_000;
                    if (diffMillis > 0 && diffMillis <= INSTANCE_REQUEST_DELAY) {
                        final long remainDelay = INSTANCE_REQUEST_DELAY - diffMillis;
                        FileLog.d("NotifyApiSettings", "update settings will be executed after %s delay", remainDelay);

                        final Handler dispatcher = apiManager.getDispatcher();
                        final int what = BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal();
                        dispatcher.removeMessages(what);
                        dispatcher.sendEmptyMessageDelayed(what, remainDelay);
                        return true;
                    }
                }

                Utils.safeExecute("NotifyApiSettings", actionExecutor.get(), requestFactory.get().createInstanceRequest());
                return true;
            }
            // Delivered by the dispatcher after the throttle delay. By then diffMillis is usually
            // past 30 000, so the request goes out. If a check was stored in the meantime, it is
            // sent anyway.
            case NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED:
                if (storage.get().getLongValue("notify_settings_time", null) == null) {
                    final long nowTimeNanos = System.nanoTime();
                    final long diffMillis = (nowTimeNanos - startTimeNanos) / 1_000_000;
                    if (diffMillis > 0 && diffMillis <= INSTANCE_REQUEST_DELAY) {
                        final long remainDelay = INSTANCE_REQUEST_DELAY - diffMillis;
                        FileLog.d("NotifyApiSettings", "update settings will be executed after %s delay", remainDelay);

                        final Handler dispatcher = apiManager.getDispatcher();
                        final int what = BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal();
                        dispatcher.removeMessages(what);
                        dispatcher.sendEmptyMessageDelayed(what, remainDelay);
                        return true;
                    }
                }

                Utils.safeExecute("NotifyApiSettings", actionExecutor.get(), requestFactory.get().createInstanceRequest());
                return true;
            // Fresh settings break out and return false. Stale or never-checked settings fall
            // through to the update below.
            case API_DATE_TIME_CHANGED: {
                final Long lastCheckTime = storage.get().getLongValue("notify_settings_time", null);
                Long elapsed = null;
                if (lastCheckTime != null) {
                    final long sinceLastCheck = System.currentTimeMillis() - lastCheckTime;
                    if (sinceLastCheck >= 0) {
                        elapsed = sinceLastCheck;
                    }
                }
                FileLog.d("NotifyApiSettings", "elapsed time since the last settings check %s", elapsed);
                if (elapsed != null && elapsed < DEFAULT_SETTINGS_CHECK_TIMEOUT) {
                    break;
                }
                // settings are stale: falls through to the update below
            }
            // The update-now request and time zone changes always request settings, subject only
            // to the first-update throttle.
            case NOTIFY_API_SETTINGS_UPDATE_NOW:
            case API_TIME_ZONE_CHANGED:
                if (storage.get().getLongValue("notify_settings_time", null) == null) {
                    final long nowTimeNanos = System.nanoTime();
                    final long diffMillis = (nowTimeNanos - startTimeNanos) / 1_000_000;
                    if (diffMillis > 0 && diffMillis <= INSTANCE_REQUEST_DELAY) {
                        final long remainDelay = INSTANCE_REQUEST_DELAY - diffMillis;
                        FileLog.d("NotifyApiSettings", "update settings will be executed after %s delay", remainDelay);

                        final Handler dispatcher = apiManager.getDispatcher();
                        final int what = BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal();
                        dispatcher.removeMessages(what);
                        dispatcher.sendEmptyMessageDelayed(what, remainDelay);
                        return true;
                    }
                }

                Utils.safeExecute("NotifyApiSettings", actionExecutor.get(), requestFactory.get().createInstanceRequest());
                return true;
            // Uses the same token comparison as initialize, but without the staleness check. An
            // empty or already reported token sends nothing.
            case GCM_TOKEN_UPDATED: {
                final String lastPushTokenReported = storage.get().getValue("notify_last_sent_push_token");
                final String newPushToken = gcmRegistrar.get().getRegistrationId();

                final boolean checkPushToken;
                if (TextUtils.isEmpty(newPushToken)) {
                    FileLog.v("NotifyApiSettings", "push token is empty now");
                    checkPushToken = false;
                } else {
                    if (TextUtils.equals(lastPushTokenReported, newPushToken)) {
                        checkPushToken = false;
                        FileLog.d("NotifyApiSettings", "push token is equal to the previous one");
                    } else {
                        final String pendingPushToken = storage.get().getValue("notify_pending_push_token");
                        if (!TextUtils.equals(pendingPushToken, newPushToken)) {
                            FileLog.d("NotifyApiSettings", "push token changed since the last reported value");
                            updatePushToken(newPushToken);
                        } else {
                            FileLog.d("NotifyApiSettings", "push token didn't changed since the last reported value");
                        }

                        checkPushToken = true;
                    }
                }

                if (checkPushToken) {
                    if (storage.get().getLongValue("notify_settings_time", null) == null) {
                        final long nowTimeNanos = System.nanoTime();
                        final long diffMillis = (nowTimeNanos - startTimeNanos) / 1_000_000;
                        if (diffMillis > 0 && diffMillis <= INSTANCE_REQUEST_DELAY) {
                            final long remainDelay = INSTANCE_REQUEST_DELAY - diffMillis;
                            FileLog.d("NotifyApiSettings", "update settings will be executed after %s delay", remainDelay);

                            final Handler dispatcher = apiManager.getDispatcher();
                            final int what = BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal();
                            dispatcher.removeMessages(what);
                            dispatcher.sendEmptyMessageDelayed(what, remainDelay);
                            return true;
                        }
                    }

                    Utils.safeExecute("NotifyApiSettings", actionExecutor.get(), requestFactory.get().createInstanceRequest());
                }

                return true;
            }
            case SERVER_ACTION_RESULT: {
                final ResponseBase response = MessageBusUtils.getArg(message, ResponseBase.class);
                if (response.isOk()) {
                    FileLog.d("NotifyApiSettings", "Server action (%s) result: %s", response.getOwner().getId(), response);
                } else {
                    FileLog.e("NotifyApiSettings", "Server action (%s) error: %s", response.getOwner().getId(), response);

                    // An ERROR status with UNDEFINED_APPLICATION triggers a new instance request,
                    // throttled as elsewhere. Unlike the other branches, it does not return there,
                    // so the error event is still logged.
                    if (response instanceof NotifyApiResponseBase) {
                        final NotifyApiResponseBase responseBase = (NotifyApiResponseBase) response;
                        final boolean unregisteredApp = responseBase.status == NotifyApiResponseBase.Status.ERROR &&
                                responseBase.detail_status == NotifyApiResponseBase.DetailStatus.UNDEFINED_APPLICATION;
                        if (unregisteredApp) {
                            if (storage.get().getLongValue("notify_settings_time", null) == null) {
                                final long nowTimeNanos = System.nanoTime();
                                final long diffMillis = (nowTimeNanos - startTimeNanos) / 1_000_000;
                                if (diffMillis > 0 && diffMillis <= INSTANCE_REQUEST_DELAY) {
                                    final long remainDelay = INSTANCE_REQUEST_DELAY - diffMillis;
                                    FileLog.d("NotifyApiSettings", "update settings will be executed after %s delay", remainDelay);

                                    final Handler dispatcher = apiManager.getDispatcher();
                                    final int what = BusMessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal();
                                    dispatcher.removeMessages(what);
                                    dispatcher.sendEmptyMessageDelayed(what, remainDelay);
                                } else {
                                    Utils.safeExecute("NotifyApiSettings", actionExecutor.get(), requestFactory.get().createInstanceRequest());
                                }
                            } else {
                                Utils.safeExecute("NotifyApiSettings", actionExecutor.get(), requestFactory.get().createInstanceRequest());
                            }
                        }

                        final NotificationPlugin reporter = eventReporter.get();
                        // A null detail status is replaced with UNKNOWN on the response object
                        // itself before it is logged.
                        if (responseBase.detail_status == null) {
                            responseBase.detail_status = NotifyApiResponseBase.DetailStatus.UNKNOWN;
                        }
                        reporter.logEvent("ResponseError", responseBase.detail_status, null, 5);
                    }

                    // Every failed response ends here with true. Only successful instance
                    // responses go on to update the stored settings.
                    return true;
                }

                if (!(response instanceof InstanceApiResponse)) {
                    break;
                }

                final InstanceApiResponse instanceResponse = (InstanceApiResponse) response;
                final KeyValueStorage storage = this.storage.get();

                if (instanceResponse.server_time != null) {
                    storage.putValue("notify_config_server_timestamp", instanceResponse.server_time.longValue());
                }

                // The pending referrer and install time are removed only if they still equal what
                // this request sent. A value stored while the request was in flight stays pending
                // for the next request.
                final Pair<String, Long> pendingInstallInfo = ((InstanceUpdateRequest) instanceResponse.getOwner()).getInstallInfo();
                if (pendingInstallInfo != null) {
                    final String referrer = storage.getValue("notify_pending_referrer");
                    if (pendingInstallInfo.first != null && referrer != null && TextUtils.equals(pendingInstallInfo.first, referrer)) {
                        storage.removeValue("notify_pending_referrer");
                    }

                    final Long installTime = storage.getLongValue("notify_pending_install_time", null);
                    if (installTime != null && pendingInstallInfo.second != null
                            && installTime.longValue() == pendingInstallInfo.second.longValue()) {
                        storage.removeValue("notify_pending_install_time");
                    }
                }

                // The token carried by the request becomes the last reported token, and the
                // pending one is cleared. Later comparisons in initialize and GCM_TOKEN_UPDATED
                // then treat it as already sent.
                final String pushTokenSent = instanceResponse.getOwner().getPushToken();
                if (!TextUtils.isEmpty(pushTokenSent)) {
                    storage.putValue("notify_last_sent_push_token", pushTokenSent).removeValue("notify_pending_push_token");
                }

                // The local check time resets the staleness checks and, once stored, turns off the
                // first-update throttle.
                storage.putValue("notify_settings_time", System.currentTimeMillis());

                final Long newSettingsTimeout = instanceResponse.config != null
                        ? InstanceApiResponse.Config.getUpdateTimeout(instanceResponse.config)
                        : null;
                // A positive server interval re-arms the periodic alarm right away. It is also
                // stored, so getSettingsCheckTimeout uses it on the next initialize.
                if (newSettingsTimeout != null && newSettingsTimeout > 0) {
                    alarmManager.get().createBuilder()
                            .setAction(BusMessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name())
                            .setRepeating(true)
                            .setTimeout(newSettingsTimeout)
                            .setUp();

                    storage.putValue("notify_settings_timeout", newSettingsTimeout.longValue());
                }

                // The offset is the server time in milliseconds minus the local time. For example,
                // server_time 1000 s and a local clock of 990 000 ms give an offset of 10 000. A
                // server time of zero or less is only logged.
                if (instanceResponse.server_time != null) {
                    final long serverTimeSec = instanceResponse.server_time;
                    final long timeNow = System.currentTimeMillis();
                    final boolean timeDiffSetSuccess = serverTimeSec > 0;
                    if (timeDiffSetSuccess) {
                        this.storage.get().putValue("notify_server_diff", serverTimeSec * DateUtils.SECOND_IN_MILLIS - timeNow);
                    }

                    if (!timeDiffSetSuccess) {
                        FileLog.e("NotifyApiSettings", "Failed to set server time: %s", instanceResponse.server_time);
                    }
                }

                // Each flag is true when the config value is 1, false for any other value, and
                // null when the config or the field is absent.
                final NotificationFeatures featureStorage = this.featureStorage.get();
                featureStorage.set("notify_upload_events",
                        instanceResponse.config != null && InstanceApiResponse.Config.getUploadEvents(instanceResponse.config) != null
                                ? InstanceApiResponse.Config.getUploadEvents(instanceResponse.config) == 1
                                : null);
                featureStorage.set("notify_save_events",
                        instanceResponse.config != null && InstanceApiResponse.Config.getSavePermanentEvents(instanceResponse.config) != null
                                ? InstanceApiResponse.Config.getSavePermanentEvents(instanceResponse.config) == 1
                                : null);
                featureStorage.set("notify_use_aggregation",
                        instanceResponse.config != null && InstanceApiResponse.Config.getUseAggregation(instanceResponse.config) != null
                                ? InstanceApiResponse.Config.getUseAggregation(instanceResponse.config) == 1
                                : null);
                featureStorage.set("notify_keep_toast",
                        instanceResponse.config != null && InstanceApiResponse.Config.getUseKeepToast(instanceResponse.config) != null
                                ? InstanceApiResponse.Config.getUseKeepToast(instanceResponse.config) == 1
                                : null);
                featureStorage.set("notify_keep_activity",
                        instanceResponse.config != null && InstanceApiResponse.Config.getUseKeepActivity(instanceResponse.config) != null
                                ? InstanceApiResponse.Config.getUseKeepActivity(instanceResponse.config) == 1
                                : null);
                featureStorage.set("notify_restore_content",
                        instanceResponse.config != null && InstanceApiResponse.Config.getUseRestoreContent(instanceResponse.config) != null
                                ? InstanceApiResponse.Config.getUseRestoreContent(instanceResponse.config) == 1
                                : null);

                // Each limit is overwritten only by a positive value. Otherwise the previously
                // stored value stays in place.
                final KeyValueStorage keyValueStorage = this.storage.get();
                final Long uploadTimeout = instanceResponse.config != null
                        ? InstanceApiResponse.Config.getUploadEventsTimeout(instanceResponse.config)
                        : null;
                if (uploadTimeout != null && uploadTimeout > 0) {
                    keyValueStorage.putValue("notify_upload_events_timeout", uploadTimeout.longValue());
                }

                final Integer maxEvents = instanceResponse.config != null
                        ? InstanceApiResponse.Config.getMaxEventsPerUpload(instanceResponse.config)
                        : null;
                if (maxEvents != null && maxEvents > 0) {
                    keyValueStorage.putValue("notify_max_events_per_upload", maxEvents.intValue());
                }

                final Long maxAge = instanceResponse.config != null
                        ? InstanceApiResponse.Config.getEventsSplitInterval(instanceResponse.config)
                        : null;
                if (maxAge != null && maxAge > 0) {
                    keyValueStorage.putValue("notify_event_split_interval", maxAge.longValue());
                }

                // One synchronous commit persists everything this branch wrote to storage.
                storage.commitSync();

                return true;
            }
            case GCM_TOKEN_UPDATE_FAILED: {
                // Argument 0 is the failure and argument 1 tells whether the retry limit was
                // reached, which adds a second event.
                final Exception exception = MessageBusUtils.getArg(message, Exception.class, 0);
                final Boolean retryLimitReached = MessageBusUtils.getArg(message, Boolean.class, 1);
                FileLog.e("NotifyApiSettings", exception, "Gcm token obtain failure");
                eventReporter.get().logEvent("GcmTokenFailure", exception, null, 1);
                if (retryLimitReached) {
                    eventReporter.get().logEvent("GcmTokenFailureMaxAttempt", null, null, 1);
                }
                return true;
            }
            case SERVER_ACTION_FAILURE: {
                final RequestBase request = MessageBusUtils.getArg(message, RequestBase.class, 0);
                final Throwable throwable = MessageBusUtils.getArg(message, Throwable.class, 1);
                FileLog.e("NotifyApiSettings", throwable, "Server action (%s) failure", request);
                // Only NotifyApiRequest and ContentRequest failures are reported as events, and
                // IOExceptions among them are only written to the file log.
                if (request instanceof NotifyApiRequest || request instanceof ContentRequest) {
                    if (!(throwable instanceof IOException)) {
                        eventReporter.get().logEvent("ResponseFailure", throwable, null, 1);
                    }
                }
                return true;
            }
            case GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED: {
                final String previousToken = MessageBusUtils.getNullableArg(message, String.class);
                final KeyValueStorage keyValueStorage = storage.get();
                // The marker key limits this event to one report. API_RESET does not remove it, so
                // the event is not sent again after a reset.
                if (keyValueStorage.getValue("notify_no_gcm_service_sent") == null) {
                    eventReporter.get().logEvent("GpServicesNotAvailable", previousToken, null, 1);
                    keyValueStorage.putValue("notify_no_gcm_service_sent", System.currentTimeMillis()).commit();
                }

                return true;
            }
            // The pending referrer, pending install time and no-Play-services marker are not in
            // this list and survive a reset. In this class, both alarms are armed again only by
            // initialize, and the periodic alarm also by a config response.
            case API_RESET:
                storage.get()
                        .removeValue("notify_pending_push_token")
                        .removeValue("notify_last_sent_push_token")
                        .removeValue("notify_settings_time")
                        .removeValue("notify_settings_timeout")
                        .removeValue("notify_server_diff")
                        .removeValue("notify_upload_events_timeout")
                        .removeValue("notify_max_events_per_upload")
                        .removeValue("notify_event_split_interval")
                        .removeValue("notify_config_server_timestamp")
                        .removeValue("notify_user_id")
                        .removeValue("notify_user_active_time")
                        .removeValue("notify_user_login_time")
                        .commitSync();

                alarmManager.get().createBuilder()
                        .setAction(BusMessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name())
                        .cancel();

                alarmManager.get().createBuilder()
                        .setAction(BusMessageType.GCM_REFRESH_TOKEN.name())
                        .cancel();

                featureStorage.get().reset();
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Broadcasts the registrar's current id and stores the given id as pending. All callers pass
     * the registrar's id, so the two match.
     */
    private void updatePushToken(final String registrationId) {
        final HashMap<String, String> data = new HashMap<>();
        data.put("push_token", gcmRegistrar.get().getRegistrationId());
        instanceData.get().sendApplicationBroadcast("ru.pelraro.libnotify.push_token", data);

        storage.get().putValue("notify_pending_push_token", registrationId).commit();
    }

    /**
     * Sends at once with no throttle. Its only caller, setUserId, has already applied the throttle
     * check.
     */
    private void updateSettingsNow() {
        Utils.safeExecute("NotifyApiSettings", actionExecutor.get(), requestFactory.get().createInstanceRequest());
    }
}
