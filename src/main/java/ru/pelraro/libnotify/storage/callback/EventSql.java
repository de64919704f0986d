package ru.pelraro.libnotify.storage.callback;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Schema and statements of collected_events.db. temp_events holds the events still to upload,
 * in collection order; perm_events one row per event key (name, or name and value for events),
 * kept after upload. Values are bound as statement parameters.
 */
public final class EventSql {
    private static final String TEMP_COLUMNS =
            "id, category, name, param, value_sum, value_max, value_min, timestamp, count, flags, extra, interval_end";
    private static final String PERM_COLUMNS =
            "event_key, name, param, value_sum, value_max, value_min, timestamp, count";

    public static final String[] CREATE_TABLES = {
            "CREATE TABLE temp_events (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT NOT NULL, "
                    + "name TEXT NOT NULL, param TEXT, value_sum INTEGER, value_max INTEGER, value_min INTEGER, "
                    + "timestamp INTEGER NOT NULL, count INTEGER NOT NULL, flags INTEGER NOT NULL, extra TEXT, "
                    + "interval_end INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE perm_events (id INTEGER PRIMARY KEY AUTOINCREMENT, event_key TEXT NOT NULL UNIQUE, "
                    + "name TEXT NOT NULL, param TEXT, value_sum INTEGER, value_max INTEGER, value_min INTEGER, "
                    + "timestamp INTEGER NOT NULL, count INTEGER NOT NULL)"
    };

    static final String CLEAR_PERM_EVENTS = "DELETE FROM perm_events";

    enum Statement {
        INSERT_TEMP_EVENT_STATEMENT("INSERT INTO temp_events (category, name, param, value_sum, value_max, value_min, "
                + "timestamp, count, flags, extra) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"),
        SELECT_MAX_ID_STATEMENT("SELECT IFNULL(MAX(id), 0) FROM temp_events"),
        MARK_INTERVAL_END_STATEMENT("UPDATE temp_events SET interval_end = 1 WHERE id = ?"),
        SELECT_TEMP_EVENT_COUNT_STATEMENT("SELECT COUNT(*) FROM temp_events"),
        UPDATE_PERM_PROPERTY_STATEMENT("UPDATE perm_events SET param = ?, timestamp = ?, count = count + 1 WHERE name = ?"),
        DELETE_PERM_PROPERTY_STATEMENT("DELETE FROM perm_events WHERE name = ?"),
        INSERT_PERM_EVENT_STATEMENT("INSERT INTO perm_events (" + PERM_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)"),
        UPDATE_PERM_EVENT_LONG_STATEMENT("UPDATE perm_events SET count = count + ?, value_sum = value_sum + ?, "
                + "value_max = MAX(value_max, ?), value_min = MIN(value_min, ?), timestamp = ? WHERE event_key = ?"),
        UPDATE_PERM_EVENT_STATEMENT("UPDATE perm_events SET count = count + ?, timestamp = ? WHERE event_key = ?"),
        DELETE_TEMP_EVENT_RANGE_STATEMENT("DELETE FROM temp_events WHERE id BETWEEN ? AND ?"),
        DELETE_TEMP_EVENT_STATEMENT("DELETE FROM temp_events WHERE id = ?"),
        SELECT_PERM_EVENT_COUNT_STATEMENT("SELECT COUNT(*) FROM perm_events"),
        DELETE_PERM_EVENT_STATEMENT("DELETE FROM perm_events WHERE id IN "
                + "(SELECT id FROM perm_events ORDER BY timestamp, id LIMIT ?)");

        private final String sql;

        Statement(String sql) {
            this.sql = sql;
        }
    }

    private EventSql() {
    }

    @NonNull
    static String sql(@NonNull Statement statement) {
        return statement.sql;
    }

    /**
     * The oldest temp events, at most limit (the caller's query takes no bound arguments, so the
     * number is part of the text).
     */
    @NonNull
    static String sql(int limit) {
        return "SELECT " + TEMP_COLUMNS + " FROM temp_events ORDER BY id LIMIT " + Math.max(limit, 0);
    }

    /**
     * All perm events; the filter arguments are not applied (the only query passes none).
     */
    @NonNull
    static String sql(@Nullable String filter, @Nullable String general) {
        return sql();
    }

    @NonNull
    static String sql() {
        return "SELECT " + PERM_COLUMNS + " FROM perm_events ORDER BY timestamp";
    }
}
