/*
 * Tracks whether the app is in the foreground or background by handling message-bus messages about
 * activity starts and stops. It rotates the current AppSession on state changes, on expiry and on
 * reset. Started activities are kept in a set. When the last one stops, a check is queued for 10 s
 * later, and if the set is still empty then, the session switches to background. Every new session
 * gets a delayed expiry check, 30 min for foreground and 1 h for background. A finished session is
 * posted as STATE_CHANGED, and APP_OPENED is posted on a background-to-foreground switch.
 * initialize() must run first so the bus delivers these messages to handleMessage.
 */
package ru.pelraro.libnotify.api;

import static ru.pelraro.notify.core.utils.components.BusMessageType.API_RESET;
import static ru.pelraro.notify.core.utils.components.BusMessageType.APP_STATE_TRACKER_ACTIVITY_STARTED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.APP_STATE_TRACKER_APP_OPENED;
import static ru.pelraro.notify.core.utils.components.BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION;
import static ru.pelraro.notify.core.utils.components.BusMessageType.APP_STATE_TRACKER_CHECK_STATE;
import static ru.pelraro.notify.core.utils.components.BusMessageType.APP_STATE_TRACKER_STATE_CHANGED;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.getArg;
import static ru.pelraro.notify.core.utils.components.MessageBusUtils.getType;

import android.app.Activity;
import android.os.Message;
import android.support.annotation.NonNull;

import dagger.Lazy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * The current session and the activity set are changed only inside handleMessage and
 * changeSession.
 */
final class AppStateTracker implements AppSessionProvider, MessageHandler {

    @NonNull
    private final ApiManager apiManager;

    @NonNull
    private final MessageBus messageBus;

    /**
     * Activities that have started and not yet stopped. Because it is a set, a repeated start for
     * the same activity counts once.
     */
    private final Set<Activity> activities = new HashSet<Activity>();

    @NonNull
    private final Lazy<SessionIdGenerator> sessionIdGenerator;

    @Inject
    AppStateTracker(@NonNull ApiManager apiManager,
                    @NonNull MessageBus messageBus,
                    @NonNull Lazy<SessionIdGenerator> sessionIdGenerator) {
        this.apiManager = apiManager;
        this.messageBus = messageBus;
        this.sessionIdGenerator = sessionIdGenerator;
        // The first session is a background one, so the first activity start counts as going to
        // the foreground and posts APP_OPENED.
        this.session = new AppSession(sessionIdGenerator, false);
    }

    @Override
    public void initialize() {
        // Only these five types are registered. STATE_CHANGED and APP_OPENED are posted by this
        // class, not handled by it.
        messageBus.register(Arrays.asList(
                APP_STATE_TRACKER_ACTIVITY_STARTED,
                APP_STATE_TRACKER_ACTIVITY_STOPPED,
                APP_STATE_TRACKER_CHECK_STATE,
                APP_STATE_TRACKER_CHECK_SESSION_DURATION,
                API_RESET
        ), this);
    }

    @Override
    public AppSession getSession() {
        return session;
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (getType(message, "AppStateTracker")) {
            case APP_STATE_TRACKER_ACTIVITY_STARTED: {
                final Activity activity = getArg(message, Activity.class);
                activities.add(activity);

                // The foreground state comes from the session, not the activity set. So a start
                // within 10 s of the last stop keeps the current foreground session.
                final boolean inBackground = !session.foreground;
                // Drops any queued CHECK_STATE message, matched by its ordinal used as the message
                // what, so the 10 s background check from the last stop never fires.
                apiManager.getDispatcher().removeMessages(APP_STATE_TRACKER_CHECK_STATE.ordinal());
                if (inBackground) {
                    AppSession newSession = new AppSession(sessionIdGenerator, true);
                    final AppSession previousSession = session;
                    changeSession(newSession);

                    // Swaps the old session's expiry timer for one bound to the new session. The
                    // delay here is always 30 min because newSession is foreground.
                    apiManager.getDispatcher().removeMessages(APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                    apiManager.getDispatcher().sendMessageDelayed(
                            MessageBusUtils.createOneArg(APP_STATE_TRACKER_CHECK_SESSION_DURATION, newSession),
                            newSession.foreground ? 1800000 /* 30 min */ : 3600000 /* 1 hour */
                    );

                    final long diffNanos = System.nanoTime() - previousSession.startNanos;
                    if (diffNanos < 0L) {
                        throw new IllegalArgumentException("Diff can't be less than zero");
                    }
                    final long diffMs = diffNanos / 1000000L;
                    // Previous sessions shorter than 10 s are logged only, not posted. For
                    // example, a 4 s background gap between two foreground periods produces no
                    // STATE_CHANGED.
                    if (diffMs < 10000) {
                        FileLog.v("AppStateTracker", "Skip short session change (previous: %s, current: %s)", previousSession, session);
                    } else {
                        FileLog.v("AppStateTracker", "Went foreground (previous: %s, current: %s)", previousSession, session);
                        // Posts the finished previous session, not the new one.
                        messageBus.post(MessageBusUtils.createOneArg(
                                APP_STATE_TRACKER_STATE_CHANGED,
                                previousSession
                        ));
                    }
                } else {
                    FileLog.v("AppStateTracker", "Still in foreground: %s", session);
                }
                return true;
            }
            case APP_STATE_TRACKER_ACTIVITY_STOPPED: {
                final Activity activity = getArg(message, Activity.class);
                activities.remove(activity);

                // Only the stop that empties the set queues a check. Any pending check is removed
                // first, so the 10 s window restarts from this stop.
                if (activities.isEmpty()) {
                    apiManager.getDispatcher().removeMessages(APP_STATE_TRACKER_CHECK_STATE.ordinal());
                    apiManager.getDispatcher().sendMessageDelayed(
                            MessageBusUtils.createOneArg(APP_STATE_TRACKER_CHECK_STATE, null),
                            10000 /* 10 seconds */
                    );
                }
                return true;
            }
            case APP_STATE_TRACKER_CHECK_STATE: {
                // Both conditions are checked again when the delayed message arrives. Only a
                // foreground session with no started activities becomes a background one.
                if (session.foreground && activities.isEmpty()) {
                    final AppSession previousSession = session;
                    // The background session starts when this check runs, about 10 s after the
                    // last stop. The previous foreground session's measured length therefore
                    // includes that 10 s.
                    AppSession newSession = new AppSession(sessionIdGenerator, false);
                    changeSession(newSession);

                    apiManager.getDispatcher().removeMessages(APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                    apiManager.getDispatcher().sendMessageDelayed(
                            MessageBusUtils.createOneArg(APP_STATE_TRACKER_CHECK_SESSION_DURATION, newSession),
                            newSession.foreground ? 1800000 /* 30 min */ : 3600000 /* 1 hour */
                    );

                    final long diffNanos = System.nanoTime() - previousSession.startNanos;
                    if (diffNanos < 0L) {
                        throw new IllegalArgumentException("Diff can't be less than zero");
                    }
                    final long diffMs = diffNanos / 1000000L;
                    if (diffMs < 10000) {
                        FileLog.v("AppStateTracker", "Skip short session change (previous: %s, current: %s)", previousSession, session);
                    } else {
                        FileLog.v("AppStateTracker", "Went background (previous: %s, current: %s)", previousSession, session);
                        messageBus.post(MessageBusUtils.createOneArg(
                                APP_STATE_TRACKER_STATE_CHANGED,
                                previousSession
                        ));
                    }
                } else {
                    FileLog.v("AppStateTracker", "Still in background: %s", session);
                }
                return true;
            }
            case APP_STATE_TRACKER_CHECK_SESSION_DURATION: {
                // The timer carries the session it was scheduled for. If that session has since
                // been replaced, the message is ignored.
                final AppSession messageSession = getArg(message, AppSession.class);
                if (session == messageSession) {
                    final long durationNanos = System.nanoTime() - session.startNanos;
                    if (durationNanos < 0L) {
                        throw new IllegalArgumentException("Diff can't be less than zero");
                    }
                    final long durationMillis = durationNanos / 1000000L;
                    // The limit is 1,800,000 ms for a foreground session and 3,600,000 ms for a
                    // background one.
                    if (durationMillis >= (session.foreground ? 1800000 /* 30 min */ : 3600000 /* 1 hour */)) {
                        // The foreground flag is kept, so changeSession posts no APP_OPENED. An
                        // expired session is always posted, with no 10 s minimum.
                        AppSession newSession = new AppSession(sessionIdGenerator, session.foreground);
                        changeSession(newSession);

                        apiManager.getDispatcher().removeMessages(APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                        apiManager.getDispatcher().sendMessageDelayed(
                                MessageBusUtils.createOneArg(APP_STATE_TRACKER_CHECK_SESSION_DURATION, newSession),
                                newSession.foreground ? 1800000 /* 30 min */ : 3600000 /* 1 hour */
                        );

                        FileLog.v("AppStateTracker", "Complete expired session (previous: %s, current: %s)", messageSession, session);
                        messageBus.post(MessageBusUtils.createOneArg(
                                APP_STATE_TRACKER_STATE_CHANGED,
                                messageSession
                        ));
                    } else {
                        // Reschedules for the remaining time. For example, a foreground check
                        // arriving at 1,700,000 ms waits another 100,000 ms. Unlike the other
                        // branches, nothing is removed first.
                        apiManager.getDispatcher().sendMessageDelayed(
                                MessageBusUtils.createOneArg(APP_STATE_TRACKER_CHECK_SESSION_DURATION, messageSession),
                                (session.foreground ? 1800000 /* 30 min */ : 3600000 /* 1 hour */) - durationMillis
                        );
                    }
                }
                return true;
            }
            case API_RESET: {
                // Reset replaces the session with a fresh one that keeps the same foreground flag
                // and restarts the expiry timer. No STATE_CHANGED is posted for the old session.
                AppSession newSession = new AppSession(sessionIdGenerator, session.foreground);
                changeSession(newSession);

                apiManager.getDispatcher().removeMessages(APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                apiManager.getDispatcher().sendMessageDelayed(
                        MessageBusUtils.createOneArg(APP_STATE_TRACKER_CHECK_SESSION_DURATION, newSession),
                        newSession.foreground ? 1800000 /* 30 min */ : 3600000 /* 1 hour */
                );
                return true;
            }
        }

        // Unrecognized message types return false.
        return false;
    }

    /**
     * Never null: it is set in the constructor and is replaced only with new instances through
     * changeSession.
     */
    private AppSession session;

    /**
     * Posts APP_OPENED with the new session only when the state goes from background to
     * foreground. Callers must reschedule the expiry timer themselves.
     */
    private void changeSession(AppSession newSession) {
        AppSession previousSession = session;
        session = newSession;
        if (session.foreground && !previousSession.foreground) {
            messageBus.post(MessageBusUtils.createOneArg(APP_STATE_TRACKER_APP_OPENED, session));
        }
    }
}
