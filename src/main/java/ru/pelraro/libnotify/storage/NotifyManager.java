/*
 * Owns the live NotifyLogic objects, one per push id, kept in a HashMap and mirrored in a
 * NotifyLogicContainer, and routes message-bus events to them. initialize() registers for the bus
 * types and rebuilds logics from storage, dropping completed ones. handleMessage creates a logic
 * for each new NOTIFICATION push, forwards per-notification events by id, sends server action
 * results to every logic, and removes or re-saves an entry when a logic reports a state change.
 * Entries are added to and removed from the map and the storage together.
 */
package ru.pelraro.libnotify.storage;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.libnotify.api.NotificationComponent;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageBusUtils.TraceType;
import ru.pelraro.notify.core.utils.components.MessageHandler;

import static android.text.TextUtils.isEmpty;
import static ru.pelraro.notify.core.utils.components.BusMessageType.*;

public final class NotifyManager implements NotifyManagerApi, MessageHandler {
    private static final String MESSAGE_SOURCE = "NotifyManager";
    /**
     * In-memory logics keyed by push id; its keys match the non-completed records in logicStorage.
     */
    private final Map<String, NotifyLogic> notifications = new HashMap<>();
    private final MessageBus messageBus;
    private final ApplicationStartConfig startConfig;
    private final NotificationComponent logicApi;
    private final NotifyLogicContainer logicStorage;

    @Inject
    NotifyManager(@NonNull final MessageBus messageBus,
                  @NonNull final KeyValueStorage keyValueStorage,
                  @NonNull final ApplicationStartConfig startConfig,
                  @NonNull final NotificationComponent logicApi) {
        this.messageBus = messageBus;
        this.startConfig = startConfig;
        this.logicApi = logicApi;
        this.logicStorage = new NotifyLogicContainer(keyValueStorage);
    }

    @Override
    public final boolean handleMessage(@NonNull final Message message) {
        // Starts true so the AND in the server action case stays true only when every logic
        // returns true.
        boolean result = true;
        final BusMessageType type = MessageBusUtils.getType(
                message, MESSAGE_SOURCE, startConfig.isDebugMode() ? TraceType.EXTENDED : TraceType.NONE
        );
        switch (type) {
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED: {
                final NotifyGcmMessage messageArg = MessageBusUtils.getArg(message, NotifyGcmMessage.class);
                FileLog.v(MESSAGE_SOURCE, "handle message %s", messageArg);
                // Only NOTIFICATION creates a logic and FETCH_CONTENT is consumed as is; any other
                // type is logged and falls out of this switch to the return false below.
                switch (messageArg.type) {
                    case NOTIFICATION: {
                        // A push id already in the map is rejected, so a redelivered push neither
                        // creates a second logic nor overwrites its stored record.
                        if (notifications.containsKey(messageArg.getPushId())) {
                            FileLog.d(MESSAGE_SOURCE, "Notification %s has been already added", messageArg);
                            return false;
                        }
                        final NotifyLogicData data = new NotifyLogicData(messageArg);
                        final NotifyLogic notificationLogic = new NotifyLogic(data);
                        // Fields are injected before init() so the logic starts with its
                        // collaborators set; the record is saved and mapped under the same key
                        // before init() runs.
                        logicApi.inject(notificationLogic);
                        logicStorage.put(data.getKey(), data);
                        notifications.put(data.getKey(), notificationLogic);
                        notificationLogic.init();
                        return true;
                    }
                    case FETCH_CONTENT:
                        //nothing to do here
                        return true;
                    default:
                        FileLog.d(MESSAGE_SOURCE, "This type %s is not supported", messageArg);
                }
            }
            // Reached only by push types that are not supported.
            return false;
            case NOTIFY_MANAGER_LANDING_CLOSED: {
                final Bundle args = MessageBusUtils.getArg(message, Bundle.class);
                final String notificationId = args.getString("notification_id");
                // A missing or empty id returns false without a lookup; an unknown id is logged as
                // an error and also returns false.
                if (isEmpty(notificationId)) {
                    return false;
                }
                final NotifyLogic notifyLogic = notifications.get(notificationId);
                if (notifyLogic == null) {
                    FileLog.e(MESSAGE_SOURCE, "Notification with id %s not found", notificationId);
                    return false;
                }
                return notifyLogic.handleMessage(message);
            }
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                final Bundle args = MessageBusUtils.getArg(message, Bundle.class);
                final String notificationId = args.getString("notification_id");
                final NotifyLogic notifyLogic = notifications.get(notificationId);
                if (notifyLogic == null || isEmpty(notificationId)) {
                    return false;
                }
                // The logic sees the dismiss first; the entry is then removed from the map and the
                // storage whatever the logic returned, and that return value is passed back.
                final boolean handled = notifyLogic.handleMessage(message);
                // remove returns non-null only if the entry existed, so the storage is touched
                // only for a mapped id.
                if (notifications.remove(notificationId) != null) {
                    logicStorage.remove(notificationId);
                    FileLog.v(MESSAGE_SOURCE, "Notification with id %s removed", notificationId);
                }
                return handled;
            }
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED: {
                final String notificationId = MessageBusUtils.getArg(message, String.class);
                if (isEmpty(notificationId)) {
                    return false;
                }
                final NotifyLogic notifyLogic = notifications.get(notificationId);
                if (notifyLogic == null) {
                    FileLog.e(MESSAGE_SOURCE, "Notification with id %s not found", notificationId);
                    return false;
                }
                return notifyLogic.handleMessage(message);
            }
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                final String notificationId = MessageBusUtils.getArg(message, String.class);
                if (isEmpty(notificationId)) {
                    return false;
                }
                final NotifyLogic notifyLogic = notifications.get(notificationId);
                if (notifyLogic == null) {
                    FileLog.e(MESSAGE_SOURCE, "Notification with id %s not found", notificationId);
                    return false;
                }
                return notifyLogic.handleMessage(message);
            }
            case NOTIFY_MANAGER_REQUEST_DATA: {
                final String notificationId = MessageBusUtils.getArg(message, String.class, 0);
                if (isEmpty(notificationId)) {
                    return false;
                }
                final NotifyLogic notifyLogic = notifications.get(notificationId);
                if (notifyLogic == null) {
                    FileLog.e(MESSAGE_SOURCE, "Notification with id %s not found", notificationId);
                    return false;
                }
                return notifyLogic.handleMessage(message);
            }
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                final Bundle args = MessageBusUtils.getArg(message, Bundle.class, 0);
                final String notificationId = args.getString("notification_id");
                if (isEmpty(notificationId)) {
                    return false;
                }
                final NotifyLogic notifyLogic = notifications.get(notificationId);
                if (notifyLogic == null) {
                    FileLog.e(MESSAGE_SOURCE, "Notification with id %s not found", notificationId);
                    return false;
                }
                return notifyLogic.handleMessage(message);
            }
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION: {
                final Bundle args = MessageBusUtils.getArg(message, Bundle.class);
                final String notificationId = args.getString("notification_id");
                if (isEmpty(notificationId)) {
                    return false;
                }
                final NotifyLogic notifyLogic = notifications.get(notificationId);
                if (notifyLogic == null) {
                    FileLog.e(MESSAGE_SOURCE, "Notification with id %s not found", notificationId);
                    return false;
                }
                return notifyLogic.handleMessage(message);
            }
            case SERVER_ACTION_REMOVED:
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_RESULT: {
                // With no logics there is nothing to update, so the message counts as not handled.
                if (notifications.isEmpty()) {
                    return false;
                }
                //we have to iterate through all notify logic objects
                final List<NotifyLogic> logics = new LinkedList<>(notifications.values());
                for (final NotifyLogic logic : logics) {
                    // Non-short-circuit &= means each logic gets the message even after one
                    // returns false; for returns true, false, true all three run and the result is
                    // false.
                    result &= logic.handleMessage(message);
                }
            }
            return result;
            // Always returns true, even when the id is unknown. A COMPLETED logic is dropped from
            // the map and the storage; any other state is saved again so the storage follows the
            // in-memory data.
            case NOTIFY_LOGIC_STATE_CHANGED: {
                final String notificationId = MessageBusUtils.getArg(message, String.class);
                final NotifyLogic logic = notifications.get(notificationId);
                if (logic == null) {
                    FileLog.e(MESSAGE_SOURCE, "Notification with id %s not found", notificationId);
                } else {
                    if (logic.logicData.state == NotifyState.COMPLETED) {
                        if (notifications.remove(notificationId) != null) {
                            logicStorage.remove(notificationId);
                            FileLog.v(MESSAGE_SOURCE, "Notification with id %s removed", notificationId);
                        }
                    } else {
                        final NotifyLogic currentLogic = notifications.get(notificationId);
                        if (currentLogic != null) {
                            logicStorage.put(notificationId, currentLogic.logicData);
                            FileLog.v(MESSAGE_SOURCE, "Notification with id %s updated", notificationId);
                        }
                    }
                }
            }
            return true;
            // Clears the map and the storage without passing the reset to the logics.
            case API_RESET:
                notifications.clear();
                logicStorage.clear();
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final void initialize() {
        // Each of the 14 types registered here has a case in handleMessage; a type missing from
        // this list would never reach its case.
        messageBus.register(Arrays.asList(
                NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED,
                NOTIFY_LOGIC_STATE_CHANGED,
                NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                NOTIFY_MANAGER_URL_CLICK_ACTION,
                NOTIFY_MANAGER_LANDING_CLOSED,
                NOTIFY_MANAGER_DISMISS_ACTION,
                NOTIFY_MANAGER_OPEN_ACTION,
                NOTIFY_MANAGER_BUTTON_ACTION,
                NOTIFY_MANAGER_REQUEST_DATA,
                SERVER_ACTION_RESULT,
                SERVER_ACTION_REMOVED,
                SERVER_ACTION_FAILURE,
                NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER,
                API_RESET
        ), this);

        FileLog.v(MESSAGE_SOURCE, "initialize underlying logic array");

        // Rebuilds logics from records saved before, so notifications not completed survive a
        // restart.
        if (!logicStorage.isEmpty()) {
            // A copy is iterated because completed records are removed from logicStorage inside
            // the loop.
            final List<NotifyLogicData> datas = new LinkedList<>(logicStorage.values());
            for (final NotifyLogicData data : datas) {
                // The map starts empty, so this fires on a repeated key, or on a second
                // initialize() call after non-completed records were already restored.
                if (notifications.containsKey(data.getKey())) {
                    throw new IllegalStateException("All notification keys must be unique");
                }
                if (data.state == NotifyState.COMPLETED) {
                    FileLog.v(MESSAGE_SOURCE, "skip completed notification with id: %s", data.getKey());
                    logicStorage.remove(data.getKey());
                } else {
                    // Same inject-then-init order as a new push, but the record is not stored
                    // again because it came from storage.
                    final NotifyLogic logic = new NotifyLogic(data);
                    notifications.put(data.getKey(), logic);
                    logicApi.inject(logic);
                    logic.init();
                }
            }
        }
    }
}
