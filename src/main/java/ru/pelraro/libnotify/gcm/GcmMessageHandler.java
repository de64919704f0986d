/*
 * Receives push payloads from a message bus, filters them and dispatches each accepted one by its
 * type. initialize registers for GCM_MESSAGE_RECEIVED. From then on, handleMessage checks the
 * account id and parses the JSON text into a NotifyGcmMessage. It then runs a fixed chain of drop
 * checks: empty push id, mismatched instance id, repeated push id, then expired TTL. Accepted
 * pings trigger a settings update, notifications are validated and reposted on the bus, and direct
 * pushes are broadcast to the app with a status report to the server. The set of seen push ids is
 * the only state kept across calls, and every outcome is reported to the NotificationPlugin at a
 * level chosen per message.
 */
package ru.pelraro.libnotify.gcm;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.libnotify.api.ApiStateStore;
import ru.pelraro.libnotify.api.ApplicationResourceParams;
import ru.pelraro.libnotify.api.NotificationPlugin;
import ru.pelraro.libnotify.requests.ApiRequestFactory;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.Utils;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public final class GcmMessageHandler implements PushModule, MessageHandler {

    /**
     * Supplies the local instance id compared against a message's instance_id; through dagger Lazy
     * it is created on the first get() call.
     */
    private final Lazy<InstanceData> instanceData;
    /**
     * Answers the TTL check through isInRange and supplies, through getValueAt with the current
     * time, the value sent with each push status request.
     */
    private final Lazy<ApiStateStore> ttlChecker;

    // push ids already seen, used to drop duplicates
    private final HashSet<String> handledIds = new HashSet<>();
    /**
     * Builds the push status requests for DIRECT pushes; each one runs through Utils.safeExecute
     * on the executor from actionExecutor.
     */
    private final Lazy<ApiRequestFactory> requestFactory;
    private final Lazy<ActionExecutor> actionExecutor;
    /**
     * Supplies the server id that argument 0 of a bus message must equal before anything is
     * parsed.
     */
    private final ApplicationResourceParams serverIdSource;
    private final MessageBus messageBus;
    /**
     * Receives every status event and the Delivered payload; the last argument of each call is a
     * level from levelForMessage, or 5 where no parsed message level applies.
     */
    private final NotificationPlugin statsLogger;

    @Inject
    GcmMessageHandler(@NonNull MessageBus messageBus,
                      @NonNull ApplicationResourceParams serverIdSource,
                      @NonNull NotificationPlugin statsLogger,
                      @NonNull Lazy<InstanceData> instanceData,
                      @NonNull Lazy<ApiStateStore> ttlChecker,
                      @NonNull Lazy<ActionExecutor> actionExecutor,
                      @NonNull Lazy<ApiRequestFactory> requestFactory) {
        this.messageBus = messageBus;
        this.serverIdSource = serverIdSource;
        this.statsLogger = statsLogger;
        this.instanceData = instanceData;
        this.ttlChecker = ttlChecker;
        this.actionExecutor = actionExecutor;
        this.requestFactory = requestFactory;
    }

    /**
     * Subscribes to GCM_MESSAGE_RECEIVED only, and handleMessage returns false for any other type
     * it is given.
     */
    @Override
    public final void initialize() {
        messageBus.register(Collections.singletonList(BusMessageType.GCM_MESSAGE_RECEIVED), this);
    }

    /**
     * Returns false only for another message type or a foreign server id. Once the payload is for
     * this account it returns true, whether the push was processed, dropped or failed, because
     * every failure is caught and logged as a PushStatus event.
     */
    @Override
    public final boolean handleMessage(@NonNull Message message) {
        switch (MessageBusUtils.getType(message, "NotifyGcmHandler")) {
            case GCM_MESSAGE_RECEIVED:
                final String accountId = MessageBusUtils.getArg(message, String.class, 0);
                // A mismatch returns false before anything is parsed or logged.
                if (!this.serverIdSource.getServerId().equals(accountId)) {
                    return false;
                }
                final String messageText = MessageBusUtils.getArg(message, String.class, 1);
                FileLog.v("NotifyGcmHandler", "gcm message received: %s", messageText);
                try {
                    // Malformed JSON raises JsonParseException, which is reported below as
                    // JsonError; every later check reads fields of the parsed object.
                    final NotifyGcmMessage gcmMessage = JsonParser.fromJson(messageText, NotifyGcmMessage.class);
                    boolean dropMessage = false;
                    String dropReason = null;

                    // getPushId is null when metadata is absent, so a push without metadata is
                    // dropped here; the event is logged at level 5 with no metadata, since there
                    // is none to attach.
                    if (TextUtils.isEmpty(gcmMessage.getPushId())) {
                        dropReason = "notification with empty id";
                        dropMessage = true;

                        statsLogger.logEvent("PushStatus", "EmptyMeta",
                                null, 5);
                    }

                    // An absent or empty instance_id matches any install; only a non-empty id that
                    // differs from InstanceData's id drops the push.
                    if (!dropMessage && !TextUtils.isEmpty(gcmMessage.instance_id)
                            && !TextUtils.equals(gcmMessage.instance_id, instanceData.get().getId())) {
                        dropReason = "notification with not matched instance id";
                        dropMessage = true;

                        statsLogger.logEvent("PushStatus", "InstanceNotMatched", getMetadata(gcmMessage),
                                levelForMessage(gcmMessage));
                    }

                    // add returns false for an id already in the set, so the first copy is
                    // processed and every later copy is reported as Duplicate. The id is recorded
                    // before the TTL check, so a resend of an expired push is counted as a
                    // duplicate rather than as TtlExpired.
                    if (!dropMessage && !this.handledIds.add(gcmMessage.getPushId())) {
                        statsLogger.logEvent("PushStatus", "Duplicate", getMetadata(gcmMessage),
                                levelForMessage(gcmMessage));

                        // Only DIRECT pushes report their status to the server; other types get
                        // just the local event.
                        if (gcmMessage.type == NotifyGcmMessage.MessageType.DIRECT) {
                            Utils.safeExecute("NotifyGcmHandler", this.actionExecutor.get(),
                                    this.requestFactory.get().createPushStatusRequest(gcmMessage.getPushId(),
                                    "Duplicate", this.ttlChecker.get().getValueAt(System.currentTimeMillis())));
                        }
                        FileLog.d("NotifyGcmHandler", "notification dropped as a duplicate");
                        // Returns here instead of setting dropMessage, so a duplicate skips the
                        // error log below and is logged at debug level only.
                        return true;
                    }

                    // Without a ttl no expiry check is made; otherwise ApiStateStore.isInRange
                    // judges issue_time against ttl.
                    if (!dropMessage && gcmMessage.ttl != null && !this.ttlChecker.get().isInRange(gcmMessage.issue_time, gcmMessage.ttl)) {
                        dropReason = "notification ttl expired";
                        dropMessage = true;
                        statsLogger.logEvent("PushStatus", "TtlExpired", getMetadata(gcmMessage),
                                levelForMessage(gcmMessage));

                        if (gcmMessage.type == NotifyGcmMessage.MessageType.DIRECT) {
                            Utils.safeExecute("NotifyGcmHandler", this.actionExecutor.get(),
                                    this.requestFactory.get().createPushStatusRequest(gcmMessage.getPushId(),
                                    "TtlExpired", this.ttlChecker.get().getValueAt(System.currentTimeMillis())));
                        }
                    }

                    if (!dropMessage) {
                        // Records the local receipt time on the message object, which the
                        // NOTIFICATION branch then posts on the bus.
                        gcmMessage.timestamp = System.currentTimeMillis();

                        final Map<String, Object> tags = new HashMap<>();
                        tags.put("PushReceivedType", gcmMessage.type);
                        tags.put("PushStatus", "Delivered");
                        // Delivered is logged before the type dispatch, so a push that then fails
                        // validation in its branch is counted as delivered and also gets a
                        // FormatError.
                        statsLogger.processPayload(tags, getMetadata(gcmMessage), levelForMessage(gcmMessage));

                        // A null type throws NullPointerException from this switch, which the
                        // Throwable catch reports as GeneralError.
                        switch (gcmMessage.type) {
                            case PING:
                                FileLog.v("NotifyGcmHandler", "process ping message: %s", messageText);
                                statsLogger.logEvent("PushStatus", "PingReceived",
                                        gcmMessage.getPushId(), levelForMessage(gcmMessage));
                                // A ping carries no content; it only asks, through the bus, for an
                                // immediate settings update.
                                this.messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, null));
                                break;
                            case NOTIFICATION:
                                FileLog.v("NotifyGcmHandler", "process notification");
                                if (gcmMessage.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                                    throw new IllegalStateException("No notification for type " + gcmMessage.type);
                                }

                                // Notification, toast and landing map must all be present. A
                                // missing one throws IllegalContentException, which is caught
                                // below as FormatError, and nothing is posted.
                                final NotifyGcmMessage.Notification notification = NotifyGcmMessage.requireSet(gcmMessage.notification, "Notification");
                                final NotifyGcmMessage.Notification.Toast toast = (NotifyGcmMessage.Notification.Toast) NotifyGcmMessage.requireValue(notification.toast, "Toast");
                                final Map landingMap = (Map) NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                                // The toast's landing name picks the landing: "dismiss" and
                                // "open_main" map to shared built-in landings, and any other name
                                // must be a key of the landing map.
                                final NotifyGcmMessage.Notification.Landing landing =
                                        NotifyGcmMessage.Notification.resolveLanding(toast.landing, landingMap);
                                statsLogger.logEvent("PushReceivedLandingType", landing.type, getMetadata(gcmMessage),
                                        levelForMessage(gcmMessage));
                                // Only a fully validated notification reaches the bus, carrying
                                // the whole parsed message with its timestamp set.
                                this.messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, gcmMessage));
                                break;
                            case DIRECT:
                                FileLog.v("NotifyGcmHandler", "process direct push");
                                if (gcmMessage.type != NotifyGcmMessage.MessageType.DIRECT) {
                                    throw new IllegalStateException("No direct for type " + gcmMessage.type);
                                }
                                final NotifyGcmMessage.Direct direct = NotifyGcmMessage.requireSet(gcmMessage.direct, "Direct");
                                HashMap<String, String> params = new HashMap<>();
                                // Missing direct data or empty content throws before the
                                // broadcast, so no Delivered status is sent for such a push.
                                params.put("direct_push_payload", NotifyGcmMessage.requireNotEmpty(direct.content, "Content"));
                                params.put("direct_push_id", gcmMessage.getPushId());
                                // The boolean result only decides between Handled and Unhandled in
                                // the log; the Delivered status below is sent either way.
                                boolean handled = instanceData.get().sendApplicationBroadcast("ru.pelraro.libnotify.direct_push", params);
                                FileLog.d("NotifyGcmHandler", "direct push handled result: %s", handled);

                                statsLogger.logEvent("DirectPushStatus", handled ? "Handled" : "Unhandled",
                                        getMetadata(gcmMessage), levelForMessage(gcmMessage));

                                Utils.safeExecute("NotifyGcmHandler", this.actionExecutor.get(),
                                        this.requestFactory.get().createPushStatusRequest(gcmMessage.getPushId(),
                                        "Delivered", this.ttlChecker.get().getValueAt(System.currentTimeMillis())));
                                break;
                            case FETCH_CONTENT:
                                // content fetch pushes are accepted but not processed
                                break;
                            default:
                                // Reached by any enum constant without a case; the exception is
                                // caught below as GeneralError.
                                throw new IllegalArgumentException("unexpected message type " + gcmMessage.type);
                        }
                    } else {
                        // Every drop except a duplicate ends here with its reason; the matching
                        // event was already logged when the reason was set.
                        FileLog.e("NotifyGcmHandler", dropReason);
                    }
                    return true;
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    FileLog.e("NotifyGcmHandler", "failed to process server notification with illegal format", e);
                    statsLogger.logEvent("PushStatus", "FormatError", null, 5);
                } catch (JsonParseException e) {
                    FileLog.e("NotifyGcmHandler", "failed to process server notification with unexpected json", e);
                    statsLogger.logEvent("PushStatus", "JsonError", null, 5);
                } catch (Throwable e) {
                    DebugUtils.safeThrow("NotifyGcmHandler", "failed to process server notification", e);
                    statsLogger.logEvent("PushStatus", "GeneralError", null, 5);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Gives level 5 when there is no message or the push asks for immediate events
     * (send_events_immediately == 1), and 1 otherwise. For example, a value of 0 or null gives 1.
     * NotifyGcmMessage.isPriorityEvents tests the same field.
     */
    private int levelForMessage(NotifyGcmMessage gcmMessage) {
        return gcmMessage == null
                || (gcmMessage.send_events_immediately != null
                && gcmMessage.send_events_immediately == 1)
                ? 5
                : 1;
    }

    @Nullable
    private String getMetadata(NotifyGcmMessage gcmMessage) {
        if (gcmMessage.metadataText == null
                && gcmMessage.metadata != null) {
            gcmMessage.metadataText = gcmMessage.metadata
                    .toString();
        }
        return gcmMessage.metadataText;
    }
}
