package ru.pelraro.libnotify.storage.callback;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Events kept in memory while the database can't take them, joined like the events of one
 * collect. Used on the storage's worker thread only.
 */
final class FallbackEventBuffer {
    private final Map<StorageEvent, StorageEvent> events = new LinkedHashMap<>();

    int getSize() {
        return events.size();
    }

    boolean isEmpty() {
        return events.isEmpty();
    }

    void insertOrUpdateEvent(@NonNull StorageEvent event) {
        final StorageEvent existing = events.get(event);
        if (existing == null) {
            events.put(event, event);
        } else {
            existing.join(event);
        }
    }

    @NonNull
    Iterator<StorageEvent> iterator() {
        return events.values().iterator();
    }

    /**
     * The oldest events, at most count; they stay in the buffer until removed.
     */
    @NonNull
    List<StorageEvent> takeEvents(int count) {
        final List<StorageEvent> taken = new ArrayList<>();
        for (StorageEvent event : events.values()) {
            if (taken.size() >= count) {
                break;
            }
            taken.add(event);
        }
        return taken;
    }

    /**
     * Removes those of the given events that are in the buffer (the very objects) and returns the
     * others.
     */
    @NonNull
    List<StorageEvent> removeEvents(@NonNull List<StorageEvent> removed) {
        final List<StorageEvent> rest = new ArrayList<>();
        for (StorageEvent event : removed) {
            if (events.get(event) == event) {
                events.remove(event);
            } else {
                rest.add(event);
            }
        }
        return rest;
    }
}
