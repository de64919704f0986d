/*
 * Models a push payload: the enums and nested classes the JSON parser fills through their
 * SerializedName keys, plus static validators that throw IllegalContentException when required
 * content is missing or malformed. GcmMessageHandler parses text into this class and reads type,
 * ttl, issue_time and instance_id for its drop checks. While validating, it calls requireSet,
 * requireValue, requireNotEmpty and Notification.resolveLanding. The push id and metadata text are
 * computed lazily from the metadata JSON and cached on the instance. Built-in dismiss and
 * open-main landings are shared static instances rather than entries in a message's landing map.
 */
package ru.pelraro.libnotify.gcm;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.json.SerializedName;

public final class NotifyGcmMessage implements Gsonable {

    /**
     * Checked exception for payloads that parse as JSON but lack required content; the handler
     * reports it as FormatError.
     */
    public static final class IllegalContentException extends Exception {
        public IllegalContentException(String reason) {
            super(reason);
        }
    }

    /**
     * Decides which branch of the handler's dispatch a push takes; the annotations give the
     * lowercase JSON strings, such as "fetch_content" for FETCH_CONTENT.
     */
    public enum MessageType {
        @SerializedName("ping")
        PING,
        @SerializedName("notification")
        NOTIFICATION,
        @SerializedName("direct")
        DIRECT,
        @SerializedName("fetch_content")
        FETCH_CONTENT;
    }

    /**
     * ChannelImportance is a set of int constants rather than an enum, so fields such as channel_importance
     * hold plain ints.
     */
    public static final class ChannelImportance {
        @SerializedName("default")
        public static final int DEFAULT = 1;
        @SerializedName("high")
        public static final int HIGH = 2;
        @SerializedName("low")
        public static final int LOW = 3;

        private static final int[] VALUES = {DEFAULT, HIGH, LOW};

        protected ChannelImportance() {}

        /**
         * Returns a copy so that callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    public enum ApplicationState {
        @SerializedName("any")
        ANY,
        @SerializedName("background")
        BACKGROUND,
        @SerializedName("foreground")
        FOREGROUND;
    }

    /**
     * Payload of a DIRECT push; content must be non-empty and is forwarded to the app as
     * direct_push_payload.
     */
    public static final class Direct implements Gsonable {
        String content;
    }

    public static final class Notification implements Gsonable {

        public static final class Landing implements Gsonable {
            public enum Type {
                @SerializedName("activity")
                ACTIVITY,
                @SerializedName("webview")
                WEB_VIEW,
                @SerializedName("deeplink")
                DEEP_LINK,
                @SerializedName("weblink")
                WEB_LINK,
                @SerializedName("share")
                SHARE,
                @SerializedName("dismiss")
                DISMISS,
                @SerializedName("open_main")
                OPEN_MAIN;
            }

            public static final class Template implements Gsonable {
                public String title;
                public String content;
                public String top_image_url;
                public String image_url;
                public Integer use_round_image;
            }

            public static final class Link implements Gsonable {
                public String url;
            }

            public static final class WebView implements Gsonable {

            }

            public static final class Share implements Gsonable {

            }

            public static final class Activity implements Gsonable {
                /**
                 * Defaults to "DISMISS", which resolveLanding, if given this name, matches
                 * case-insensitively to the built-in dismiss landing.
                 */
                public String dismiss_landing = Type.DISMISS.name();
                public String accent_color;
                public String contrast_color;
                public Template template;
                public Button[] buttons;

                public Action[] open_actions;
                public Action[] dismiss_actions;
            }

            public Type type;
            public Link deeplink;
            public Link weblink;
            public Activity activity;
        }

        public static final class Button implements Gsonable {
            public String icon_name;
            public String text;
            public String landing;
            public Action[] actions;
        }

        public static final class Toast implements Gsonable {
            public String icon_name;
            public String icon_url;
            public String landing;
            public String accent_color;
            public String title;
            public String content;
            public String public_title;
            public String public_content;
            public String big_content;
            public String big_image_url;

            public Button[] buttons;
            public Action[] open_actions;
            public Action[] dismiss_actions;
        }

        public static final class Action implements Gsonable {
            public enum ActionType {
                @SerializedName("event")
                EVENT,
                @SerializedName("callback")
                CALLBACK;
            }

            public String name;
            public String value;
            public ActionType type;
        }

        /**
         * Holds a ChannelImportance int and stays HIGH (2) unless the payload sets another.
         */
        public int channel_importance = ChannelImportance.HIGH;
        public String channel_name;
        public String channel_description;
        public ApplicationState required_application_state = ApplicationState.ANY;

        /**
         * Named landings that resolveLanding looks up by Toast.landing; dismiss and open_main need
         * no entry here.
         */
        public Map<String, Landing> landing;
        public Toast toast;

        public String group_id;
        public String group_name;
        public String channel_id;

        public Integer use_sound;
        public Integer use_vibration;
        public Integer use_led;
        public String led_color;
        public Long min_application_state_time;

        /**
         * Throws when the map is null or the name is empty. "dismiss" or "DISMISS" returns the
         * shared DISMISS landing, and open_main works the same way; any other name must be a map
         * key. For example, name "promo" with map {promo: L} returns L, while a map without
         * "promo" throws "Landing not found in dictionary".
         */
        public static Landing resolveLanding(String landingName, Map landingMap) throws IllegalContentException {
            if (landingMap == null || TextUtils.isEmpty(landingName)) {
                FileLog.e("ERROR", "%s - %s", landingName, landingMap);
                throw new IllegalContentException("Landing must be configured");
            }
            final String name = landingName;
            if (Landing.Type.DISMISS.name().equalsIgnoreCase(name)) {
                return NotifyGcmMessage.getDismissLanding();
            } else if (Landing.Type.OPEN_MAIN.name().equalsIgnoreCase(name)) {
                return NotifyGcmMessage.getOpenMainLanding();
            }
            // The map is raw, so a value that is not a Landing fails here with ClassCastException
            // rather than IllegalContentException.
            Landing landing = (Landing) landingMap.get(name);
            if (landing == null) {
                throw new IllegalContentException("Landing not found in dictionary");
            }
            return landing;
        }
    }

    /**
     * When null, the handler skips its expiry check; otherwise ApiStateStore checks it together
     * with issue_time.
     */
    public Long ttl;
    public long issue_time;
    /**
     * Optional target install; when empty, the handler accepts the push on any instance.
     */
    String instance_id;
    Direct direct;
    public Notification notification;
    /**
     * Stays zero until the handler accepts the push and stores the local receipt time in
     * milliseconds.
     */
    public long timestamp = 0;
    /**
     * Source of both the push id and the metadata text attached to events.
     */
    public JSONObject metadata;
    /**
     * Cache of metadata.toString(), filled lazily by GcmMessageHandler.getMetadata and getDataEventContext.
     */
    public transient String metadataText;
    public Integer send_events_immediately;

    /**
     * Shared single instances returned for the built-in landings, with types set in the static
     * block below; any change a caller makes to one is seen by every message.
     */
    private static final Notification.Landing DISMISS = new Notification.Landing();
    private static final Notification.Landing OPEN_MAIN = new Notification.Landing();

    static {
        DISMISS.type = Notification.Landing.Type.DISMISS;
        OPEN_MAIN.type = Notification.Landing.Type.OPEN_MAIN;
    }

    public MessageType type;

    /**
     * Public entry to parseColor; a null string gives null rather than an exception.
     */
    public static Integer toColor(String hexColor) throws IllegalContentException {
        return parseColor(hexColor);
    }

    /**
     * requireSet and requireValue behave the same way: null throws "<name> must be set", and any
     * other value is returned unchanged.
     */
    public static <T> T requireSet(@Nullable T value, @NonNull String name) throws IllegalContentException {
        if (value == null) {
            throw new IllegalContentException(name + " must be set");
        }
        return value;
    }

    /**
     * Unlike requireSet, it also rejects an empty string.
     */
    public static String requireNotEmpty(String value, String name) throws IllegalContentException {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalContentException(name + " must be set");
        }
        return value;
    }

    @Nullable
    private static Integer parseColor(@Nullable String hexColor) throws IllegalContentException {
        if (hexColor == null) {
            return null;
        }

        if (!hexColor.startsWith("#") && (hexColor.length() == 6 || hexColor.length() == 8)) {
            throw new IllegalContentException("Color must start with '#' and have valid length");
        }
        try {
            return Color.parseColor(hexColor);
        } catch (IllegalArgumentException e) {
            throw new IllegalContentException("Illegal color format");
        }
    }

    public static <T> T requireValue(T value, String message) throws IllegalContentException {
        if (value == null) {
            throw new IllegalContentException(message + " must be set");
        }
        return value;
    }

    /**
     * Shared zero-length arrays, so callers can use an empty array instead of null without
     * allocating a new one.
     */
    private static final Notification.Action[] EMPTY_ACTIONS = new Notification.Action[0];
    private static final Notification.Button[] EMPTY_BUTTONS = new Notification.Button[0];

    public static Notification.Action[] getEmptyActions() {
        return EMPTY_ACTIONS;
    }

    public static Notification.Button[] getEmptyButtons() {
        return EMPTY_BUTTONS;
    }

    public static Notification.Landing getDismissLanding() {
        return DISMISS;
    }

    public static Notification.Landing getOpenMainLanding() {
        return OPEN_MAIN;
    }

    private transient String cachedPushId;

    /**
     * Reads metadata's push_id once and caches it. A missing or empty push_id falls back to the
     * whole metadata text, so {"x":1} gives "{"x":1}". With no metadata it returns null without
     * caching, and the handler then drops the push as having an empty id.
     */
    public final String getPushId() {
        if (this.cachedPushId == null && this.metadata != null) {
            try {
                String pushId = this.metadata.getString("push_id");
                if (!TextUtils.isEmpty(pushId)) {
                    this.cachedPushId = pushId;
                }
            } catch (JSONException ignored) {
                // falls back to the whole metadata below
            }
            if (this.cachedPushId == null) {
                this.cachedPushId = this.metadata.toString();
            }
        }
        return this.cachedPushId;
    }

    /**
     * The notification of a NOTIFICATION push.
     */
    @NonNull
    public final Notification getNotification() throws IllegalContentException {
        // A wrong type throws the unchecked IllegalStateException, while a missing notification
        // throws the checked IllegalContentException.
        if (type != MessageType.NOTIFICATION) {
            throw new IllegalStateException("No notification for type " + type);
        }
        return requireSet(notification, "Notification");
    }

    /**
     * The metadata text that events about this push carry, as GcmMessageHandler logs them.
     */
    @Nullable
    public final String getDataEventContext() {
        // Once metadataText is set, it is not refreshed if metadata is replaced later.
        if (metadataText == null && metadata != null) {
            metadataText = metadata.toString();
        }
        return metadataText;
    }

    /**
     * Events about this push are sent at once when send_events_immediately is 1.
     */
    public final boolean isPriorityEvents() {
        // The same test that GcmMessageHandler.levelForMessage turns into level 5.
        return send_events_immediately != null && send_events_immediately == 1;
    }

    @Override
    public final String toString() {
        // Prints the full metadata under the label id, not the push id.
        return "NotifyGcmMessage{" +
                "id='" + metadata + ", " +
                "ttl=" + ttl + ", " +
                "issue_time=" + issue_time + ", " +
                "timestamp=" + timestamp + ", " +
                "type=" + type + "}";
    }
}
