package ru.pelraro.libnotify.storage.callback;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Groups stored events for upload. A group (interval) ends after an event marked intervalEnd and
 * when an event is more than splitInterval ms younger than the group's first. Within a group,
 * equal events are joined into one when aggregating. The input events are not changed.
 */
public final class EventAggregator {
    private EventAggregator() {
    }

    public static final class EventGroup {
        /**
         * The sessions of the group's events, by session id.
         */
        public final Map<String, String> sessions = new LinkedHashMap<>();
        public long from;
        public long to;
        public final Collection<StorageEvent> events = new ArrayList<>();
        private final Map<StorageEvent, StorageEvent> joined = new HashMap<>();

        EventGroup(long from) {
            this.from = from;
            this.to = from;
        }

        void add(@NonNull StorageEvent event, boolean aggregate) {
            from = Math.min(from, event.timestamp);
            to = Math.max(to, event.lastTimestamp);
            sessions.put(event.category, event.category);
            final StorageEvent existing = aggregate ? joined.get(event) : null;
            if (existing != null) {
                existing.join(event);
            } else {
                final StorageEvent copy = event.copy();
                joined.put(copy, copy);
                events.add(copy);
            }
        }
    }

    /**
     * Takes up to maxCount of the events, in order, into groups; the taken events are added to
     * processed, the others to unused.
     */
    @NonNull
    public static Collection<EventGroup> aggregate(@NonNull List<StorageEvent> events,
                                                   @NonNull LinkedList<StorageEvent> processed,
                                                   @NonNull LinkedList<StorageEvent> unused,
                                                   @Nullable Long splitInterval,
                                                   int maxCount,
                                                   boolean aggregate) {
        final List<EventGroup> groups = new ArrayList<>();
        EventGroup group = null;
        for (StorageEvent event : events) {
            if (processed.size() >= maxCount) {
                unused.add(event);
                continue;
            }
            if (group == null || (splitInterval != null && event.timestamp - group.from > splitInterval)) {
                group = new EventGroup(event.timestamp);
                groups.add(group);
            }
            group.add(event, aggregate);
            processed.add(event);
            if (event.intervalEnd) {
                group = null;
            }
        }
        return groups;
    }
}
