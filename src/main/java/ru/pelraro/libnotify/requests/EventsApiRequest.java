/*
 * Builds and sends the upload of stored events for one instance. getPostData asks the notification
 * plugin for a batch of events, groups them with EventAggregator, and serializes a JSON body. The
 * body carries device and user headers plus the groups, and the batch is shrunk until the body
 * fits a size limit. The built body and the events it covers are cached in preparedJson and
 * pendingEvents, so a later call whose plugin lookup returns the same list instance reuses them.
 * parseJsonAnswer copies pendingEvents into sentEvents only on an ok response. An empty store
 * becomes a locally created response instead of an error.
 */
package ru.pelraro.libnotify.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.libnotify.api.ApiStateStore;
import ru.pelraro.libnotify.api.ApplicationResourceParams;
import ru.pelraro.libnotify.api.NotificationPlugin;
import ru.pelraro.libnotify.requests.response.EventsApiResponse;
import ru.pelraro.libnotify.storage.callback.EventAggregator;
import ru.pelraro.libnotify.storage.callback.EventAggregator.EventGroup;
import ru.pelraro.libnotify.storage.callback.StorageEvent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceConfig;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public final class EventsApiRequest extends NotifyApiRequest {

    private final ApplicationResourceParams appInfo;

    private final ApiStateStore notifySettings;
    private final NotificationPlugin eventsProvider;
    /**
     * Serialized body from the last successful build; reused only together with pendingEvents, and
     * cleared before every rebuild.
     */
    private byte[] preparedJson;
    /**
     * Events actually placed in preparedJson (the aggregator's processed list), handed back to the
     * plugin as the cached list on the next build.
     */
    private List<StorageEvent> pendingEvents;

    /**
     * Set from pendingEvents when the server answers ok; volatile so another thread reading it
     * sees the latest assignment.
     */
    public volatile List<StorageEvent> sentEvents;

    EventsApiRequest(@NonNull InstanceData instance, @NonNull NetworkManager manager,
                     @NonNull ApplicationResourceParams application,
                     @NonNull ApplicationModule.ApplicationStartConfig config,
                     @NonNull ApiStateStore state, @NonNull NotificationPlugin provider) {
        // The request data is only the constant name "events"; the body is built later in
        // getPostData rather than stored here.
        super(instance, manager, config, new ConstantRequestData("events", null));
        appInfo = application;
        notifySettings = state;
        eventsProvider = provider;
    }

    @NonNull
    @Override
    public final ResponseBase execute()
            throws IOException, NoSuchAlgorithmException, ClientException, ServerException {
        return executeWithFallback();
    }

    @NonNull
    private EventsApiResponse executeWithFallback()
            throws IOException, NoSuchAlgorithmException, ClientException, ServerException {
        try {
            // getPostData throws EmptyEventsException when no events are available, and that
            // reaches here from the base execution; any other failure propagates.
            return (EventsApiResponse) super.execute();
        } catch (EmptyEventsException e) {
            // Nothing to upload is answered with a response created locally for this request
            // instead of an error.
            return EventsApiResponse.createForRequest(this);
        }
    }

    @Override
    protected final String getMethodName() {
        // Yields, for example, "instance/abc/events" when the instance id is "abc".
        return String.format("%s/%s/%s", "instance", instanceData.getId(), "events");
    }

    /**
     * Appends a "groups" array with one object per group, each holding its session ids, session
     * count, time interval and per-event objects; optional event fields are written only when
     * present, so absent values are left out rather than sent as null.
     */
    private static void putGroups(@NonNull JSONObject json, @NonNull Collection<EventGroup> groups)
            throws JSONException {
        final JSONArray groupsArray = new JSONArray();
        json.put("groups", groupsArray);
        for (final EventGroup group : groups) {
            final JSONObject groupJson = new JSONObject();
            groupsArray.put(groupJson);
            final JSONArray sessionsArray = new JSONArray();
            // Only the map's values are sent as session ids; its keys are dropped.
            for (final String sessionId : group.sessions.values()) {
                sessionsArray.put(sessionId);
            }
            groupJson.put("sessions", sessionsArray);
            groupJson.put("session_count", group.sessions.size());
            final JSONObject intervalObject = new JSONObject();
            groupJson.put("interval", intervalObject);
            intervalObject.put("from", group.from);
            intervalObject.put("to", group.to);
            final JSONArray eventsArray = new JSONArray();
            groupJson.put("events", eventsArray);
            for (final StorageEvent event : group.events) {
                final JSONObject eventJson = new JSONObject();
                eventsArray.put(eventJson);
                eventJson.put("name", event.name);
                if (event.value != null) {
                    eventJson.put("value", event.value);
                }
                // Both type and storage are derived from the same event.flags value.
                eventJson.put("type", StorageEvent.isInternal(event.flags) ? "internal" : "user");
                eventJson.put("storage", StorageEvent.isProperty(event.flags) ? "property" : "event");
                // A zero or negative timestamp means none and leaves last_ts out.
                if (event.lastTimestamp > 0) {
                    eventJson.put("last_ts", event.lastTimestamp);
                }
                eventJson.put("count", event.count);
                if (event.sum != null) eventJson.put("sum", event.sum);
                if (event.max != null) eventJson.put("max", event.max);
                if (event.min != null) eventJson.put("min", event.min);
                if (!TextUtils.isEmpty(event.lastSession)) eventJson.put("last_session", event.lastSession);
                final String metadata = event.metadata;
                if (!TextUtils.isEmpty(metadata)) {
                    // Metadata that parses as a JSON object is embedded as an object; anything
                    // else, such as plain text, falls back to the raw string.
                    try {
                        eventJson.put("metadata", new JSONObject(metadata));
                    } catch (JSONException ignored) {
                        eventJson.put("metadata", metadata);
                    }
                }
            }
        }
    }

    // Returns the debug override stored under the key, or the default value when there is none.
    @Nullable
    private static Object debugString(@NonNull String key, @Nullable Object defaultValue,
                                      @NonNull KeyValueStorage debugSettings) {
        final Object value = debugSettings.getValue(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Reads the override through the storage's long accessor with a null default, falling back to
     * defaultValue when that yields null.
     */
    @Nullable
    private static Object debugLong(@NonNull String key, @Nullable Object defaultValue,
                                    @NonNull KeyValueStorage debugSettings) {
        final Long value = debugSettings.getLongValue(key, null);
        return value != null ? value : defaultValue;
    }

    /**
     * Throws IllegalArgumentException, not ClientException, so a missing header value escapes the
     * JSON error handling in getPostData.
     */
    @NonNull
    private static Object requireNotNull(@Nullable Object value, @NonNull String name) {
        if (value == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", name));
        }
        return value;
    }

    @Nullable
    @Override
    protected final byte[] getPostData() throws ClientException {
        // The stored count can only raise the limit: with a count of 800 the plugin is asked for
        // 800 events, with 300 or none it is asked for 500.
        final Integer countObject = notifySettings.getCount();
        int toRequest = 500;
        if (countObject != null) toRequest = Math.max(toRequest, countObject);

        final List<StorageEvent> cachedEvents = pendingEvents;
        // The cached list is handed to the plugin; getting that very instance back means nothing
        // changed since the last build.
        List<StorageEvent> events = eventsProvider.findNotifications(toRequest, cachedEvents);
        if (events.isEmpty()) {
            FileLog.d("EventsApiRequest", "There are no available events for upload");
            throw new EmptyEventsException();
        }

        // Reference comparison, not equals: only the same list object with a built body skips
        // rebuilding.
        if (events == cachedEvents && preparedJson != null) {
            FileLog.v("EventsApiRequest", "Use already prepared json (events (size: %d) are equal)",
                    pendingEvents.size());
            return preparedJson;
        }

        // Cleared before rebuilding so an exception below cannot leave a body that no longer
        // matches the events.
        pendingEvents = null;
        preparedJson = null;

        // Upload limit passed to the aggregator; like the request limit, it has a floor (here 200)
        // and is raised by the stored count.
        int toUpload = 200;
        if (countObject != null) toUpload = Math.max(toUpload, countObject);

        final boolean useAggregation = notifySettings.hasKey("notify_use_aggregation");
        final Long maxValue = notifySettings.getMaxValue();

        // The body must be strictly smaller than 500000 bytes, and each oversized attempt divides
        // the request count by at least 2.
        final int MAX_JSON_SIZE = 500000;
        final int JSON_SIZE_ADJUST = 2;
        final int MAX_COUNT_ATTEMPTS = 100;
        byte[] data;
        LinkedList<StorageEvent> processed;
        Collection<EventGroup> groups;
        // Shrink the requested event count until the serialized body fits the size limit.
        for (int i = 0; i < MAX_COUNT_ATTEMPTS; i++) {
            FileLog.v("EventsApiRequest",
                    "Query events params (to request: %d, to upload: %d, split: %s, aggregation: %s)",
                    toRequest, toUpload, maxValue, useAggregation);
            processed = new LinkedList<>();
            // processed collects the events placed into groups; the other new list passed in is
            // not kept after the call.
            groups = EventAggregator.aggregate(events, processed, new LinkedList<StorageEvent>(),
                    maxValue, toUpload, useAggregation);
            // Events that produce no groups are treated as a programming error and escape as
            // IllegalArgumentException.
            if (groups.isEmpty()) throw new IllegalArgumentException("Groups can't be empty");
            try {
                final JSONObject json = new JSONObject();
                final KeyValueStorage debugSettings = appConfig.getDebugSettings();
                // In debug mode each header value can be overridden from debug settings, keyed by
                // the same name as its JSON field.
                if (appConfig.isDebugMode() && (debugSettings != null)) {
                    final Pair<String, Long> minPair = notifySettings.getMinPair();
                    if (minPair != null) {
                        json.put("last_user_id", debugString("last_user_id", minPair.first, debugSettings));
                        json.put("last_user_login_time", debugLong("last_user_login_time",
                                minPair.second, debugSettings));
                    } else {
                        // Without a known last user the id is an empty string and no login time is
                        // sent, in both branches.
                        json.put("last_user_id", debugString("last_user_id", "", debugSettings));
                    }
                    // system_id is included only when device id tracking is enabled in the stored
                    // settings.
                    if (notifySettings.hasKey("notify_device_id_tracking")) {
                        json.put("system_id", requireNotNull(debugString("system_id",
                                instanceData.getStringProperty(InstanceConfig.PropertyType.SYSTEM_ID),
                                debugSettings), "system_id"));
                    }
                    json.put("application", requireNotNull(debugString("application",
                            appInfo.getName(), debugSettings), "application"));
                    json.put("os_version", requireNotNull(debugString("os_version",
                            instanceData.getStringProperty(InstanceConfig.PropertyType.OS_VERSION),
                            debugSettings), "os_version"));
                    json.put("application_version", requireNotNull(debugString("application_version",
                            instanceData.getStringProperty(InstanceConfig.PropertyType.APP_VERSION),
                            debugSettings), "application_version"));
                    json.put("language", requireNotNull(debugString("language",
                            instanceData.getCurrentLocale().getLanguage(), debugSettings), "language"));
                    // platform is the only header not passed through requireNotNull, so a null
                    // override leaves it out of the JSON.
                    json.put("platform", debugString("platform", "android", debugSettings));
                } else {
                    final Pair<String, Long> minPair = notifySettings.getMinPair();
                    json.put("last_user_id", minPair == null ? "" : minPair.first);
                    if (minPair != null) {
                        json.put("last_user_login_time", minPair.second);
                    }
                    if (notifySettings.hasKey("notify_device_id_tracking")) {
                        json.put("system_id", requireNotNull(
                                instanceData.getStringProperty(InstanceConfig.PropertyType.SYSTEM_ID), "system_id"));
                    }
                    json.put("application", requireNotNull(appInfo.getName(), "application"));
                    json.put("os_version", requireNotNull(
                            instanceData.getStringProperty(InstanceConfig.PropertyType.OS_VERSION), "os_version"));
                    json.put("application_version", requireNotNull(
                            instanceData.getStringProperty(InstanceConfig.PropertyType.APP_VERSION),
                            "application_version"));
                    json.put("language", requireNotNull(instanceData.getCurrentLocale().getLanguage(), "language"));
                    json.put("platform", "android");
                }
                putGroups(json, groups);

                final String jsonString = json.toString();
                // Size is measured in UTF-8 bytes, so non-ASCII text counts for more than its
                // character length.
                data = jsonString.getBytes("UTF-8");
            } catch (JSONException e) {
                throw new ClientException(e);
            } catch (UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), ClientException.ClientReason.DEFAULT);
            }
            // The processed events and the body are cached together, so parseJsonAnswer and later
            // calls see a matching pair.
            if (data.length < MAX_JSON_SIZE) {
                pendingEvents = processed;
                preparedJson = data;
                return preparedJson;
            }
            // Integer ratio raised to at least 2: a 1300000-byte body gives 2, so 500 becomes 250;
            // a 3000000-byte body gives 6, so 500 becomes 83.
            int scale = data.length / MAX_JSON_SIZE;
            scale = Math.max(scale, JSON_SIZE_ADJUST);
            toRequest /= scale;
            // Reaching zero means even a single event cannot fit, so building stops.
            if (toRequest == 0) {
                throw new ClientException("Failed to adjust json size", ClientException.ClientReason.DEFAULT);
            }
            // Re-queried without the cache, since the previous list produced a body that was too
            // large.
            final List<StorageEvent> filtered = eventsProvider.findNotifications(toRequest, null);
            if (filtered.isEmpty()) {
                FileLog.d("EventsApiRequest", "There are no available events for upload");
                throw new EmptyEventsException();
            }
            events = filtered;
            FileLog.d("EventsApiRequest", "Json data size: %d (max: %d, max count: %d)",
                    data.length, MAX_JSON_SIZE, toRequest);
        }
        // Reached only after 100 oversized attempts, each with a smaller count.
        throw new ClientException("Failed to adjust json size (after all iterations)",
                ClientException.ClientReason.DEFAULT);
    }

    @Override
    protected final ResponseBase parseJsonAnswer(String data) {
        final EventsApiResponse response = JsonParser.fromJson(data, EventsApiResponse.class);
        // pendingEvents holds the events in the body just sent, so only an ok answer marks them as
        // sent.
        if (response.isOk()) sentEvents = pendingEvents;
        return response;
    }

    /**
     * Marker subclass that lets executeWithFallback tell "nothing to upload" apart from other
     * client failures.
     */
    private static class EmptyEventsException extends ClientException {
        EmptyEventsException() {
            super("No data for events request provided", ClientException.ClientReason.DEFAULT);
        }
    }
}
