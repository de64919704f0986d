package ru.pelraro.libnotify.storage.callback;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedList;

/**
 * A collected event or property. Flags: 1 internal (the library's own), 2 property (one value per
 * name, the newest wins), 4 permanent (kept in the perm table after upload, and uploaded at once).
 * Events equal under equals() are joined into one with summed counts: properties by name,
 * events by name, value and metadata. A stored row gives param/value, category/lastSession and
 * extra/metadata the same values; an aggregated event spans timestamp to lastTimestamp.
 * Instances come from a small pool: recycle() hands one back.
 */
public final class StorageEvent {
    private static final int POOL_SIZE = 64;
    private static final ArrayDeque<StorageEvent> pool = new ArrayDeque<>();

    public String key;
    public String name;
    public String value;
    public String param;
    public String category;
    public String extra;
    public String metadata;
    public String lastSession;
    public Long sum;
    public Long max;
    public Long min;
    public long timestamp;
    public long lastTimestamp;
    public int count;
    public int flags;
    /**
     * Ids of the temp table rows this event stands for; null for events not stored there.
     */
    public LinkedList<Long> tempIds;
    /**
     * The last event of a query: the events after it belong to a later interval.
     */
    public boolean intervalEnd;

    private StorageEvent() {
    }

    public static boolean isInternal(int flags) {
        return (flags & 1) != 0;
    }

    public static boolean isProperty(int flags) {
        return (flags & 2) != 0;
    }

    public static boolean isTempOnly(int flags) {
        return (flags & 4) == 0;
    }

    @NonNull
    public static StorageEvent create(@NonNull String name, @Nullable Object value, @NonNull String source,
                                      @Nullable String extra, int type, long timestamp) {
        final StorageEvent event = obtain(name, source, extra, type, timestamp);
        event.param = value == null ? null : value.toString();
        event.value = event.param;
        return event;
    }

    @NonNull
    public static StorageEvent create(@NonNull String name, long value, @NonNull String source,
                                      @Nullable String extra, int type, long timestamp) {
        final StorageEvent event = obtain(name, source, extra, type, timestamp);
        event.sum = value;
        event.max = value;
        event.min = value;
        return event;
    }

    @NonNull
    static StorageEvent fromTempCursor(@NonNull Cursor cursor) {
        final StorageEvent event = obtain(cursor.getString(2), cursor.getString(1), cursor.getString(10),
                cursor.getInt(9), cursor.getLong(7));
        event.tempIds = new LinkedList<>();
        event.tempIds.add(cursor.getLong(0));
        event.param = cursor.getString(3);
        event.value = event.param;
        event.sum = cursor.isNull(4) ? null : cursor.getLong(4);
        event.max = cursor.isNull(5) ? null : cursor.getLong(5);
        event.min = cursor.isNull(6) ? null : cursor.getLong(6);
        event.count = cursor.getInt(8);
        event.intervalEnd = cursor.getInt(11) != 0;
        return event;
    }

    @NonNull
    static StorageEvent fromPermCursor(@NonNull Cursor cursor) {
        final StorageEvent event = obtain(cursor.getString(1), "", null, 0, cursor.getLong(6));
        event.key = cursor.getString(0);
        event.param = cursor.getString(2);
        event.value = event.param;
        event.sum = cursor.isNull(3) ? null : cursor.getLong(3);
        event.max = cursor.isNull(4) ? null : cursor.getLong(4);
        event.min = cursor.isNull(5) ? null : cursor.getLong(5);
        event.count = cursor.getInt(7);
        return event;
    }

    public static void recycle(@NonNull Collection<StorageEvent> events) {
        for (StorageEvent event : events) {
            recycle(event);
        }
    }

    public static void recycle(@NonNull StorageEvent event) {
        synchronized (pool) {
            if (pool.size() < POOL_SIZE) {
                pool.push(event);
            }
        }
    }

    private static StorageEvent obtain(String name, String source, String extra, int flags, long timestamp) {
        StorageEvent event;
        synchronized (pool) {
            event = pool.poll();
        }
        if (event == null) {
            event = new StorageEvent();
        }
        event.key = null;
        event.name = name;
        event.value = null;
        event.param = null;
        event.category = source;
        event.lastSession = source;
        event.extra = extra;
        event.metadata = extra;
        event.sum = null;
        event.max = null;
        event.min = null;
        event.timestamp = timestamp;
        event.lastTimestamp = timestamp;
        event.count = 1;
        event.flags = flags;
        event.tempIds = null;
        event.intervalEnd = false;
        return event;
    }

    /**
     * A new event with the same content, not tied to any stored row.
     */
    @NonNull
    StorageEvent copy() {
        final StorageEvent event = obtain(name, category, extra, flags, timestamp);
        event.key = key;
        event.param = param;
        event.value = value;
        event.lastSession = lastSession;
        event.metadata = metadata;
        event.sum = sum;
        event.max = max;
        event.min = min;
        event.lastTimestamp = lastTimestamp;
        event.count = count;
        return event;
    }

    /**
     * Adds an equal event to this one: counts add up, numbers join, and the newer of the two
     * gives the session (and, for a property, the value).
     */
    void join(@NonNull StorageEvent other) {
        count += other.count;
        if (other.lastTimestamp >= lastTimestamp) {
            lastTimestamp = other.lastTimestamp;
            category = other.category;
            lastSession = other.lastSession;
            if (isProperty(flags)) {
                param = other.param;
                value = other.value;
                extra = other.extra;
                metadata = other.metadata;
            }
        }
        timestamp = Math.min(timestamp, other.timestamp);
        if (sum != null && other.sum != null) {
            sum += other.sum;
            max = Math.max(max, other.max);
            min = Math.min(min, other.min);
        }
    }

    private boolean sameValue(@Nullable Object a, @Nullable Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StorageEvent)) {
            return false;
        }
        final StorageEvent other = (StorageEvent) o;
        if (flags != other.flags || !sameValue(name, other.name)) {
            return false;
        }
        return isProperty(flags) || (sameValue(param, other.param) && sameValue(extra, other.extra)
                && (sum == null) == (other.sum == null));
    }

    @Override
    public int hashCode() {
        int hash = 31 * flags + (name == null ? 0 : name.hashCode());
        if (!isProperty(flags)) {
            hash = 31 * hash + (param == null ? 0 : param.hashCode());
            hash = 31 * hash + (extra == null ? 0 : extra.hashCode());
            hash = 31 * hash + (sum == null ? 0 : 1);
        }
        return hash;
    }

    @Override
    public String toString() {
        return "StorageEvent{name=" + name + ", value=" + param + ", sum=" + sum + ", count=" + count
                + ", flags=" + flags + ", timestamp=" + timestamp + ", tempIds=" + tempIds + "}";
    }
}
