package ru.pelraro.libnotify.requests.response;

import android.support.annotation.NonNull;

import ru.pelraro.libnotify.requests.InstanceUpdateRequest;
import ru.pelraro.notify.core.utils.Gsonable;

public class InstanceApiResponse extends NotifyApiResponseBase<InstanceUpdateRequest> {
    /**
     * Has no setters and a private constructor, so values arrive only through Gson
     * deserialization. Every field is boxed, so a key missing from the reply stays null instead of
     * becoming zero.
     */
    public static final class Config implements Gsonable {
        private Long update_timeout;
        private Long upload_events_timeout;
        private Integer max_events_per_upload;
        private Long events_split_interval;
        private Integer save_permanent_events;
        private Integer upload_events;

        /**
         * The use_* switches are Integers, not booleans, so callers must compare the number and
         * handle null themselves.
         */
        private Integer use_aggregation;
        private Integer use_keep_activity;
        private Integer use_keep_toast;
        private Integer use_restore_content;

        /**
         * Gson reaches this constructor reflectively. Any other code has to get a Config from a
         * parsed response.
         */
        private Config() {
            //do not create!
        }

        /**
         * Get update_timeout
         * @param config Config instance
         * @return update_timeout
         * @see #update_timeout
         */
        public static Long getUpdateTimeout(@NonNull final Config config) {
            // Like every getter here, this returns null when the server omitted the value, so
            // callers must null-check before unboxing.
            return config.update_timeout;
        }

        /**
         * Get upload_events_timeout
         * @param config Config instance
         * @return upload_events_timeout
         * @see #upload_events_timeout
         */
        public static Long getUploadEventsTimeout(@NonNull final Config config) {
            return config.upload_events_timeout;
        }

        /**
         * Get max_events_per_upload
         * @param config Config instance
         * @return max_events_per_upload
         * @see #max_events_per_upload
         */
        public static Integer getMaxEventsPerUpload(@NonNull final Config config) {
            return config.max_events_per_upload;
        }

        /**
         * Get events_split_interval
         * @param config Config instance
         * @return events_split_interval
         * @see #events_split_interval
         */
        public static Long getEventsSplitInterval(@NonNull final Config config) {
            return config.events_split_interval;
        }

        /**
         * Get upload_events
         * @param config Config instance
         * @return upload_events
         * @see #upload_events
         */
        public static Integer getUploadEvents(@NonNull final Config config) {
            return config.upload_events;
        }

        /**
         * Get save_permanent_events
         * @param config Config instance
         * @return save_permanent_events
         * @see #save_permanent_events
         */
        public static Integer getSavePermanentEvents(@NonNull final Config config) {
            return config.save_permanent_events;
        }

        /**
         * Get use_aggregation
         * @param config Config instance
         * @return use_aggregation
         * @see #use_aggregation
         */
        public static Integer getUseAggregation(@NonNull final Config config) {
            return config.use_aggregation;
        }

        /**
         * Get use_keep_activity
         * @param config Config instance
         * @return use_keep_activity
         * @see #use_keep_activity
         */
        public static Integer getUseKeepActivity(@NonNull final Config config) {
            return config.use_keep_activity;
        }

        /**
         * Get use_keep_toast
         * @param config Config instance
         * @return use_keep_toast
         * @see #use_keep_toast
         */
        public static Integer getUseKeepToast(@NonNull final Config config) {
            return config.use_keep_toast;
        }

        /**
         * Get use_restore_content
         * @param config Config instance
         * @return use_restore_content
         * @see #use_restore_content
         */
        public static Integer getUseRestoreContent(@NonNull final Config config) {
            return config.use_restore_content;
        }
    }

    /**
     * Null when the reply carried no config object.
     */
    public Config config;
}
