/*
 * Drives one push message through a state machine, from arrival to completion. init() registers
 * every image URL that the toast and its activity landings need. The content is then downloaded or
 * reopened from the disk cache, and the bar notification is shown once the app-state requirements
 * pass. Taps, dismissals and closed landing screens are then answered by opening links, activities
 * or the main screen. Every transition goes through switchState, which stores the new state,
 * reports it, frees streams and cached bitmaps on COMPLETED, and re-runs the state handler after a
 * return to INITIAL.
 */
package ru.pelraro.libnotify.storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import dagger.Lazy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.libnotify.api.ApiStateStore;
import ru.pelraro.libnotify.api.AppSession;
import ru.pelraro.libnotify.api.AppSessionProvider;
import ru.pelraro.libnotify.api.NotificationPlugin;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.libnotify.requests.ApiRequestFactory;
import ru.pelraro.libnotify.requests.ContentRequest;
import ru.pelraro.libnotify.requests.response.ContentApiResponse;
import ru.pelraro.libnotify.ui.activities.ImageAndTextActivity;
import ru.pelraro.libnotify.ui.notification.ContentNotification;
import ru.pelraro.libnotify.ui.notification.ImageLoader;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Implements MessageHandler so the bus can deliver server results and notification-manager actions
 * to handleMessage. Each instance works on the single message held in logicData and tells its own
 * traffic apart from other instances' by logicData.getKey().
 */
public final class NotifyLogic implements MessageHandler {

    @Inject
    Context context;
    /**
     * Read for feature flags through hasKey (notify_keep_toast, notify_keep_activity,
     * notify_restore_content) and for the TTL check through isInRange.
     */
    @Inject
    Lazy<ApiStateStore> settings;
    @Inject
    Lazy<NotificationBarManager> notificationBarManager;
    @Inject
    Lazy<NotificationPlugin> eventTracker;
    /**
     * Disk cache that reopens downloaded content by URL; a null from openStream is treated as a
     * cache miss by every caller here.
     */
    @Inject
    Lazy<DiskCache> contentLoader;
    @Inject
    MessageBus messageBus;
    @Inject
    ActionExecutor actionExecutor;
    @Inject
    ApiRequestFactory requestFactory;
    @Inject
    ApiManager apiManager;
    /**
     * Supplies the current app session, whose foreground flag and duration restoreContent checks
     * against the notification's required application state.
     */
    @Inject
    AppSessionProvider appStateSource;

    /**
     * Maps each image URL to its open content stream. The keys are set only in init(); later code
     * only replaces the values of existing keys. A null value means the content for that URL is
     * not available yet, and the download and restore paths wait until no value is null.
     */
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    /**
     * Handed to ContentNotification and to NOTIFY_MANAGER_REQUEST_DATA callbacks, so images are
     * decoded from this instance's streams and cached in the shared bitmap cache.
     */
    private final ImageLoader bitmapLoader = new BitmapLoader();
    /**
     * Static, so every NotifyLogic in the process shares one cache keyed by URL; it is created
     * lazily by whichever path first needs it.
     */
    private static LruCache<String, Bitmap> bitmapCache;
    /**
     * Holds the message, the current state and the notifiedOnce flag; within this class only
     * switchState writes the state.
     */
    final NotifyLogicData logicData;

    /**
     * The injected fields are not set here, yet init() and every handler use them, so injection
     * has to finish before init() is called.
     */
    NotifyLogic(@NonNull NotifyLogicData iLogicData) {
        this.logicData = iLogicData;
    }

    /**
     * Opens a URL clicked on the landing screen with an implicit VIEW intent. Only NOTIFIED and
     * LANDED act; any other state is returned unchanged, which switchState treats as no
     * transition. Success and failure both lead to COMPLETED, so a handled click always ends the
     * message.
     */
    private NotifyState openUrl(final String link) {
        NotifyState resultState = logicData.state;
        final boolean urlFlow;
        switch (logicData.state) {
            case INITIAL:
            case WAITING_FOR_CONTENT:
            case WAITING_FOR_EVENT:
            case READY:
            case COMPLETED:
                urlFlow = false;
                break;
            case NOTIFIED:
            case LANDED:
                urlFlow = true;
                break;
            default:
                throw new IllegalArgumentException("State is not supported: " + logicData.state);
        }

        if (!urlFlow) {
            return resultState;
        }

        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // The injected Context is not known to be an Activity, and starting an activity from a
            // non-Activity context requires NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            eventTracker.get().logEvent("NotifyMessageContentUrlClicked", link, logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);
        } catch (Throwable e) {
            FileLog.e("NotifyLogic", "Failed to open web link", e);
            eventTracker.get().logEvent("NotifyMessageContentUrlError", link, logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);
        }

        return NotifyState.COMPLETED;
    }

    @NonNull
    private NotifyState openWebLink(@NonNull Notification.Landing target) {
        try {
            if (target.type != Notification.Landing.Type.WEB_LINK) {
                throw new IllegalStateException("No link for type " + target.type);
            }

            final Notification.Landing.Link link = NotifyGcmMessage.requireValue(target.weblink, "WebLink");
            final String url = NotifyGcmMessage.requireNotEmpty(link.url, "LinkUrl");
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            eventTracker.get().logEvent("NotifyMessageLandingOpened", target.type, logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);
        } catch (Throwable e) {
            FileLog.e("NotifyLogic", "Failed to open web link", e);
            eventTracker.get().logEvent("NotifyMessageErrorType", "WebLinkError", logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);
        }

        return NotifyState.COMPLETED;
    }

    /**
     * Dispatches a resolved landing by its type; name is the landing's key in the message and is
     * only forwarded to openActivity as the activity_id extra. Link, dismiss and main-screen
     * landings give COMPLETED, while WEB_VIEW and a started activity give LANDED. Callers compare
     * the result with the current state to decide whether to run the attached actions.
     */
    private NotifyState openLanding(@NonNull Notification.Landing target, @NonNull String name) {
        NotifyState resultState = logicData.state;
        final boolean landingFlow;
        switch (logicData.state) {
            case INITIAL:
            case WAITING_FOR_CONTENT:
            case WAITING_FOR_EVENT:
            case READY:
            case COMPLETED:
                landingFlow = false;
                break;
            case NOTIFIED:
            case LANDED:
                landingFlow = true;
                break;
            default:
                throw new IllegalArgumentException("State is not supported: " + logicData.state);
        }

        if (!landingFlow) {
            return resultState;
        }

        switch (target.type) {
            case ACTIVITY: {
                return openActivity(target, name);
            }

            // WEB_VIEW starts nothing here; it only moves the state to LANDED.
            case WEB_VIEW: {
                return NotifyState.LANDED;
            }

            case DEEP_LINK: {
                return openDeepLink(target);
            }

            case WEB_LINK: {
                return openWebLink(target);
            }

            // The dismissal source is logged from the current state: a dismiss from the toast
            // counts as Toast, one from the landing screen as ActivityClose.
            case DISMISS: {
                switch (logicData.state) {
                    case INITIAL:
                    case WAITING_FOR_CONTENT:
                    case WAITING_FOR_EVENT:
                    case READY:
                    case COMPLETED:
                        break;
                    case NOTIFIED: {
                        eventTracker.get().logEvent("NotifyMessageDismissed", "Toast", logicData.message.getDataEventContext(),
                                logicData.message.isPriorityEvents() ? 5 : 1);
                        break;
                    }
                    case LANDED: {
                        eventTracker.get().logEvent("NotifyMessageDismissed", "ActivityClose", logicData.message.getDataEventContext(),
                                logicData.message.isPriorityEvents() ? 5 : 1);
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("State is not supported: " + logicData.state);
                    }
                }

                return NotifyState.COMPLETED;
            }

            case OPEN_MAIN: {
                return openMainActivity();
            }

            default: {
                throw new IllegalArgumentException("Type is not supported: " + target.type);
            }
        }
    }

    /**
     * Computes the next state from the current one and an optional bus message without storing it;
     * callers hand the result to switchState. type and msg are both null when called from init()
     * or from the re-run posted after a return to INITIAL, and both set when called from
     * handleMessage.
     */
    private NotifyState handleStateMessage(@Nullable BusMessageType type, @Nullable Message msg) {
        switch (logicData.state) {
            // Every state before display first checks the TTL; an expired message cancels its bar
            // notification by key and completes.
            case INITIAL: {
                final boolean expired = isMessageTtlExpired();
                if (expired) {
                    FileLog.d("NotifyLogic", "Notification has been expired by ttl");
                    notificationBarManager.get().cancel(logicData.getKey());
                    eventTracker.get().logEvent("NotifyMessageExpiredTtl", logicData.state, logicData.message.getDataEventContext(),
                            logicData.message.isPriorityEvents() ? 5 : 1);
                    return NotifyState.COMPLETED;
                }
                // Starts the downloads, or goes straight to restoreContent when no image URLs were
                // registered.
                return downloadContent();
            }
            case WAITING_FOR_CONTENT: {
                NotifyState resultState = logicData.state;
                final boolean expired = isMessageTtlExpired();
                if (expired) {
                    FileLog.d("NotifyLogic", "Notification has been expired by ttl");
                    notificationBarManager.get().cancel(logicData.getKey());
                    eventTracker.get().logEvent("NotifyMessageExpiredTtl", logicData.state, logicData.message.getDataEventContext(),
                            logicData.message.isPriorityEvents() ? 5 : 1);
                    return NotifyState.COMPLETED;
                }

                // A null message here means a re-run without a server event, so the content
                // requests are issued again.
                if (msg == null) {
                    return downloadContent();
                }

                if (msg != null && logicData.state == NotifyState.WAITING_FOR_CONTENT) {
                    switch (type) {
                        case SERVER_ACTION_RESULT: {
                            final ResponseBase response = MessageBusUtils.getArg(msg, ResponseBase.class);
                            if (response instanceof ContentApiResponse) {
                                final ContentApiResponse contentApiResponse = (ContentApiResponse) response;
                                final ContentRequest request = contentApiResponse.getOwner();
                                // A response is taken only if it succeeded, its URL is one this
                                // instance registered and it was requested under this logic's key.
                                // Responses meant for other messages on the same bus fall through
                                // to the readiness check without changing anything.
                                if (contentApiResponse.isOk() && streams.containsKey(request.getUrl())
                                        && TextUtils.equals(logicData.getKey(), request.getLogicKey())) {
                                    final InputStream previous = streams.put(request.getUrl(), contentApiResponse.content);
                                    // A repeated response for the same URL replaces the stored
                                    // stream; the old one is closed unless it is the very same
                                    // object.
                                    if (previous != null && previous != contentApiResponse.content) {
                                        try {
                                            previous.close();
                                        } catch (IOException e) {
                                            FileLog.e("NotifyLogic", e, "Failed to release resource for key: %s", request.getUrl());
                                        }
                                    }
                                }

                                // Content is ready once no registered URL maps to null. Example:
                                // with URLs a and b, the response for a leaves b null, so the
                                // state stays WAITING_FOR_CONTENT. The response for b makes every
                                // value non-null, and restoreContent builds the notification.
                                boolean ready = true;
                                for (InputStream value : streams.values()) {
                                    if (value == null) {
                                        ready = false;
                                        break;
                                    }
                                }

                                if (ready) {
                                    resultState = restoreContent();
                                }
                            }
                            break;
                        }
                        case SERVER_ACTION_FAILURE: {
                            // A failure message carries the request, the error and the recoverable
                            // flag as arguments 0, 1 and 2.
                            final RequestBase request = MessageBusUtils.getArg(msg, RequestBase.class, 0);
                            final Throwable error = MessageBusUtils.getArg(msg, Throwable.class, 1);
                            final Boolean recoverable = MessageBusUtils.getArg(msg, Boolean.class, 2);
                            if (request instanceof ContentRequest) {
                                final ContentRequest contentRequest = (ContentRequest) request;
                                if (streams.containsKey(contentRequest.getUrl()) && TextUtils.equals(logicData.getKey(), contentRequest.getLogicKey())) {
                                    // Only an unrecoverable failure for one of this logic's URLs
                                    // ends the message; a recoverable one keeps
                                    // WAITING_FOR_CONTENT.
                                    if (!recoverable) {
                                        FileLog.e("NotifyLogic", "Received an unrecoverable error %s for url: %s", error, contentRequest.getUrl());
                                        eventTracker.get().logEvent("NotifyMessageErrorType", "ContentDownloadError(General)",
                                                logicData.message.getDataEventContext(),
                                                logicData.message.isPriorityEvents() ? 5 : 1);
                                        resultState = NotifyState.COMPLETED;
                                    }
                                }
                            }
                            break;
                        }
                        case SERVER_ACTION_REMOVED: {
                            final RequestBase request = MessageBusUtils.getArg(msg, RequestBase.class);
                            if (request instanceof ContentRequest) {
                                final ContentRequest contentRequest = (ContentRequest) request;
                                if (streams.containsKey(contentRequest.getUrl()) && TextUtils.equals(logicData.getKey(), contentRequest.getLogicKey())) {
                                    final InputStream stream = streams.get(contentRequest.getUrl());
                                    // A request that is removed while its URL still has no stream
                                    // never delivered content, so this is reported as a timeout
                                    // and the message completes. A removal after the content
                                    // arrived is ignored.
                                    if (stream == null) {
                                        FileLog.e("NotifyLogic", "Action removed but no data stream for url: %s", contentRequest.getUrl());
                                        eventTracker.get().logEvent("NotifyMessageErrorType", "ContentDownloadError(Timeout)",
                                                logicData.message.getDataEventContext(),
                                                logicData.message.isPriorityEvents() ? 5 : 1);
                                        resultState = NotifyState.COMPLETED;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }

                return resultState;
            }
            // WAITING_FOR_EVENT reacts to state messages only by checking the TTL; otherwise the
            // state is kept.
            case WAITING_FOR_EVENT: {
                NotifyState resultState = logicData.state;
                final boolean expired = isMessageTtlExpired();
                if (expired) {
                    FileLog.d("NotifyLogic", "Notification has been expired by ttl");
                    notificationBarManager.get().cancel(logicData.getKey());
                    eventTracker.get().logEvent("NotifyMessageExpiredTtl", logicData.state, logicData.message.getDataEventContext(),
                            logicData.message.isPriorityEvents() ? 5 : 1);
                    resultState = NotifyState.COMPLETED;
                }

                return resultState;
            }
            // READY rebuilds and shows the notification through restoreContent, provided the TTL
            // still holds.
            case READY: {
                NotifyState resultState = logicData.state;
                final boolean expired = isMessageTtlExpired();
                if (expired) {
                    FileLog.d("NotifyLogic", "Notification has been expired by ttl");
                    notificationBarManager.get().cancel(logicData.getKey());
                    eventTracker.get().logEvent("NotifyMessageExpiredTtl", logicData.state, logicData.message.getDataEventContext(),
                            logicData.message.isPriorityEvents() ? 5 : 1);
                    resultState = NotifyState.COMPLETED;
                    return resultState;
                }
                return restoreContent();
            }
            // A bus message in NOTIFIED goes to handleBusMessage; server results reaching it match
            // no case there and keep the state. Without a message, the toast is rebuilt only when
            // the notify_keep_toast flag exists; otherwise the message is dropped as COMPLETED.
            case NOTIFIED: {
                NotifyState resultState = logicData.state;
                if (msg != null) {
                    resultState = handleBusMessage(type, msg);
                } else if (settings.get().hasKey("notify_keep_toast")) {
                    FileLog.v("NotifyLogic", "Try restore toast notification (toast: %s)", true);
                    eventTracker.get().logEvent("NotifyMessageRestoreStarted", "Toast", logicData.message.getDataEventContext(),
                            logicData.message.isPriorityEvents() ? 5 : 1);
                    resultState = restoreContent();
                } else {
                    FileLog.d("NotifyLogic", "Toast restore is disabled (drop notification)");
                    resultState = NotifyState.COMPLETED;
                }
                return resultState;
            }
            // Same rule as NOTIFIED, except that the restore is reported as coming from the
            // Activity.
            case LANDED: {
                NotifyState resultState = logicData.state;
                if (msg != null) {
                    resultState = handleBusMessage(type, msg);
                } else if (settings.get().hasKey("notify_keep_toast")) {
                    FileLog.v("NotifyLogic", "Try restore toast notification (toast: %s)", false);
                    eventTracker.get().logEvent("NotifyMessageRestoreStarted", "Activity", logicData.message.getDataEventContext(),
                            logicData.message.isPriorityEvents() ? 5 : 1);
                    resultState = restoreContent();
                } else {
                    FileLog.d("NotifyLogic", "Toast restore is disabled (drop notification)");
                    resultState = NotifyState.COMPLETED;
                }
                return resultState;
            }
            // COMPLETED is terminal: it returns itself, so switchState makes no change and nothing
            // is released twice.
            case COMPLETED: {
                return logicData.state;
            }
            default: {
                throw new IllegalArgumentException("State is not supported " + logicData.state);
            }
        }
    }

    /**
     * Runs the side actions of a button, open or dismiss gesture in array order; an empty array
     * does nothing. EVENT logs an analytics event named by the action, and CALLBACK sends a
     * callback request through the executor. A failed CALLBACK is logged and the loop goes on,
     * while an IllegalContentException from an EVENT name propagates to the caller. Callers ignore
     * the returned state.
     */
    private NotifyState processActions(@NonNull NotifyGcmMessage.Notification.Action[] nativeActions) throws NotifyGcmMessage.IllegalContentException {
        FileLog.v("NotifyLogic", "Process non visualized actions (count = %d)", nativeActions.length);
        for (final NotifyGcmMessage.Notification.Action nativeAction : nativeActions) {
            switch (nativeAction.type) {
                case EVENT: {
                    eventTracker.get().logEvent(NotifyGcmMessage.requireNotEmpty(nativeAction.name, "Name"), nativeAction.value, logicData.message.getDataEventContext(),
                            logicData.message.isPriorityEvents() ? 5 : 1);
                    break;
                }
                case CALLBACK: {
                    try {
                        actionExecutor.execute(requestFactory.createCallbackRequest(NotifyGcmMessage.requireNotEmpty(nativeAction.name, "Name")));
                    } catch (Throwable e) {
                        eventTracker.get().logEvent("NotifyMessageErrorType", "ContentFormatError",
                                logicData.message.getDataEventContext(), logicData.message.isPriorityEvents() ? 5 : 1);
                        FileLog.e("NotifyLogic", e, "failed to execute callback url: %s", NotifyGcmMessage.requireNotEmpty(nativeAction.name, "Name"));
                    }
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Type is not supported: " + nativeAction.type);
                }
            }
        }

        return logicData.state;
    }

    /**
     * Applies a computed state. When the state is unchanged it does nothing and returns false, so
     * handlers return the current state to mean no transition. On a change it records and reports
     * the new state, frees resources on COMPLETED, schedules a re-run after a return to INITIAL,
     * and posts NOTIFY_LOGIC_STATE_CHANGED with this logic's key.
     */
    private boolean switchState(NotifyState newState) {
        if (newState != logicData.state) {
            final NotifyState oldState = logicData.state;
            logicData.state = newState;
            FileLog.d("NotifyLogic", "Switch from %s to %s", oldState, newState);
            eventTracker.get().logEvent("NotifyMessageStateChanged", newState.toString(), logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);

            // On completion, the bitmap of each registered URL is evicted from the shared cache
            // and its open stream is closed.
            if (newState == NotifyState.COMPLETED) {
                FileLog.d("NotifyLogic", "Release content data");
                for (Map.Entry<String, InputStream> entry : streams.entrySet()) {
                    if (bitmapCache == null) {
                        bitmapCache = new BitmapCache(NotifyLogic.this);
                    }

                    bitmapCache.remove(entry.getKey());

                    if (entry.getValue() != null) {
                        try {
                            entry.getValue().close();
                        } catch (IOException e) {
                            FileLog.e("NotifyLogic", e, "Failed to release resource for key: %s", entry.getKey());
                        }
                    }
                }
            }

            // restoreContent returns INITIAL when cached content is gone and
            // notify_restore_content is set. Posting handleStateMessage(null, null) then starts
            // the download again as a separate dispatcher task instead of recursing inside
            // switchState. Entering INITIAL from INITIAL posts nothing, because the state is
            // unchanged.
            if (oldState != NotifyState.INITIAL && newState == NotifyState.INITIAL) {
                apiManager.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        switchState(handleStateMessage(null, null));
                    }
                });
            }

            messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_LOGIC_STATE_CHANGED, logicData.getKey()));
            return true;
        }
        return false;
    }

    /**
     * Ensures that every registered URL has a stream, then checks that the app state allows the
     * toast, and shows it. Missing streams are reopened from the disk cache. If any URL misses
     * there too, the message restarts from INITIAL when notify_restore_content is set; otherwise
     * it completes with ContentCacheError.
     */
    @NonNull
    private NotifyState restoreContent() {
        boolean dataFound = true;
        // Stops at the first URL the disk cache cannot open; streams opened in earlier iterations
        // stay in the map for a later attempt.
        for (Iterator<Map.Entry<String, InputStream>> streamIterator = streams.entrySet().iterator(); streamIterator.hasNext(); ) {
            Map.Entry<String, InputStream> entry = streamIterator.next();

            if (entry.getValue() == null) {
                final InputStream stream = contentLoader.get().openStream(entry.getKey());
                if (stream == null) {
                    dataFound = false;
                    break;
                }
                entry.setValue(stream);
            }
        }

        if (!dataFound) {
            FileLog.d("NotifyLogic", "No content found to restore notification %s", logicData.getKey());
            if (settings.get().hasKey("notify_restore_content")) {
                eventTracker.get().logEvent("NotifyMessageRestoreStarted", "Content", logicData.message.getDataEventContext(),
                        logicData.message.isPriorityEvents() ? 5 : 1);
                return NotifyState.INITIAL;
            } else {
                eventTracker.get().logEvent("NotifyMessageErrorType", "ContentCacheError",
                        logicData.message.getDataEventContext(), logicData.message.isPriorityEvents() ? 5 : 1);
                return NotifyState.COMPLETED;
            }
        }

        // Any exception while validating or building the notification, including a message that is
        // not a NOTIFICATION, ends as ToastBuildError and COMPLETED.
        try {
            final AppSession appSession = appStateSource.getSession();
            final NotifyGcmMessage message = logicData.message;
            if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                throw new IllegalStateException("No notification for type " + message.type);
            }
            final Notification notification = NotifyGcmMessage.requireValue(message.notification, "Notification");
            final NotifyGcmMessage.ApplicationState requiredAppState = notification.required_application_state;
            FileLog.v("NotifyLogic", "App state is foreground: %s, required state: %s", appSession.foreground, requiredAppState);
            AppStateCheckResult appStateCheckResult;
            // Maps the required state to a verdict: ANY always passes, FOREGROUND passes only
            // while the app is in the foreground, and BACKGROUND only while it is not.
            switch (requiredAppState) {
                case ANY: {
                    appStateCheckResult = AppStateCheckResult.OK;
                    break;
                }
                case FOREGROUND: {
                    appStateCheckResult = appSession.foreground ? AppStateCheckResult.OK : AppStateCheckResult.REQUIRED_FOREGROUND;
                    break;
                }
                case BACKGROUND: {
                    appStateCheckResult = appSession.foreground ? AppStateCheckResult.REQUIRED_BACKGROUND : AppStateCheckResult.OK;
                    break;
                }
                default: {
                    appStateCheckResult = AppStateCheckResult.UNKNOWN;
                    break;
                }
            }

            // the time spent in the current state matters only for an explicit foreground/background requirement
            if (appStateCheckResult == AppStateCheckResult.OK && requiredAppState != NotifyGcmMessage.ApplicationState.ANY) {
                // The app must have stayed in the required state strictly longer than
                // min_application_state_time. Example: FOREGROUND with a timeout of 3000 and a
                // session duration of 2000 gives FOREGROUND_TIME_INVALID. A duration of 3000 still
                // fails because the test is <=, and 3001 passes. A null timeout sets no minimum.
                final Long timeout = notification.min_application_state_time;
                FileLog.v("NotifyLogic", "App state time: %d, required state time: %d", appSession.getDurationMs(), timeout);
                if (timeout != null && appSession.getDurationMs() <= timeout) {
                    appStateCheckResult = requiredAppState == NotifyGcmMessage.ApplicationState.BACKGROUND ? AppStateCheckResult.BACKGROUND_TIME_INVALID : AppStateCheckResult.FOREGROUND_TIME_INVALID;
                }
            }

            // A rejection is reported with the verdict's name and completes the message; it is not
            // retried here.
            if (appStateCheckResult != AppStateCheckResult.OK) {
                eventTracker.get().logEvent("NotifyMessageRejected", appStateCheckResult.toString(), logicData.message.getDataEventContext(),
                        logicData.message.isPriorityEvents() ? 5 : 1);
                return NotifyState.COMPLETED;
            }

            // notifiedOnce is passed before it is set, so the first display gets false and every
            // later re-show of the toast gets true.
            notificationBarManager.get().show(new ContentNotification(context, bitmapLoader, logicData.message, logicData.notifiedOnce));
            logicData.notifiedOnce = true;
            return NotifyState.NOTIFIED;
        } catch (Throwable ignored) {
            eventTracker.get().logEvent("NotifyMessageErrorType", "ToastBuildError", logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);
            return NotifyState.COMPLETED;
        }
    }

    /**
     * Opens a deep link, preferring an activity of this app. The matching activities are filtered
     * to this package, and each is started explicitly by class name until one succeeds. If none
     * starts, the implicit VIEW intent goes to whatever app handles the URI. Errors are logged as
     * DeepLinkError, and the result is always COMPLETED.
     */
    @NonNull
    private NotifyState openDeepLink(@NonNull Notification.Landing target) {
        try {
            if (target.type != Notification.Landing.Type.DEEP_LINK) {
                throw new IllegalStateException("No link for type " + target.type);
            }

            final Notification.Landing.Link link = NotifyGcmMessage.requireValue(target.deeplink, "Link");
            final String url = NotifyGcmMessage.requireNotEmpty(link.url, "LinkUrl");
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            final PackageManager pm = context.getPackageManager();
            // With flags 0 the query is not limited to activities that support the default
            // category.
            final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            final List<ActivityInfo> activities = new ArrayList<ActivityInfo>(list.size());
            for (ResolveInfo info : list) {
                final ActivityInfo activity = info.activityInfo;
                if (activity != null && TextUtils.equals(context.getPackageName(), activity.packageName)) {
                    activities.add(activity);
                }
            }

            FileLog.v("NotifyLogic", "Found activities for deep link: %s\n%s", uri, activities);
            boolean launched = false;
            for (ActivityInfo info : activities) {
                try {
                    // Class.forName loads the activity so that the explicit intent targets it
                    // directly; a failure here moves on to the next candidate.
                    final Class<?> activityClass = Class.forName(info.name);
                    final Intent localIntent = new Intent(context, activityClass);
                    localIntent.setData(uri);
                    localIntent.setAction(Intent.ACTION_VIEW);
                    localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(localIntent);
                    launched = true;
                    FileLog.v("NotifyLogic", "Local activity %s launched for deep link: %s", info.name, uri);
                    break;
                } catch (Throwable e) {
                    FileLog.e("NotifyLogic", "Failed to open deep link with local ", e);
                }
            }

            if (!launched) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            eventTracker.get().logEvent("NotifyMessageLandingOpened", target.type, logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);
        } catch (Throwable e) {
            FileLog.e("NotifyLogic", "Failed to open deep link", e);
            eventTracker.get().logEvent("NotifyMessageErrorType", "DeepLinkError", logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);
        }

        return NotifyState.COMPLETED;
    }

    /**
     * Opens the in-app landing screen, ImageAndTextActivity, for an ACTIVITY landing. All images
     * must be available first: null streams are reopened from the disk cache, and any miss
     * completes the message without logging an event. The screen gets this logic's key and the
     * landing name as extras. A successful start gives LANDED; a failure gives ActivityError and
     * COMPLETED.
     */
    @NonNull
    private NotifyState openActivity(@NonNull Notification.Landing target, @NonNull String name) {
        boolean dataFound = true;
        for (Iterator<Map.Entry<String, InputStream>> streamIterator = streams.entrySet().iterator(); streamIterator.hasNext(); ) {
            Map.Entry<String, InputStream> entry = streamIterator.next();

            if (entry.getValue() == null) {
                final InputStream stream = contentLoader.get().openStream(entry.getKey());
                if (stream == null) {
                    dataFound = false;
                    break;
                }
                entry.setValue(stream);
            }
        }

        if (!dataFound) {
            return NotifyState.COMPLETED;
        }

        try {
            final Intent intent = new Intent(context, ImageAndTextActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("notification_id", logicData.getKey());
            intent.putExtra("activity_id", name);
            context.startActivity(intent);
            eventTracker.get().logEvent("NotifyMessageLandingOpened", target.type, logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);
        } catch (Throwable e) {
            FileLog.e("NotifyLogic", "Failed to start activity", e);
            eventTracker.get().logEvent("NotifyMessageErrorType", "ActivityError", logicData.message.getDataEventContext(),
                    logicData.message.isPriorityEvents() ? 5 : 1);
            return NotifyState.COMPLETED;
        }

        return NotifyState.LANDED;
    }

    /**
     * Handles notification-manager actions while the toast (NOTIFIED) or the landing screen
     * (LANDED) is showing; other states and message types keep the current state. Every handled
     * action cancels the bar notification first. An IllegalContentException from message
     * validation is rethrown as IllegalArgumentException, which propagates out of handleMessage.
     */
    private NotifyState handleBusMessage(BusMessageType type, @Nullable Message msg) {
        try {
            if (msg != null && (logicData.state == NotifyState.NOTIFIED || logicData.state == NotifyState.LANDED)) {
                switch (type) {
                    case NOTIFY_MANAGER_BUTTON_ACTION: {
                        final Bundle dataBundle = MessageBusUtils.getArg(msg, Bundle.class);
                        notificationBarManager.get().cancel(logicData.getKey());
                        switch (logicData.state) {
                            case INITIAL:
                            case WAITING_FOR_CONTENT:
                            case WAITING_FOR_EVENT:
                            case READY:
                            case COMPLETED:
                                break;
                            case NOTIFIED: {
                                NotifyState buttonState = logicData.state;
                                final NotifyGcmMessage message = logicData.message;
                                if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                                    throw new IllegalStateException("No notification for type " + message.type);
                                }
                                final Notification notification = NotifyGcmMessage.requireValue(message.notification, "Notification");
                                final Notification.Toast toastNotification = NotifyGcmMessage.requireValue(notification.toast, "Toast");
                                // button_index defaults to -1 when it is absent, so a missing
                                // index, an out-of-range index or a toast without buttons keeps
                                // the state. Example: with two buttons, index 2 fails the range
                                // check.
                                final int buttonIndex = dataBundle.getInt("button_index", -1);
                                if (buttonIndex < 0 || buttonIndex >= (toastNotification.buttons == null ? NotifyGcmMessage.getEmptyButtons() : toastNotification.buttons).length) {
                                    break;
                                }

                                final NotifyGcmMessage.Notification.Button button = (toastNotification.buttons == null ? NotifyGcmMessage.getEmptyButtons() : toastNotification.buttons)[buttonIndex];
                                final Map<String, Landing> landingMap = NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                                // The button's actions run only when its landing moved the state.
                                // From NOTIFIED every landing does, because WEB_VIEW gives LANDED
                                // and the others give LANDED or COMPLETED.
                                buttonState = openLanding(Notification.resolveLanding(button.landing, landingMap), NotifyGcmMessage.requireNotEmpty(button.landing, "Landing"));
                                if (buttonState != logicData.state) {
                                    processActions(button.actions);
                                }

                                return buttonState;
                            }
                            case LANDED: {
                                NotifyState buttonState = logicData.state;
                                final NotifyGcmMessage message = logicData.message;
                                if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                                    throw new IllegalStateException("No notification for type " + message.type);
                                }
                                final Notification notification = NotifyGcmMessage.requireValue(message.notification, "Notification");
                                // In LANDED the bundle names the landing whose screen is showing;
                                // the buttons come from that landing's activity section, not from
                                // the toast.
                                final String name = dataBundle.getString("activity_id");
                                if (TextUtils.isEmpty(name)) {
                                    break;
                                }
                                final Map<String, Landing> landingMap = NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                                if (landingMap == null || TextUtils.isEmpty(name)) {
                                    FileLog.e("ERROR", "%s - %s", name, landingMap);
                                    throw new NotifyGcmMessage.IllegalContentException("Landing must be configured");
                                }

                                final NotifyGcmMessage.Notification.Landing currentLanding;
                                // DISMISS and OPEN_MAIN are reserved names, compared without
                                // regard to case, that map to built-in landings. Any other name
                                // must be a key in the message's landing map, or an
                                // IllegalContentException is thrown.
                                if (NotifyGcmMessage.Notification.Landing.Type.DISMISS.name().equalsIgnoreCase(name)) {
                                    currentLanding = NotifyGcmMessage.getDismissLanding();
                                } else if (NotifyGcmMessage.Notification.Landing.Type.OPEN_MAIN.name().equalsIgnoreCase(name)) {
                                    currentLanding = NotifyGcmMessage.getOpenMainLanding();
                                } else {
                                    currentLanding = landingMap.get(name);
                                    if (currentLanding == null) {
                                        throw new NotifyGcmMessage.IllegalContentException("Landing not found in dictionary");
                                    }
                                }

                                // Only ACTIVITY landings carry buttons, so a press for any other
                                // kind is ignored.
                                if (currentLanding.type != NotifyGcmMessage.Notification.Landing.Type.ACTIVITY) {
                                    break;
                                }

                                final NotifyGcmMessage.Notification.Landing.Activity landingTarget = currentLanding.type == NotifyGcmMessage.Notification.Landing.Type.ACTIVITY ? NotifyGcmMessage.requireValue(currentLanding.activity, "Activity") : currentLanding.activity;
                                final int buttonIndex = dataBundle.getInt("button_index", -1);
                                if (buttonIndex < 0 || buttonIndex >= (landingTarget.buttons == null ? NotifyGcmMessage.getEmptyButtons() : landingTarget.buttons).length) {
                                    break;
                                }

                                final NotifyGcmMessage.Notification.Button button = (landingTarget.buttons == null ? NotifyGcmMessage.getEmptyButtons() : landingTarget.buttons)[buttonIndex];
                                final Map<String, Landing> targetLandingMap = NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                                // From LANDED, a button leading to WEB_VIEW or to an activity
                                // keeps LANDED, so the state is unchanged and that button's
                                // actions do not run.
                                buttonState = openLanding(Notification.resolveLanding(button.landing, targetLandingMap), NotifyGcmMessage.requireNotEmpty(button.landing, "Landing"));
                                if (buttonState != logicData.state) {
                                    processActions(button.actions);
                                }

                                return buttonState;
                            }
                            default: {
                                throw new IllegalArgumentException("State is not supported: " + logicData.state);
                            }
                        }
                        break;
                    }
                    case NOTIFY_MANAGER_OPEN_ACTION: {
                        final Bundle dataBundle = MessageBusUtils.getArg(msg, Bundle.class);
                        notificationBarManager.get().cancel(logicData.getKey());
                        switch (logicData.state) {
                            case INITIAL:
                            case WAITING_FOR_CONTENT:
                            case WAITING_FOR_EVENT:
                            case READY:
                            case COMPLETED:
                                break;
                            case NOTIFIED: {
                                final NotifyGcmMessage message = logicData.message;
                                if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                                    throw new IllegalStateException("No notification for type " + message.type);
                                }
                                final Notification notification = NotifyGcmMessage.requireValue(message.notification, "Notification");
                                final Notification.Toast toastNotification = NotifyGcmMessage.requireValue(notification.toast, "Toast");
                                final Map<String, Landing> landingMap = NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                                // Tapping the toast opens its configured landing; open_actions run
                                // only if that changed the state, and a null array counts as
                                // empty.
                                final NotifyState openState = openLanding(Notification.resolveLanding(toastNotification.landing, landingMap), NotifyGcmMessage.requireNotEmpty(toastNotification.landing, "Landing"));
                                if (openState != logicData.state) {
                                    processActions(toastNotification.open_actions == null ? NotifyGcmMessage.getEmptyActions() : toastNotification.open_actions);
                                }

                                return openState;
                            }
                            case LANDED: {
                                final NotifyGcmMessage message = logicData.message;
                                if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                                    throw new IllegalStateException("No notification for type " + message.type);
                                }
                                final Notification notification = NotifyGcmMessage.requireValue(message.notification, "Notification");
                                final String name = dataBundle.getString("activity_id");
                                if (TextUtils.isEmpty(name)) {
                                    break;
                                }
                                final Map<String, Landing> landingMap = NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                                if (landingMap == null || TextUtils.isEmpty(name)) {
                                    FileLog.e("ERROR", "%s - %s", name, landingMap);
                                    throw new NotifyGcmMessage.IllegalContentException("Landing must be configured");
                                }

                                final Notification.Landing currentLanding;
                                if (NotifyGcmMessage.Notification.Landing.Type.DISMISS.name().equalsIgnoreCase(name)) {
                                    currentLanding = NotifyGcmMessage.getDismissLanding();
                                } else if (NotifyGcmMessage.Notification.Landing.Type.OPEN_MAIN.name().equalsIgnoreCase(name)) {
                                    currentLanding = NotifyGcmMessage.getOpenMainLanding();
                                } else {
                                    currentLanding = landingMap.get(name);
                                    if (currentLanding == null) {
                                        throw new NotifyGcmMessage.IllegalContentException("Landing not found in dictionary");
                                    }
                                }

                                if (currentLanding.type != NotifyGcmMessage.Notification.Landing.Type.ACTIVITY) {
                                    break;
                                }

                                final Notification.Landing.Activity landingTarget = currentLanding.type == NotifyGcmMessage.Notification.Landing.Type.ACTIVITY ? NotifyGcmMessage.requireValue(currentLanding.activity, "Activity") : currentLanding.activity;
                                // In LANDED an open action only runs the landing's open_actions;
                                // the state stays LANDED.
                                processActions(landingTarget.open_actions == null ? NotifyGcmMessage.getEmptyActions() : landingTarget.open_actions);
                                break;
                            }
                            default: {
                                throw new IllegalArgumentException("State is not supported: " + logicData.state);
                            }
                        }
                        break;
                    }
                    // A dismiss always ends the message: whichever branch runs, and even when the
                    // landing name is absent, the result is COMPLETED.
                    case NOTIFY_MANAGER_DISMISS_ACTION: {
                        final Bundle dataBundle = MessageBusUtils.getArg(msg, Bundle.class);
                        notificationBarManager.get().cancel(logicData.getKey());
                        switch (logicData.state) {
                            case INITIAL:
                            case WAITING_FOR_CONTENT:
                            case WAITING_FOR_EVENT:
                            case READY:
                            case COMPLETED:
                                break;
                            case NOTIFIED: {
                                final NotifyGcmMessage message = logicData.message;
                                if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                                    throw new IllegalStateException("No notification for type " + message.type);
                                }
                                final Notification notification = NotifyGcmMessage.requireValue(message.notification, "Notification");
                                final Notification.Toast toastNotification = NotifyGcmMessage.requireValue(notification.toast, "Toast");
                                eventTracker.get().logEvent("NotifyMessageDismissed", "Toast", logicData.message.getDataEventContext(),
                                        logicData.message.isPriorityEvents() ? 5 : 1);
                                processActions(toastNotification.dismiss_actions == null ? NotifyGcmMessage.getEmptyActions() : toastNotification.dismiss_actions);
                                break;
                            }
                            case LANDED: {
                                final NotifyGcmMessage message = logicData.message;
                                if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                                    throw new IllegalStateException("No notification for type " + message.type);
                                }
                                final Notification notification = NotifyGcmMessage.requireValue(message.notification, "Notification");
                                final String name = dataBundle.getString("activity_id");
                                if (TextUtils.isEmpty(name)) {
                                    break;
                                }
                                final Map<String, Landing> landingMap = NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                                if (landingMap == null || TextUtils.isEmpty(name)) {
                                    FileLog.e("ERROR", "%s - %s", name, landingMap);
                                    throw new NotifyGcmMessage.IllegalContentException("Landing must be configured");
                                }

                                final Notification.Landing currentLanding;
                                if (NotifyGcmMessage.Notification.Landing.Type.DISMISS.name().equalsIgnoreCase(name)) {
                                    currentLanding = NotifyGcmMessage.getDismissLanding();
                                } else if (NotifyGcmMessage.Notification.Landing.Type.OPEN_MAIN.name().equalsIgnoreCase(name)) {
                                    currentLanding = NotifyGcmMessage.getOpenMainLanding();
                                } else {
                                    currentLanding = landingMap.get(name);
                                    if (currentLanding == null) {
                                        throw new NotifyGcmMessage.IllegalContentException("Landing not found in dictionary");
                                    }
                                }

                                if (currentLanding.type != NotifyGcmMessage.Notification.Landing.Type.ACTIVITY) {
                                    break;
                                }

                                final Notification.Landing.Activity landingTarget = currentLanding.type == NotifyGcmMessage.Notification.Landing.Type.ACTIVITY ? NotifyGcmMessage.requireValue(currentLanding.activity, "Activity") : currentLanding.activity;
                                eventTracker.get().logEvent("NotifyMessageDismissed", "ActivityClose", logicData.message.getDataEventContext(),
                                        logicData.message.isPriorityEvents() ? 5 : 1);
                                // Dismissing the landing screen runs its dismiss_actions. When its
                                // dismiss_landing resolves to OPEN_MAIN, the main screen is also
                                // brought up; other dismiss landings are not opened.
                                processActions(landingTarget.dismiss_actions == null ? NotifyGcmMessage.getEmptyActions() : landingTarget.dismiss_actions);
                                final Map<String, Landing> targetLandingMap = NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                                final Notification.Landing dismissLanding = Notification.resolveLanding(landingTarget.dismiss_landing, targetLandingMap);
                                if (dismissLanding.type == NotifyGcmMessage.Notification.Landing.Type.OPEN_MAIN) {
                                    openMainActivity();
                                }
                                break;
                            }
                            default: {
                                throw new IllegalArgumentException("State is not supported: " + logicData.state);
                            }
                        }
                        return NotifyState.COMPLETED;
                    }
                    case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                        // Argument 0 is read and discarded; the URL is argument 1. Only a click in
                        // LANDED opens it and ends the message. In NOTIFIED the state is kept,
                        // though the bar notification is still cancelled.
                        MessageBusUtils.getArg(msg, Bundle.class, 0);
                        final String url = MessageBusUtils.getArg(msg, String.class, 1);
                        notificationBarManager.get().cancel(logicData.getKey());
                        switch (logicData.state) {
                            case INITIAL:
                            case WAITING_FOR_CONTENT:
                            case WAITING_FOR_EVENT:
                            case READY:
                            case NOTIFIED:
                            case COMPLETED:
                                break;
                            case LANDED: {
                                return openUrl(url);
                            }
                            default: {
                                throw new IllegalArgumentException("State is not supported: " + logicData.state);
                            }
                        }
                        return logicData.state;
                    }
                }
            }

            return logicData.state;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A message without a ttl never expires; otherwise it counts as expired when the settings
     * store's isInRange rejects its issue_time and ttl.
     */
    private boolean isMessageTtlExpired() {
        final NotifyGcmMessage message = logicData.message;
        return message.ttl != null && !settings.get().isInRange(message.issue_time, message.ttl);
    }

    /**
     * Starts this app's launcher activity. When the package has no launch intent or the start
     * fails, a MainActivityError is logged; the result is COMPLETED either way.
     */
    private NotifyState openMainActivity() {
        boolean mainActivityWinOpened = false;
        try {
            final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                mainActivityWinOpened = true;
            } else {
                FileLog.e("NotifyLogic", "Failed to find main activity");
            }
        } catch (Throwable e) {
            FileLog.e("NotifyLogic", "Failed to start main activity", e);
        }

        if (!mainActivityWinOpened) {
            eventTracker.get().logEvent("NotifyMessageErrorType", "MainActivityError",
                    logicData.message.getDataEventContext(), logicData.message.isPriorityEvents() ? 5 : 1);
        }

        return NotifyState.COMPLETED;
    }

    /**
     * Queues one content request per registered URL, tagged with this logic's key so that
     * handleStateMessage can match the responses. With no URLs there is nothing to wait for, so
     * restoreContent runs directly. A failure while creating or queuing a request completes the
     * message with ContentFormatError.
     */
    private NotifyState downloadContent() {
        if (streams.isEmpty()) {
            return restoreContent();
        }
        try {
            for (String url : streams.keySet()) {
                actionExecutor.execute(requestFactory.createContentRequest(url, logicData.getKey()));
            }
        } catch (Throwable e) {
            FileLog.e("NotifyLogic", "Failed to download content", e);
            eventTracker.get().logEvent("NotifyMessageErrorType", "ContentFormatError",
                    logicData.message.getDataEventContext(), logicData.message.isPriorityEvents() ? 5 : 1);
            return NotifyState.COMPLETED;
        }

        return NotifyState.WAITING_FOR_CONTENT;
    }

    /**
     * Entry point after injection: registers the image URLs this message needs, then computes and
     * applies the first state. For a NOTIFICATION the keys are the toast icon (or the big image
     * when there is no icon), the big image, and the top and main images of every ACTIVITY landing
     * template. Empty URLs are skipped, and duplicates collapse into one key.
     */
    public final void init() {
        final NotifyGcmMessage message = logicData.message;
        try {
            switch (message.type) {
                case NOTIFICATION: {
                    if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                        throw new IllegalStateException("No notification for type " + message.type);
                    }
                    final Notification notification = NotifyGcmMessage.requireValue(message.notification, "Notification");
                    final Notification.Toast toastNotification = NotifyGcmMessage.requireValue(notification.toast, "Toast");

                    // If icon_url is empty, the big image also serves as the icon, so the same URL
                    // is put here and again below. Example: an empty icon and big image u register
                    // only the key u.
                    if (!TextUtils.isEmpty(TextUtils.isEmpty(toastNotification.icon_url) ? toastNotification.big_image_url : toastNotification.icon_url)) {
                        streams.put(TextUtils.isEmpty(toastNotification.icon_url) ? toastNotification.big_image_url : toastNotification.icon_url, null);
                    }

                    if (!TextUtils.isEmpty(toastNotification.big_image_url)) {
                        streams.put(toastNotification.big_image_url, null);
                    }

                    final Map<String, Landing> landingMap = NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                    for (Notification.Landing nativeTarget : landingMap.values()) {
                        switch (nativeTarget.type) {
                            case ACTIVITY: {
                                final Notification.Landing.Activity activityInfo = nativeTarget.type == Notification.Landing.Type.ACTIVITY ? NotifyGcmMessage.requireValue(nativeTarget.activity, "Activity") : nativeTarget.activity;
                                final Notification.Landing.Template template = NotifyGcmMessage.requireValue(activityInfo.template, "Template");
                                if (!TextUtils.isEmpty(template.top_image_url)) {
                                    streams.put(template.top_image_url, null);
                                }

                                if (!TextUtils.isEmpty(template.image_url)) {
                                    streams.put(template.image_url, null);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }

                    break;
                }
                // FETCH_CONTENT registers no URLs, so the first state step goes straight through
                // downloadContent to restoreContent.
                case FETCH_CONTENT: {
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Type is not supported: " + message.type);
                }
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            FileLog.e("NotifyLogic", "Failed to init logic", e);
            eventTracker.get().logEvent("NotifyMessageErrorType", "InitError",
                    logicData.message.getDataEventContext(), logicData.message.isPriorityEvents() ? 5 : 1);
            switchState(NotifyState.COMPLETED);
        }

        switchState(handleStateMessage(null, null));
    }

    /**
     * Bus entry point. Server results and user actions are turned into a state through
     * handleStateMessage and applied, and the return value tells whether the state changed.
     * Landing-screen and bar-manager events are handled directly; unknown message types return
     * false.
     */
    @Override
    public final boolean handleMessage(@NonNull Message msg) {
        final BusMessageType type = MessageBusUtils.getType(msg, "NotifyLogic");
        switch (type) {
            case SERVER_ACTION_RESULT:
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_REMOVED: {
                return switchState(handleStateMessage(type, msg));
            }

            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION:
            case NOTIFY_MANAGER_URL_CLICK_ACTION:
            case NOTIFY_MANAGER_BUTTON_ACTION: {
                return switchState(handleStateMessage(type, msg));
            }

            case NOTIFY_MANAGER_REQUEST_DATA: {
                // The callback is argument 1. The landing screen gets the message and this logic's
                // bitmap loader only while the state is LANDED, and null for both otherwise.
                final NotifyCallback callback = MessageBusUtils.getArg(msg, NotifyCallback.class, 1);
                if (logicData.state != NotifyState.LANDED) {
                    callback.deliver(null, null);
                } else {
                    callback.deliver(logicData.message, bitmapLoader);
                }
                return true;
            }

            case NOTIFY_MANAGER_LANDING_RENDER_FAILED: {
                eventTracker.get().logEvent("NotifyMessageErrorType", "LandingRenderError",
                        logicData.message.getDataEventContext(), logicData.message.isPriorityEvents() ? 5 : 1);
                // A render failure and a user block both end the message at once, whatever its
                // state.
                switchState(NotifyState.COMPLETED);
                return true;
            }

            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                eventTracker.get().logEvent("NotifyMessageErrorType", "BlockedByUser",
                        logicData.message.getDataEventContext(), logicData.message.isPriorityEvents() ? 5 : 1);
                switchState(NotifyState.COMPLETED);
                return true;
            }

            case NOTIFY_MANAGER_LANDING_CLOSED: {
                // With notify_keep_activity set, closing the landing screen from LANDED rebuilds
                // the toast if notify_keep_toast is also set, and completes otherwise; any other
                // state is left unchanged. Without notify_keep_activity, closing ends every
                // unfinished message as ActivityHide.
                if (settings.get().hasKey("notify_keep_activity")) {
                    if (logicData.state == NotifyState.LANDED) {
                        NotifyState closeState = logicData.state;
                        if (settings.get().hasKey("notify_keep_toast")) {
                            FileLog.v("NotifyLogic", "Try restore toast notification (toast: %s)", false);
                            eventTracker.get().logEvent("NotifyMessageRestoreStarted", "Activity", logicData.message.getDataEventContext(),
                                    logicData.message.isPriorityEvents() ? 5 : 1);
                            closeState = restoreContent();
                        } else {
                            FileLog.d("NotifyLogic", "Toast restore is disabled (drop notification)");
                            closeState = NotifyState.COMPLETED;
                        }
                        // Returns whether the state really changed, while the other branches of
                        // this case return true.
                        return switchState(closeState);
                    }
                } else if (logicData.state != NotifyState.COMPLETED) {
                    eventTracker.get().logEvent("NotifyMessageDismissed", "ActivityHide", logicData.message.getDataEventContext(),
                            logicData.message.isPriorityEvents() ? 5 : 1);
                    switchState(NotifyState.COMPLETED);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Decodes images from the streams map and keeps the decoded bitmaps in the shared static cache
     * by URL.
     */
    private final class BitmapLoader implements ImageLoader {

        @Override
        @NonNull
        public final Bitmap loadBitmap(@NonNull final String url) throws IOException {
            // The streams map and the static cache are used without locking, so this thread check
            // keeps access on the dispatcher; loadBitmapAsync is the route for other threads.
            if (!apiManager.getDispatcher().isCurrentThread()) {
                throw new IllegalStateException("This method must be called from the dispatcher thread.");
            }

            if (bitmapCache == null) {
                bitmapCache = new BitmapCache(NotifyLogic.this);
            }

            Bitmap bitmap = bitmapCache.get(url);
            if (bitmap == null) {
                InputStream stream = streams.get(url);
                // Only URLs registered in init() whose content is already present have a stream;
                // any other URL fails instead of being downloaded on demand.
                if (stream == null) {
                    throw new IOException("Image must be preset for url: " + url);
                }

                FileLog.v("NotifyLogic", "Decode from stream: %s, logic: %s logic object: %s, for url: %s", stream, logicData.getKey(), NotifyLogic.this, url);
                // a stream consumed by an earlier decode is rewound or reopened from the disk cache
                if (stream.available() == 0) {
                    if (stream.markSupported()) {
                        stream.reset();
                    } else if (stream instanceof FileInputStream) {
                        stream.close();
                        stream = contentLoader.get().openStream(url);
                        streams.put(url, stream);
                    }
                }
                // decodeStream returns null when the data is not a decodable image, which becomes
                // an IOException for the caller.
                bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap == null) {
                    throw new IOException("Can't decode an image from url: " + url);
                }

                if (bitmapCache == null) {
                    bitmapCache = new BitmapCache(NotifyLogic.this);
                }
                bitmapCache.put(url, bitmap);
            }

            return bitmap;
        }

        @Override
        public final void loadBitmapAsync(@NonNull final String url, @NonNull final ImageLoader.ImageCallback callback) {
            // Runs loadBitmap on the dispatcher thread and reports to the callback on that thread,
            // with either the decoded bitmap or the IOException.
            apiManager.getDispatcher().post(new Runnable() {
                @Override
                public final void run() {
                    Bitmap bitmap = null;
                    IOException error = null;
                    try {
                        bitmap = loadBitmap(url);
                    } catch (IOException e) {
                        error = e;
                    }
                    callback.onComplete(bitmap, error);
                }
            });
        }
    }
}
