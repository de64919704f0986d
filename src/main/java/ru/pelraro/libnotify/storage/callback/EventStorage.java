/*
 * Buffers named events and properties, keeping unsent ones in a temporary SQLite table and ones
 * the caller has finished with in a permanent table. Callers on any thread put events on a
 * concurrent queue or post messages, and handleMessage does the work on the dispatcher's worker
 * thread. There flushPendingEvents merges queued events by StorageEvent equality and writes them
 * to the temp table, or to an in-memory fallback buffer once a disk write has failed. Queries read
 * batches from the temp table and top them up from the buffer. removeEvents deletes a batch and
 * copies eligible events into the permanent table in one transaction. A compiled-statement cache
 * and the connection are shared by all steps; both are reset on close or delete, and an idle
 * timeout closes the connection.
 */
package ru.pelraro.libnotify.storage.callback;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import dagger.Lazy;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import ru.pelraro.libnotify.api.ApiStateStore;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.ComponentDispatcher;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Public methods only queue work or post messages. The database work runs from handleMessage on
 * the dispatcher's worker thread, and pendingEvents is the queue that links calling threads to
 * that worker.
 */
public final class EventStorage implements EventStorageApi, MessageHandler
{
    /**
     * Source of every connection used here; getWritableDatabase and getReadableDatabase open it
     * again after closeDatabase or deleteDatabase has closed it.
     */
    private final SQLiteOpenHelper dbHelper;
    private final Context context;
    private final ApplicationModule.ApplicationStartConfig startConfig;
    private final Lazy<ApiStateStore> settings;
    private final ComponentDispatcher dispatcher;
    private final MessageBus messageBus;

    /**
     * addEvent and addEvents offer to this thread-safe queue from any thread, and
     * flushPendingEvents drains it on the worker. clear and API_RESET empty it, so events not yet
     * flushed are dropped.
     */
    private final ConcurrentLinkedQueue<StorageEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Fallback store for events that could not be written to the temp table. While it holds
     * anything, new batches join it instead of the database, temp queries top up from it, and
     * removeTempEvents removes from it before touching the database.
     */
    private final FallbackEventBuffer memoryBuffer = new FallbackEventBuffer();
    /**
     * Becomes true only after the size check in removeTempEvents finishes without throwing, so a
     * failed check is tried again on the next removal.
     */
    private boolean permTableChecked = false; // Проверяем размер пермалишки раз в сессию

    /**
     * Compiled statements cached by EventSql.Statement ordinal. Each is compiled lazily against
     * the connection open at that moment, and closeDatabase and deleteDatabase null them so the
     * next use compiles against the reopened database.
     */
    private SQLiteStatement[] statements = new SQLiteStatement[EventSql.Statement.values().length];

    @Inject
    public EventStorage(@NonNull Context context,
                 @NonNull SQLiteOpenHelper dbHelper,
                 @NonNull Thread.UncaughtExceptionHandler fallbackExceptionHandler,
                 @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                 @NonNull MessageBus messageBus,
                 @NonNull Lazy<ApiStateStore> settings)
    {
        this.context = context;
        this.startConfig = startConfig;
        this.messageBus = messageBus;
        this.settings = settings;
        this.dbHelper = dbHelper;

        // The worker passes messages to this object's handleMessage. EmergencyCloseHandler closes
        // the database on an uncaught error and then hands the error to the supplied handler.
        this.dispatcher = new ComponentDispatcher("libnotify_event_storage_worker", this,
                new EmergencyCloseHandler(fallbackExceptionHandler));
    }

    // Вставляем события во временную БД
    private int insertTempEvents(@NonNull final Map<StorageEvent, StorageEvent> tempEventsMap)
    {
        // Writes a merged batch to the temp table in one transaction and returns the sum of the
        // batch's count fields. On any failure the batch goes to the memory buffer instead, and
        // the returned total comes from joinIntoMemory; before that, a corrupt or unopenable file
        // is deleted. Example: three events with counts 1, 2 and 4 return 7 on either path.
        Exception failure = null;
        SQLiteDatabase db = null;
        // Kept apart from db so traceTempEvents still receives the connection after a failure. It
        // stays null if opening the database threw.
        SQLiteDatabase tracingDb = null;
        int totalCount = 0;
        try {
            final long start = System.nanoTime();
            db = dbHelper.getWritableDatabase();
            tracingDb = db;
            totalCount = 0;

            // Собираем все события в одну транзакцию
            db.beginTransaction();
            // One transaction makes the batch all-or-nothing. If any insert throws,
            // setTransactionSuccessful is skipped and endTransaction in the finally block rolls
            // every row back, so the whole batch can move to the memory buffer without duplicates.
            for (StorageEvent event : tempEventsMap.values()) {
                totalCount += event.count;
                if (startConfig.isDebugMode()) {
                    FileLog.v("EventStorage", StorageEvent.isProperty(event.flags) ?
                            "collect property: %s" : "collect event: %s", event);
                }

                final EventSql.Statement type = EventSql.Statement.INSERT_TEMP_EVENT_STATEMENT;
                // The insert is compiled on first use and reused for every event. clearBindings
                // resets all parameters to NULL, so nothing from the previous event leaks into
                // this one.
                SQLiteStatement statement = statements[type.ordinal()];
                if (statement == null) {
                    statement = db.compileStatement(EventSql.sql(type));
                    statements[type.ordinal()] = statement;
                }
                statement.clearBindings();
                statement.bindString(1, event.category);
                statement.bindString(2, event.name);
                // Nullable fields are bound explicitly as NULL because bindString rejects null and
                // unboxing a null Long for bindLong would throw.
                if (event.param == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, event.param);
                }
                if (event.sum == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, event.sum);
                }
                if (event.max == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, event.max);
                }
                if (event.min == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, event.min);
                }
                statement.bindLong(7, event.timestamp);
                statement.bindLong(8, event.count);
                statement.bindLong(9, event.flags);
                // When extra is null, parameter 10 stays unbound, which after clearBindings means
                // NULL.
                if (event.extra != null) {
                    statement.bindString(10, event.extra);
                }
                statement.execute();
            }
            db.setTransactionSuccessful();
            if (startConfig.isDebugMode()) {
                FileLog.d("EventStorage", "query [%s] time: %d", "insert temp events",
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
        } catch (SQLException e) {
            failure = e;
        } catch (Throwable e) {
            failure = new Exception(e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran and otherwise rolls
            // back. An exception thrown here replaces any earlier failure.
            try {
                if (db != null && db.inTransaction()) {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                failure = e;
            }
        }

        // On success the events go back to the StorageEvent pool because their data now lives in
        // the table. On failure they are handed to the memory buffer instead, so they must not be
        // recycled.
        if (failure == null) {
            StorageEvent.recycle(tempEventsMap.values());
        } else {
            FileLog.e("EventStorage", "Failed to collect events", failure);
            // Only corrupt or unopenable files are deleted, so the next open starts a fresh
            // database; other errors keep the file and its rows.
            if (failure instanceof SQLiteDatabaseCorruptException
                    || failure instanceof SQLiteCantOpenDatabaseException) {
                deleteDatabase();
            }

            totalCount = joinIntoMemory(tempEventsMap);
        }
        // Tracing runs on both paths and does nothing outside debug mode or when no connection was
        // obtained.
        traceTempEvents(tracingDb);
        return totalCount;
    }

    // Запись всех актуальных events to log
    private void traceTempEvents(@Nullable SQLiteDatabase db)
    {
        // Debug-only dump. It reads every temp row through the limit query with Integer.MAX_VALUE,
        // adds the memory buffer's events, and logs the total count, the number of distinct events
        // by StorageEvent equality, and the first and last timestamps. At the end only rows read
        // from the database are recycled, because the buffer still owns its events.
        if (startConfig.isDebugMode() && db != null) {
            HashMap<StorageEvent, LinkedList<StorageEvent>> debugMap = new HashMap<>();
            LinkedList<StorageEvent> debugEvents = new LinkedList<>();
            LinkedList<StorageEvent> tempEvents = new LinkedList<>();

            {
                Cursor cursor = null;
                try {
                    // A read failure is only logged; the memory-buffer part below still runs.
                    cursor = db.rawQuery(EventSql.sql(Integer.MAX_VALUE), null);
                    if (cursor.moveToFirst()) {
                        do {
                            // Grouping uses StorageEvent equality, the same key flushPendingEvents
                            // merges on, so debugMap.size() is the number of distinct keys.
                            StorageEvent event = StorageEvent.fromTempCursor(cursor);
                            LinkedList<StorageEvent> eventsArray = debugMap.get(event);
                            if (eventsArray == null) {
                                eventsArray = new LinkedList<>();
                                debugMap.put(event, eventsArray);
                            }
                            eventsArray.add(event);
                            debugEvents.add(event);
                            tempEvents.add(event);
                        } while (cursor.moveToNext());
                    } else {
                        FileLog.v("EventStorage", "temp db is empty");
                    }
                } catch (Throwable e) {
                    FileLog.e("EventStorage", "failed to read temp events for tracing", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // Buffer events are counted with the database rows but stay out of tempEvents, so they
            // are not recycled below.
            if (!memoryBuffer.isEmpty()) {
                Iterator<StorageEvent> iterator = memoryBuffer.iterator();
                while(iterator.hasNext()) {
                    final StorageEvent event = iterator.next();
                    LinkedList<StorageEvent> eventsArray = debugMap.get(event);
                    if (eventsArray == null) {
                        eventsArray = new LinkedList<>();
                        debugMap.put(event, eventsArray);
                    }
                    eventsArray.add(event);
                    debugEvents.add(event);
                }
            }

            // First and last come from list order, database rows before buffer events, not from
            // sorting by timestamp.
            if (!debugEvents.isEmpty()) {
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                calendar.setTimeInMillis(debugEvents.getFirst().timestamp);
                String startFormatted = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                calendar.setTimeInMillis(debugEvents.getLast().timestamp);
                String endFormatted = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();

                FileLog.v("EventStorage",
                        "events in temp db count: %d\n" +
                        "events in temp memory count: %d\n" +
                        "event categories in temp db count: %d\n" +
                        "from %s(%d) to %s(%d)",
                        debugEvents.size(), memoryBuffer.getSize(), debugMap.size(),
                        startFormatted, debugEvents.getFirst().timestamp, endFormatted, debugEvents.getLast().timestamp);
            }

            StorageEvent.recycle(tempEvents);
        }
    }

    // Сохранение пользовательских событий на диск
    private void savePermEvents(@NonNull final SQLiteDatabase db, @NonNull final List<StorageEvent> events)
    {
        // Copies a removed batch into the permanent table and is called inside the transaction
        // opened by removeTempEvents. Only SQLiteFullException is handled here; any other error
        // from savePermEvent propagates and rolls back the caller's transaction, temp deletes
        // included.
        try {
            int insertCount = 0;
            int updateCount = 0;
            int skippedUserProperty = 0;
            long totalTime = 0L;
            long start;
            for (StorageEvent event : events) {
                // An event is saved only when the settings store has the notify_save_events key
                // and the event is not temp-only; all others count as skipped. settings.get() is
                // called for each event, and the Lazy resolves the store on first use.
                if (settings.get().hasKey("notify_save_events")
                        && !StorageEvent.isTempOnly(event.flags)) {
                    start = System.nanoTime();
                    // savePermEvent returns true when it changed an existing row and false when it
                    // inserted a new one.
                    final boolean updated = (savePermEvent(db, event));
                    if (updated) {
                        updateCount++;
                    } else {
                        insertCount++;
                    }
                    totalTime += (System.nanoTime() - start);
                } else {
                    ++skippedUserProperty;
                }
            }

            if (startConfig.isDebugMode()) {
                final long averageInsertUpdateTime;
                final int insertAndUpdateCount = insertCount + updateCount;
                // Guards against dividing by zero when every event was skipped. Example: 3 saves
                // taking 9 ms in total log an average of 3 ms.
                if (insertAndUpdateCount != 0) {
                    averageInsertUpdateTime = totalTime / insertAndUpdateCount;
                } else {
                    averageInsertUpdateTime = 0;
                }
                FileLog.v("EventStorage",
                        "inserted into perm db count: %d\n" +
                        "updated in perm db count: %d\n" +
                        "skipped in perm db count: %d\n" +
                        "average insert/update time: %d",
                        insertCount, updateCount, skippedUserProperty, TimeUnit.NANOSECONDS.toMillis(averageInsertUpdateTime));
            }
        } catch (SQLiteFullException e) {
            FileLog.e("EventStorage", "Failed to insert perm events");
            // The perm-clearing statement is compiled here without caching and runs inside the
            // caller's still-open transaction. Because the exception is swallowed,
            // removeTempEvents goes on to commit, so the temp deletes and the cleared perm rows
            // are stored together. A second full-disk error is only logged.
            if (db != null) {
                // delete all events from db
                try {
                    SQLiteStatement statement = db.compileStatement(EventSql.CLEAR_PERM_EVENTS);
                    int deleted = statement.executeUpdateDelete();
                    FileLog.d("EventStorage", "All %d perm events deleted", deleted);
                } catch (SQLiteFullException e2) {
                    // nothing to do if db full
                    FileLog.e("EventStorage", "Failed to delete perm events", e2);
                }
            }
        }
    }

    // Получение части событий из хранилища
    private void selectTempEvents(final int limit, @Nullable final List<StorageEvent> removed, @NonNull final LoadCallback callback)
    {
        // Loads up to limit temp events and reports them through the callback. Depending on state,
        // the callback gets the earlier batch again, a fresh batch from the table topped up from
        // the memory buffer, buffered events alone after a failure, or onError when the buffer is
        // empty too.
        Exception failure = null;
        SQLiteDatabase db;
        Cursor cursor = null;
        // обрабатываем все события, которые еще не попали в БД
        flushPendingEvents();

        // Flushing first makes events added just before this query visible to it.
        FileLog.v("EventStorage", "query temp events (limit = %d)", limit);
        try {
            db = dbHelper.getWritableDatabase();

            // Проверяем, что ранее выбранные события все еще в БД
            if (removed != null) {
                // removed is the batch handed out by an earlier call and must hold at least one
                // event; an empty list ends in the failure path. Both borders use the first temp
                // id of the first and of the last event, and only lastEventId decides;
                // firstEventId is only logged.
                final Long firstEventId = (removed.get(0).tempIds != null && !removed.get(0).tempIds.isEmpty()) ? removed.get(0).tempIds.peekFirst() :  null;
                final Long lastEventId = (removed.get(removed.size() - 1).tempIds != null && !removed.get(removed.size() - 1).tempIds.isEmpty()) ? removed.get(removed.size() - 1).tempIds.peekFirst() :  null;
                // When the max-id query still returns lastEventId, the earlier batch is taken to
                // be current and is reported again without reading rows. Example: the batch ended
                // at id 42 and the query returns 42, so removed is sent back; once it returns 43,
                // a fresh select runs. A null lastEventId skips the check.
                if (lastEventId != null) {
                    final long start = System.nanoTime();
                    final EventSql.Statement type = EventSql.Statement.SELECT_MAX_ID_STATEMENT;
                    SQLiteStatement statement = statements[type.ordinal()];
                    if (statement == null) {
                        statement = db.compileStatement(EventSql.sql(type));
                        statements[type.ordinal()] = statement;
                    }
                    statement.clearBindings();
                    final long currentLastEventId = statement.simpleQueryForLong();
                    if (startConfig.isDebugMode()) {
                        FileLog.d("EventStorage", "query [%s] time: %d",
                                "query max temp event id", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
                    }
                    if (currentLastEventId != lastEventId) {
                        FileLog.d("EventStorage", "event range boarders (%d, %d) are not valid now", firstEventId, lastEventId);
                    } else {
                        FileLog.v("EventStorage", "event range boarders (%d, %d) are still in temp db", firstEventId, lastEventId);
                        callback.onLoaded(removed.size(), removed);
                        return;
                    }
                }
            }

            long start;
            // Scope for db access
            {
                start = System.nanoTime();
                // The limit query returns at most limit rows, and each row is converted with
                // fromTempCursor, in query order.
                cursor = db.rawQuery(EventSql.sql(limit), null);
                final LinkedList<StorageEvent> removeEvents = new LinkedList<>();

                if (cursor.moveToFirst()) {
                    do {
                        removeEvents.add(StorageEvent.fromTempCursor(cursor));
                    } while (cursor.moveToNext());
                }
                try {
                    // Помечаем последнее событие, на этом interval заканчивается
                    if (!removeEvents.isEmpty()) {
                        final StorageEvent lastRemoved = removeEvents.getLast();
                        final EventSql.Statement type = EventSql.Statement.MARK_INTERVAL_END_STATEMENT;
                        SQLiteStatement statement = statements[type.ordinal()];
                        if (statement == null) {
                            statement = db.compileStatement(EventSql.sql(type));
                            statements[type.ordinal()] = statement;
                        }
                        statement.clearBindings();
                        final Long lastEventId = (lastRemoved.tempIds != null && !lastRemoved.tempIds.isEmpty()) ? lastRemoved.tempIds.peekFirst() : null;
                        if (lastEventId == null) {
                            throw new IllegalStateException("Temp id must be not null");
                        }
                        statement.bindLong(1, lastEventId);
                        if (statement.executeUpdateDelete() == 1) {
                            lastRemoved.intervalEnd = true;
                        } else {
                            throw new IllegalStateException("Can't mark last event as an interval end");
                        }
                    }
                } catch (SQLiteFullException | SQLiteDiskIOException e) {
                    FileLog.e("EventStorage", e, "Failed to mark event as an interval end");
                }

                // Database rows come first and the buffer fills only the remaining room. Example:
                // limit 100 with 60 rows read takes at most 40 buffered events; a full page from
                // the table leaves the buffer untouched.
                if (removeEvents.size() < limit && !memoryBuffer.isEmpty()) {
                    int inMemoryCount = limit - removeEvents.size();
                    removeEvents.addAll(memoryBuffer.takeEvents(inMemoryCount));
                }
                if (startConfig.isDebugMode()) {
                    FileLog.d("EventStorage", "query [%s] time: %d",
                            "select temp events", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
                }

                traceSelectedTempEvents(removeEvents);
                callback.onLoaded(removeEvents.size(), removeEvents);
            }
        } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
            // A corrupt or unopenable database is deleted, and the failure handling below can
            // still serve buffered events.
            failure = e;
            deleteDatabase();
        } catch (Throwable e) {
            failure = new Exception(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // On failure the caller gets up to limit events from the memory buffer when it has any,
        // and onError only when the buffer is empty.
        if (failure != null) {
            if (memoryBuffer.isEmpty()) {
                callback.onError(failure);
            } else {
                List<StorageEvent> bufferEvents = memoryBuffer.takeEvents(limit);
                callback.onLoaded(bufferEvents.size(), bufferEvents);
            }
            FileLog.e("EventStorage", "failed to query temp events", failure);
        }
    }

    // Получение размера хранилища
    private void selectTempEventsCount(@NonNull final LoadCallback callback)
    {
        // Reports the temp-count query's value plus the buffered event count, with an empty list.
        // Example: 120 rows and 5 buffered events report 125. If the database fails, a non-empty
        // buffer's size is reported instead of an error.
        Exception failure = null;
        SQLiteDatabase db;
        flushPendingEvents();
        FileLog.v("EventStorage", "query temp events count");
        try {
            final long start = System.nanoTime();
            // Only a count is read, so a readable connection is enough.
            db = dbHelper.getReadableDatabase();
            final EventSql.Statement type = EventSql.Statement.SELECT_TEMP_EVENT_COUNT_STATEMENT;
            SQLiteStatement statement = statements[type.ordinal()];
            if (statement == null) {
                statement = db.compileStatement(EventSql.sql(type));
                statements[type.ordinal()] = statement;
            }
            statement.clearBindings();
            long tempEventsCount = statement.simpleQueryForLong();
            tempEventsCount += memoryBuffer.getSize(); // Add to base count events from in-memory
            if (startConfig.isDebugMode()) {
                FileLog.d("EventStorage", "query [%s] time: %d",
                        "query temp events", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
            FileLog.v("EventStorage", "temp events count = %d", tempEventsCount);
            callback.onLoaded(tempEventsCount, Collections.<StorageEvent>emptyList());
        } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
            failure = e;
            deleteDatabase();
        } catch (Throwable e) {
            failure = new Exception(e);
        }

        if (failure != null) {
            if (memoryBuffer.isEmpty()) {
                callback.onError(failure);
            } else {
                callback.onLoaded(memoryBuffer.getSize(), Collections.<StorageEvent>emptyList());
            }
            FileLog.e("EventStorage", "failed to query temp events count", failure);
        }
    }

    // Получение списка событий из постоянного хранилища
    private void queryPermEvents(final @NonNull String filter, final @Nullable String general, final @NonNull LoadCallback callback)
    {
        // Runs the SQL built from filter and general on a readable connection and returns every
        // row converted with fromPermCursor; the public queryPermEvents sends null for both. The
        // events are not recycled here because the callback receives them.
        FileLog.v("EventStorage", "query perm events (%s, %s)", filter, general);
        Cursor cursor = null;
        try {
            final long start = System.nanoTime();
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            final String sql = EventSql.sql(filter, general);
            cursor = db.rawQuery(sql, null);
            final LinkedList<StorageEvent> permEvents = new LinkedList<>();

            if (cursor.moveToFirst()) {
                do {
                    permEvents.add(StorageEvent.fromPermCursor(cursor));
                } while (cursor.moveToNext());
            }

            if (startConfig.isDebugMode()) {
                for (StorageEvent permEvent : permEvents) {
                    FileLog.v("EventStorage", "perm event %s", permEvent);
                }
            }
            // onLoaded runs inside the try, so an exception thrown by the callback itself also
            // reaches onError.
            callback.onLoaded(permEvents.size(), permEvents);
            if (startConfig.isDebugMode()) {
                FileLog.d("EventStorage", "query [%s] time: %d",
                        "select perm events", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
        } catch (Exception e) {
            callback.onError(e);
            FileLog.e("EventStorage", "failed to query perm events", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Запись всех выбраных events to log
    private void traceSelectedTempEvents(final LinkedList<StorageEvent> events)
    {
        // Debug-only: logs each event of the batch about to be returned, labelled as a property or
        // an event by its flags.
        if (startConfig.isDebugMode()) {
            for (StorageEvent event : events) {
                FileLog.v("EventStorage",
                        StorageEvent.isProperty(event.flags) ? "selected temp property %s" : "selected temp event %s", event);
            }
        }
    }

    // Insert event into db, can override current db data
    private boolean savePermEvent(@NonNull SQLiteDatabase db, @NonNull StorageEvent event)
    {
        // Writes one event into the permanent table and returns true if it changed an existing
        // row, false if it inserted a new one. Properties try an update by name first and insert
        // when nothing matched. Other events try an insert first and switch to an update when the
        // key already exists.
        boolean updated = false;
        if (StorageEvent.isProperty(event.flags)) {
            // Свойство: сначала UPDATE по имени, если ничего не обновлено - вставляем запись
            try {
                final EventSql.Statement updateType = EventSql.Statement.UPDATE_PERM_PROPERTY_STATEMENT;
                SQLiteStatement updateStatement = statements[updateType.ordinal()];
                if (updateStatement == null) {
                    updateStatement = db.compileStatement(EventSql.sql(updateType));
                    statements[updateType.ordinal()] = updateStatement;
                }
                updateStatement.clearBindings();
                if (event.param == null) {
                    updateStatement.bindNull(1);
                } else {
                    updateStatement.bindString(1, event.param);
                }
                updateStatement.bindLong(2, event.timestamp);
                updateStatement.bindString(3, event.name);

                // The update count decides. 0 means no row has this name, so the property is
                // inserted; 1 is a plain update; more than 1 means duplicates, which are all
                // deleted and replaced by one newly inserted row. Example: 3 rows updated, 3
                // deleted, 1 inserted, and the result is still true.
                int updatedCount = updateStatement.executeUpdateDelete();
                if (updatedCount != 0) {
                    updated = true;
                    if (updatedCount != 1) {
                        // Обновлено несколько записей: удаляем их и вставляем свойство заново
                        final EventSql.Statement deleteType = EventSql.Statement.DELETE_PERM_PROPERTY_STATEMENT;
                        SQLiteStatement deleteStatement = statements[deleteType.ordinal()];
                        if (deleteStatement == null) {
                            deleteStatement = db.compileStatement(EventSql.sql(deleteType));
                            statements[deleteType.ordinal()] = deleteStatement;
                        }
                        deleteStatement.clearBindings();
                        deleteStatement.bindString(1, event.name);
                        int deletedCount = deleteStatement.executeUpdateDelete();
                        // A mismatch between deleted and updated counts throws
                        // IllegalStateException, which propagates and rolls back the caller's
                        // transaction.
                        if (deletedCount != updatedCount) {
                            throw new IllegalStateException(String.format(Locale.US,
                                    "Failed to delete property (deleted count: %d, updated count: %d)", deletedCount, updatedCount));
                        }

                        final EventSql.Statement type = EventSql.Statement.INSERT_PERM_EVENT_STATEMENT;
                        SQLiteStatement statement = statements[type.ordinal()];
                        if (statement == null) {
                            statement = db.compileStatement(EventSql.sql(type));
                            statements[type.ordinal()] = statement;
                        }

                        statement.clearBindings();
                        // The key is derived on demand and stored on the event. With bit value 2
                        // set in flags it is the name alone; otherwise it is name followed by
                        // param. So name open with param home gives openhome, and a null param
                        // gives open.
                        if (event.key == null) {
                            event.key = ((event.flags & 2) == 2) ? event.name : event.name + (event.param == null ? "" : event.param);
                        }
                        statement.bindString(1, event.key);
                        statement.bindString(2, event.name);
                        if (event.param == null) {
                            statement.bindNull(3);
                        } else {
                            statement.bindString(3, event.param);
                        }
                        if (event.sum == null) {
                            statement.bindNull(4);
                        } else {
                            statement.bindLong(4, event.sum);
                        }
                        if (event.max == null) {
                            statement.bindNull(5);
                        } else {
                            statement.bindLong(5, event.max);
                        }
                        if (event.min == null) {
                            statement.bindNull(6);
                        } else {
                            statement.bindLong(6, event.min);
                        }
                        statement.bindLong(7, event.timestamp);
                        statement.bindLong(8, event.count);
                        statement.execute();
                    }
                } else {
                    final EventSql.Statement type = EventSql.Statement.INSERT_PERM_EVENT_STATEMENT;
                    SQLiteStatement statement = statements[type.ordinal()];
                    if (statement == null) {
                        statement = db.compileStatement(EventSql.sql(type));
                        statements[type.ordinal()] = statement;
                    }
                    statement.clearBindings();
                    if (event.key == null) {
                        event.key = ((event.flags & 2) == 2) ? event.name : event.name + (event.param == null ? "" : event.param);
                    }
                    statement.bindString(1, event.key);
                    statement.bindString(2, event.name);
                    if (event.param == null) {
                        statement.bindNull(3);
                    } else {
                        statement.bindString(3, event.param);
                    }
                    if (event.sum == null) {
                        statement.bindNull(4);
                    } else {
                        statement.bindLong(4, event.sum);
                    }
                    if (event.max == null) {
                        statement.bindNull(5);
                    } else {
                        statement.bindLong(5, event.max);
                    }
                    if (event.min == null) {
                        statement.bindNull(6);
                    } else {
                        statement.bindLong(6, event.min);
                    }
                    statement.bindLong(7, event.timestamp);
                    statement.bindLong(8, event.count);
                    statement.execute();
                }
            } catch (SQLiteConstraintException e) {
                // conflict on property update - insert the entry
                final EventSql.Statement type = EventSql.Statement.INSERT_PERM_EVENT_STATEMENT;
                // Reached when the update, delete or insert above violates a constraint. The event
                // is then inserted and reported as an insert; if this insert also violates a
                // constraint, the exception goes to the caller.
                SQLiteStatement statement = statements[type.ordinal()];
                if (statement == null) {
                    statement = db.compileStatement(EventSql.sql(type));
                    statements[type.ordinal()] = statement;
                }
                statement.clearBindings();
                if (event.key == null) {
                    event.key = ((event.flags & 2) == 2) ? event.name : event.name + (event.param == null ? "" : event.param);
                }
                statement.bindString(1, event.key);
                statement.bindString(2, event.name);
                if (event.param == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, event.param);
                }
                if (event.sum == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, event.sum);
                }
                if (event.max == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, event.max);
                }
                if (event.min == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, event.min);
                }
                statement.bindLong(7, event.timestamp);
                statement.bindLong(8, event.count);
                statement.execute();
                updated = false;
            }
        } else {
            // For ordinary events an insert is tried first. A key conflict raises
            // SQLiteConstraintException, and the handler below updates the existing row.
            try {
                final EventSql.Statement type = EventSql.Statement.INSERT_PERM_EVENT_STATEMENT;
                SQLiteStatement statement = statements[type.ordinal()];
                if (statement == null) {
                    statement = db.compileStatement(EventSql.sql(type));
                    statements[type.ordinal()] = statement;
                }
                statement.clearBindings();
                if (event.key == null) {
                    event.key = ((event.flags & 2) == 2) ? event.name : event.name + (event.param == null ? "" : event.param);
                }
                statement.bindString(1, event.key);
                statement.bindString(2, event.name);
                if (event.param == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, event.param);
                }
                if (event.sum == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, event.sum);
                }
                if (event.max == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, event.max);
                }
                if (event.min == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, event.min);
                }
                statement.bindLong(7, event.timestamp);
                statement.bindLong(8, event.count);
                statement.execute();
            } catch (SQLiteConstraintException e) {
                // entry with the same key already exists - update
                if (event.param == null && event.sum != null && event.min != null && event.max != null) {
                    // Numeric events, with no param and with sum, max and min present, use the
                    // long update, which also binds those three values. Any other event updates
                    // only count and timestamp. Either update must touch exactly one row by key,
                    // or IllegalStateException is thrown and the caller's transaction rolls back.
                    final EventSql.Statement type = EventSql.Statement.UPDATE_PERM_EVENT_LONG_STATEMENT;
                    SQLiteStatement statement = statements[type.ordinal()];
                    if (statement == null) {
                        statement = db.compileStatement(EventSql.sql(type));
                        statements[type.ordinal()] = statement;
                    }
                    statement.clearBindings();
                    statement.bindLong(1, event.count);
                    statement.bindLong(2, event.sum);
                    statement.bindLong(3, event.max);
                    statement.bindLong(4, event.min);
                    statement.bindLong(5, event.timestamp);
                    if (event.key == null) {
                        event.key = ((event.flags & 2) == 2) ? event.name : event.name + (event.param == null ? "" : event.param);
                    }
                    statement.bindString(6, event.key);

                    final long updatedCount = statement.executeUpdateDelete();
                    if (updatedCount != 1) {
                        throw new IllegalStateException(String.format(Locale.US, "Failed to update event (updated count: %d)", updatedCount));
                    }
                } else {
                    final EventSql.Statement type = EventSql.Statement.UPDATE_PERM_EVENT_STATEMENT;
                    SQLiteStatement statement = statements[type.ordinal()];
                    if (statement == null) {
                        statement = db.compileStatement(EventSql.sql(type));
                        statements[type.ordinal()] = statement;
                    }
                    statement.clearBindings();
                    statement.bindLong(1, event.count);
                    statement.bindLong(2, event.timestamp);
                    if (event.key == null) {
                        event.key = ((event.flags & 2) == 2) ? event.name : event.name + (event.param == null ? "" : event.param);
                    }
                    statement.bindString(3, event.key);

                    final long updatedCount = statement.executeUpdateDelete();
                    if (updatedCount != 1) {
                        throw new IllegalStateException(String.format(Locale.US, "Failed to update event (updated count: %d)", updatedCount));
                    }
                }
                // Reaching this line means an existing row was updated instead of a new one
                // inserted.
                updated = true;
            }
        }

        return updated;
    }

    // Необходимо проверить, удаляются ли записи по списку ID или согласно границе
    private boolean isContinuousRange(@NonNull final List<StorageEvent> removed, @NonNull final TreeSet<Long> deleteIds)
    {
        // Collects every temp id of the batch into deleteIds, sorted and without duplicates, and
        // reports whether they form one run of consecutive numbers. Example: ids 5, 6, 6, 7 give
        // true, and 5, 7 give false. Each event must have a tempIds list, and there must be at
        // least one id overall, or first() throws NoSuchElementException.
        final long start = System.nanoTime();
        for (StorageEvent event : removed) {
            if (event.tempIds == null) {
                throw new IllegalStateException("Temporary event must have an assigned tempId");
            }
            //noinspection Since15
            deleteIds.addAll(event.tempIds);
        }
        // Проверяем, что диапазон удаляемых событий - непрерывный
        boolean continuousRange = true;
        Long previous = deleteIds.first();
        for (Long current : deleteIds) {
            // Equal values occur only when the first element is compared with itself, since the
            // set holds no duplicates.
            if (previous.equals(current)) {
                continue;
            }
            if (previous + 1 != current) {
                continuousRange = false;
                break;
            }

            previous = current;
        }
        if (startConfig.isDebugMode()) {
            FileLog.d("EventStorage", "query [%s] time: %d",
                    "check range", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }

        if (startConfig.isDebugMode()) {
            FileLog.v("EventStorage", "event range (%d, %d) check result: %s",
                    deleteIds.first(), deleteIds.last(), continuousRange);
        }

        return continuousRange;
    }

    // Объединяем полученные события в одно и кладем в память
    private int joinIntoMemory(final Map<StorageEvent, StorageEvent> tempEventsMap)
    {
        // Hands each event to the memory buffer and returns the sum of their counts, the same
        // total insertTempEvents returns. The events now belong to the buffer and are not recycled
        // here.
        int totalCount = 0;
        for (StorageEvent newEvent : tempEventsMap.values()) {
            totalCount += newEvent.count;
            memoryBuffer.insertOrUpdateEvent(newEvent);
        }
        FileLog.d("EventStorage", "In memory events count: %d, collected count: %d",
                memoryBuffer.getSize(), tempEventsMap.size());

        return totalCount;
    }

    // Обрабатываем все накопившиеся события
    private void flushPendingEvents()
    {
        // Drains the pending queue, merges events that are equal as StorageEvent keys into one,
        // stores the batch, and posts EVENT_STORAGE_EVENTS_COLLECTED. The map is created lazily,
        // so an empty queue causes no write and no message.
        Map<StorageEvent, StorageEvent> tempEventsMap = null;
        StorageEvent event;
        // poll keeps taking events that other threads add while the loop runs, so they join this
        // batch.
        while((event = pendingEvents.poll()) != null) {
            if (tempEventsMap == null) {
                tempEventsMap = new HashMap<>();
            }

            final StorageEvent existingEvent = tempEventsMap.get(event);
            if (existingEvent != null) {
                if (!existingEvent.equals(event)) {
                    throw new IllegalArgumentException("Event filter key must be equal before joining");
                }

                // Merge example for an event without bit value 2: counts 1 and 2 give 3; sums 5
                // and 3, max 5 and 3, and min 5 and 3 give sum 8, max 5 and min 3; the timestamp
                // becomes the later one.
                existingEvent.count += event.count;
                // With bit value 2 set in flags, only the latest sample is kept. A newer or equal
                // timestamp replaces timestamp, param, category and extra, while counts still add
                // up.
                final boolean previousEvent = ((existingEvent.flags & 2) == 2);
                if (previousEvent) {
                    // текущие данные имеют старую дату
                    if (existingEvent.timestamp <= event.timestamp) {
                        existingEvent.timestamp = event.timestamp;
                        existingEvent.param = event.param;
                        existingEvent.category = event.category;
                        existingEvent.extra = event.extra;
                    }
                } else {
                    if (existingEvent.timestamp <= event.timestamp) {
                        existingEvent.timestamp = event.timestamp;
                        existingEvent.category = event.category;
                    }
                    // числовые значения объединяем
                    if (existingEvent.sum != null) {
                        // Numeric values are combined only when the existing event has a sum, and
                        // the incoming event must then carry sum, max and min as well.
                        existingEvent.sum += event.sum;
                        existingEvent.max = Math.max(existingEvent.max, event.max);
                        existingEvent.min = Math.min(existingEvent.min, event.min);
                    }
                }

                // The incoming temp ids are appended only when both lists exist and the incoming
                // one is non-empty; isContinuousRange later reads the combined list.
                if (existingEvent.tempIds != null
                        && event.tempIds != null && !event.tempIds.isEmpty()) {
                    existingEvent.tempIds.addAll(event.tempIds);
                }
                // Кладем объект обратно в пул
                StorageEvent.recycle(event);
            } else {
                tempEventsMap.put(event, event);
            }
        }

        if (tempEventsMap == null) {
            return;
        }

        FileLog.v("EventStorage", "collect events (count = %d)", tempEventsMap.size());
        final int totalCount;
        if (memoryBuffer.isEmpty()) {
            // Если память пуста - сохранняем события сразу на диск
            totalCount = insertTempEvents(tempEventsMap);
        } else {
            // или объединяем их в памяти с уже имеющимися данными
            totalCount = joinIntoMemory(tempEventsMap);
        }

        // The message carries the summed count of the batch, not the number of distinct merged
        // events.
        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_EVENTS_COLLECTED, totalCount));
    }

    private void removeTempEvents(@NonNull List<StorageEvent> removed)
    {
        // Deletes a batch the caller has finished with. Buffered events are removed from memory
        // first; the rest are deleted from the temp table and copied to the permanent table in one
        // transaction. Afterwards the perm table size is checked and, in debug mode, both tables
        // are traced.
        FileLog.v("EventStorage", "remove tmp events (size = %d)", removed.size());
        if (removed.isEmpty()) {
            return;
        }
        // removeEvents returns the events it did not hold. Only those go on to the database delete
        // and savePermEvents, so events served from memory never reach the permanent table.
        if (!memoryBuffer.isEmpty()) {
            removed = memoryBuffer.removeEvents(removed);
        }

        // When memory held the whole batch the method returns here, skipping the perm-table check
        // and the tracing.
        if (removed.isEmpty()) {
            FileLog.d("EventStorage", "No storage events to remove, in memory temp count: %d", memoryBuffer.getSize());
            return;
        }

        final long start = System.nanoTime();
        Exception failure = null;
        // если список из диапазона непрерывных записей, следует удалять их согласно установленной границе
        SQLiteDatabase db = null;
        try {
            final TreeSet<Long> deleteIds = new TreeSet<>();
            // continuousRange chooses between one delete by the lowest and highest id and one
            // delete per id.
            boolean continuousRange = isContinuousRange(removed, deleteIds);
            FileLog.v("EventStorage", "remove tmp events (has range = %s)", continuousRange);
            db = dbHelper.getWritableDatabase();

            // Собираем все события в одну транзакцию
            db.beginTransaction();
            if (continuousRange) {
                // Идентификаторы идут подряд, поэтому удаляем строки по границам диапазона
                final EventSql.Statement type = EventSql.Statement.DELETE_TEMP_EVENT_RANGE_STATEMENT;
                SQLiteStatement statement = statements[type.ordinal()];
                if (statement == null) {
                    statement = db.compileStatement(EventSql.sql(type));
                    statements[type.ordinal()] = statement;
                }
                statement.clearBindings();
                statement.bindLong(1, deleteIds.first());
                statement.bindLong(2, deleteIds.last());
                long deletedRowsCount = statement.executeUpdateDelete();
                // The range delete must remove exactly as many rows as there are ids. Example: ids
                // 10 to 14 must delete 5 rows; any other count throws and the transaction rolls
                // back.
                if (deletedRowsCount != deleteIds.size()) {
                    throw new IllegalStateException(String.format(Locale.US,
                            "Failed to delete ranged events (expected: %d, actual: %d)",
                            deleteIds.size(), deletedRowsCount));
                }
            } else {
                // Ids that are not consecutive are deleted one by one, and each delete must remove
                // exactly one row.
                for (Long removeId : deleteIds) {
                    final EventSql.Statement type = EventSql.Statement.DELETE_TEMP_EVENT_STATEMENT;
                    SQLiteStatement statement = statements[type.ordinal()];
                    if (statement == null) {
                        statement = db.compileStatement(EventSql.sql(type));
                        statements[type.ordinal()] = statement;
                    }
                    statement.clearBindings();
                    statement.bindLong(1, removeId);
                    final long deleteRowsCount = statement.executeUpdateDelete();
                    // Сравниваем количество удаленных строк с ожидаемым результатом
                    if (deleteRowsCount != 1) {
                        throw new IllegalStateException("Failed to delete event");
                    }
                }
            }
            // Если все успешно - коммитим транзакцию
            savePermEvents(db, removed);
            // The commit happens only after the temp deletes and savePermEvents have both
            // finished, so an exception in either leaves the temp rows in place.
            db.setTransactionSuccessful();
            if (startConfig.isDebugMode()) {
                FileLog.d("EventStorage", "query [%s] time: %d",
                        "remove temp events", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
            // Events are recycled only after a commit; on failure they are not recycled.
            StorageEvent.recycle(removed);
        } catch (SQLException e) {
            failure = e;
        } catch (Throwable e) {
            failure = new Exception(e);
        } finally {
            try {
                if (db != null && db.inTransaction()) {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                failure = e;
            }
        }

        // Failure handling deletes corrupt or unopenable files as insertTempEvents does. On a full
        // disk it also clears the permanent table with an uncached statement, after the failed
        // transaction has already been rolled back.
        if (failure != null) {
            FileLog.e("EventStorage", "Failed to remove temp events", failure);
            if (failure instanceof SQLiteDatabaseCorruptException
                    || failure instanceof SQLiteCantOpenDatabaseException) {
                deleteDatabase();
            }
            if ((failure instanceof SQLiteFullException) && db != null) {
                // delete all events from db
                try {
                    SQLiteStatement statement = db.compileStatement(EventSql.CLEAR_PERM_EVENTS);
                    int deleted = statement.executeUpdateDelete();
                    FileLog.d("EventStorage", "All %d perm events deleted", deleted);
                } catch (SQLiteFullException e2) {
                    // nothing to do if db full
                    FileLog.e("EventStorage", "Failed to delete perm events", e2);
                }
            }
        }

        // Trims the permanent table. It reads the row count and, when that count is above 1000,
        // passes the excess to the delete statement in a transaction of its own. Example: 1250
        // rows bind 250 and expect 250 deleted; a different count is only logged and the
        // transaction still commits.
        if (!permTableChecked) {
            FileLog.v("EventStorage", "check perm table size");
            final long startTime = System.nanoTime();
            // Records whether this block began a transaction, so the finally block ends only a
            // transaction it started.
            boolean inTransaction = false;
            SQLiteDatabase permDb = null;
            try {
                permDb = dbHelper.getWritableDatabase();
                final EventSql.Statement type = EventSql.Statement.SELECT_PERM_EVENT_COUNT_STATEMENT;
                SQLiteStatement statement = statements[type.ordinal()];
                if (statement == null) {
                    statement = permDb.compileStatement(EventSql.sql(type));
                    statements[type.ordinal()] = statement;
                }
                statement.clearBindings();
                final long count = statement.simpleQueryForLong();
                FileLog.v("EventStorage", "perm events count = %d", count);

                long extraCount = count - 1000L;
                if (extraCount > 0) {
                    permDb.beginTransaction();
                    inTransaction = true;
                    final EventSql.Statement type2 = EventSql.Statement.DELETE_PERM_EVENT_STATEMENT;
                    SQLiteStatement statement2 = statements[type2.ordinal()];
                    if (statement2 == null) {
                        statement2 = permDb.compileStatement(EventSql.sql(type2));
                        statements[type2.ordinal()] = statement2;
                    }
                    statement2.clearBindings();
                    statement2.bindLong(1, extraCount);
                    extraCount = statement2.executeUpdateDelete();
                    if (extraCount != (count - 1000L)) {
                        FileLog.e("EventStorage", "failed to remove extra perm events");
                    } else {
                        FileLog.v("EventStorage", "perm events deleted count = %d", extraCount);
                    }
                    permDb.setTransactionSuccessful();
                }
                if (startConfig.isDebugMode()) {
                    FileLog.d("EventStorage", "query [%s] time: %d",
                            "check perm table size", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
                }
                // Reached only after the count and any trim succeeded; an exception skips it, so
                // the next removal checks again.
                permTableChecked = true;
            } catch (Throwable e) {
                FileLog.e("EventStorage", "Failed to check perm events table size", e);
            } finally {
                try {
                    if (permDb != null && inTransaction && permDb.inTransaction()) {
                        permDb.endTransaction();
                    }
                } catch (SQLException e) {
                    FileLog.e("EventStorage", "Failed to check perm events table size (trx)", e);
                }
            }
        }

        // db is null when opening failed, and both trace methods then do nothing; any read error
        // inside them is only logged.
        traceTempEvents(db);
        tracePermEvents(db);
    }

    private void tracePermEvents(@Nullable SQLiteDatabase db)
    {
        // Debug-only dump of the permanent table. It reads all rows with the no-argument query,
        // groups them by derived key, logs the row count, the number of distinct keys and the
        // first and last timestamps, then recycles every event it read.
        if (startConfig.isDebugMode() && db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(EventSql.sql(), null);
                HashMap<String, LinkedList<StorageEvent>> debugMap = new HashMap<>();
                LinkedList<StorageEvent> debugEvents = new LinkedList<>();
                if (cursor.moveToFirst()) {
                    do {
                        StorageEvent event = StorageEvent.fromPermCursor(cursor);
                        if (event.key == null) {
                            event.key = ((event.flags & 2) == 2) ? event.name : event.name + (event.param == null ? "" : event.param);
                        }
                        LinkedList<StorageEvent> events = debugMap.get(event.key);
                        if (events == null) {
                            events = new LinkedList<>();
                            if (event.key == null) {
                                event.key = ((event.flags & 2) == 2) ? event.name : event.name + (event.param == null ? "" : event.param);
                            }
                            debugMap.put(event.key, events);
                        }
                        events.add(event);
                        debugEvents.add(event);
                    } while (cursor.moveToNext());

                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                    calendar.setTimeInMillis(debugEvents.getFirst().timestamp);
                    String startFormatted = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                    calendar.setTimeInMillis(debugEvents.getLast().timestamp);
                    String endFormatted = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();

                    FileLog.v("EventStorage",
                            "events in perm db count: %d\n" +
                            "event categories in perm db count: %d\n" +
                            "from %s(%d) to %s(%d)",
                            debugEvents.size(), debugMap.size(),
                            startFormatted, debugEvents.getFirst().timestamp, endFormatted, debugEvents.getLast().timestamp);
                }
                StorageEvent.recycle(debugEvents);
            } catch (Throwable e) {
                FileLog.e("EventStorage", "failed to read perm events for tracing", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private void closeDatabase()
    {
        // Drops every cached statement before closing the helper, because those statements are
        // tied to the old connection. The next access reopens the database and compiles them
        // again.
        for (int i = 0; i < statements.length; i++) {
            statements[i] = null;
        }
        dbHelper.close();
    }

    private void deleteDatabase()
    {
        // Closes the connection and removes the collected_events.db file through the Context, so
        // the next open starts with an empty database. Cached statements are dropped first for the
        // same reason as in closeDatabase.
        FileLog.d("EventStorage", "delete database started");
        for (int i = 0; i < statements.length; i++) {
            statements[i] = null;
        }

        dbHelper.close();
        if (!context.deleteDatabase("collected_events.db")) {
            FileLog.e("EventStorage", "failed to delete database");
        }
        FileLog.d("EventStorage", "database has been dropped successfully");
    }

    @Override
    public void clear()
    {
        // clear all pending events first
        pendingEvents.clear();
        // Unflushed events are dropped right away on the caller's thread. Stored rows and the
        // memory buffer are cleared later, on the worker, by EVENT_STORAGE_CLEAR.
        Message message = MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_CLEAR, null);
        dispatcher.getDispatcher().sendMessage(message);
    }

    @Override
    public void queryTempEvents(int limit, @Nullable List<StorageEvent> removed, @NonNull LoadCallback callback)
    {
        // Only queues the request. limit, removed and callback are read back at indexes 0, 1 and 2
        // in handleMessage, and the result arrives through callback on the worker thread.
        Message message = MessageBusUtils.createMultipleArgs(BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS,
                limit, removed, callback);
        dispatcher.getDispatcher().sendMessage(message);
    }

    @Override
    public void addEvent(@NonNull String name, @Nullable Object value, @NonNull String source, @Nullable String extra, int type, long timestamp)
    {
        final StorageEvent event;
        // Prepares the value before queuing. Strings, properties and null values go to
        // StorageEvent.create unchanged, and Long and Integer become a long. int, long and String
        // arrays become their Arrays.toString text, such as [1, 2, 3]. Any other object is passed
        // on as it is.
        if (value != null && !StorageEvent.isProperty(type)) {
            Long transformedValue = null;
            // try to convert into 'long' value first
            if (value instanceof String) {
                event = StorageEvent.create(name, value, source, extra, type, timestamp);
            } else {
                if (value instanceof Long) {
                    transformedValue = ((Long) value);
                } else if (value instanceof Integer) {
                    transformedValue = (long) ((Integer) value);
                }
                if (transformedValue != null) {
                    event = StorageEvent.create(name, transformedValue.longValue(), source, extra, type, timestamp);
                } else {
                    Class clazz = value.getClass();
                    if (clazz.isArray()) {
                        final Class componentClass = clazz.getComponentType();
                        if (componentClass == int.class) {
                            value = Arrays.toString((int[]) value);
                        } else if (componentClass == long.class) {
                            value = Arrays.toString((long[]) value);
                        } else if (componentClass == String.class) {
                            value = Arrays.toString((String[]) value);
                        }
                    }
                    event = StorageEvent.create(name, value, source, extra, type, timestamp);
                }
            }
        } else {
            event = StorageEvent.create(name, value, source, extra, type, timestamp);
        }

        pendingEvents.offer(event);

        // transit to resource thread
        dispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        // Removing the pending collect message before scheduling a new one delays the flush.
        // Events added at 0, 200 and 400 ms are flushed together about 500 ms after the last one.
        dispatcher.getDispatcher().sendEmptyMessageDelayed(
                BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500L);
    }

    @Override
    public void removeEvents(@NonNull List<StorageEvent> removed)
    {
        // The list is read back on the worker by removeTempEvents, and its events are recycled
        // into the StorageEvent pool after a successful removal.
        Message message = MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_REMOVE_EVENTS, removed);
        dispatcher.getDispatcher().sendMessage(message);
    }

    @Override
    public void addEvents(@NonNull Map<String, Object> eventsMap, @NonNull String source, @Nullable String extra, int type, long timestamp)
    {
        StorageEvent event;
        // Applies the same value conversion as addEvent to each entry, with the String test folded
        // into the condition. It queues one event per key and schedules a single delayed flush for
        // the whole map.
        for (Map.Entry<String, Object> mapItem : eventsMap.entrySet()) {
            String name = mapItem.getKey();
            Object value = mapItem.getValue();
            if (value != null && !StorageEvent.isProperty(type) && !(value instanceof String)) {
                Long transformedValue = null;
                if (value instanceof Long) {
                    transformedValue = ((Long) value);
                } else if (value instanceof Integer) {
                    transformedValue = (long) ((Integer) value);
                }

                if (transformedValue != null) {
                    event = StorageEvent.create(name, transformedValue.longValue(), source, extra, type, timestamp);
                } else{
                    Class clazz = value.getClass();
                    if (clazz.isArray()) {
                        final Class componentClass = clazz.getComponentType();
                        if (componentClass == int.class) {
                            value = Arrays.toString((int[]) value);
                        } else if (componentClass == long.class) {
                            value = Arrays.toString((long[]) value);
                        } else if (componentClass == String.class) {
                            value = Arrays.toString((String[]) value);
                        }
                    }
                    event = StorageEvent.create(name, value, source, extra, type, timestamp);
                }
            } else {
                event = StorageEvent.create(name, value, source, extra, type, timestamp);
            }

            pendingEvents.offer(event);
        }

        // transit to resource thread
        dispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        // The reschedule runs once per call, so even an empty map pushes a pending flush back by
        // 500 ms.
        dispatcher.getDispatcher().sendEmptyMessageDelayed(
                BusMessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500L);
    }

    @Override
    public void queryTempEventsCount(@NonNull LoadCallback callback)
    {
        Message message = MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT, callback);
        dispatcher.getDispatcher().sendMessage(message);
    }

    @Override
    public void queryPermEvents(LoadCallback callback)
    {
        // The public call sends null for filter and general; only the callback is supplied.
        Message message = MessageBusUtils.createMultipleArgs(BusMessageType.EVENT_STORAGE_QUERY_PERM_EVENTS,
                null, null, callback);
        dispatcher.getDispatcher().sendMessage(message);
    }

    @Override
    public boolean handleMessage(@NonNull Message message)
    {
        // A message delivered on another thread is sent again to the worker, so all database
        // access stays on one thread.
        if (!dispatcher.isCurrentThread()) {
            dispatcher.getDispatcher().sendMessage(message);
            return true;
        }

        // reset connection close timeout
        dispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
        // Each handled message moves the idle timeout 5 minutes forward. When the timeout fires,
        // the connection is closed, and the next access opens it again.
        dispatcher.getDispatcher().sendEmptyMessageDelayed(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal(),
                300000L /* 5 minutes */);

        // In debug mode the message type is traced in extended form.
        final BusMessageType item = MessageBusUtils.getType(message,
                "EventStorage", startConfig.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE);

        switch (item) {
            case EVENT_STORAGE_COLLECT_EVENT: {
                // обрабатываем все накопившиеся события
                flushPendingEvents();
                break;
            }
            case EVENT_STORAGE_QUERY_TEMP_EVENTS: {
                final int limit = MessageBusUtils.getArg(message, Integer.class, 0);
                final List<StorageEvent> removed = MessageBusUtils.getArgList(message, StorageEvent.class, 1);
                final LoadCallback callback = MessageBusUtils.getArg(message, LoadCallback.class, 2);
                selectTempEvents(limit, removed, callback);
                break;
            }
            case EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT: {
                final LoadCallback callback = MessageBusUtils.getArg(message, LoadCallback.class);
                selectTempEventsCount(callback);
                break;
            }
            case EVENT_STORAGE_QUERY_PERM_EVENTS: {
                final String filter = MessageBusUtils.getArg(message, String.class, 0);
                final String general = MessageBusUtils.getArg(message, String.class, 1);
                final LoadCallback callback = MessageBusUtils.getArg(message, LoadCallback.class, 2);
                queryPermEvents(filter, general, callback);
                break;
            }
            case EVENT_STORAGE_REMOVE_EVENTS: {
                final List<StorageEvent> eventsList = MessageBusUtils.getArgList(message, StorageEvent.class);
                removeTempEvents(eventsList);
                break;
            }
            case EVENT_STORAGE_CLEAR: {
                // Taking every buffered event empties the memory buffer before the database file
                // is deleted, so both temp stores end up empty.
                memoryBuffer.takeEvents((int) memoryBuffer.getSize());
                deleteDatabase();
                break;
            }
            case EVENT_STORAGE_CONNECTION_TIMEOUT: {
                FileLog.d("EventStorage", "Close connection after timeout");
                // The timeout message itself scheduled a new timeout at the top of this method, so
                // that one is removed before closing.
                dispatcher.getDispatcher().removeMessages(BusMessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
                closeDatabase();
                break;
            }
            // reset and shutdown
            case API_STOP: {
                FileLog.d("EventStorage", "Close connection and stop dispatcher");
                closeDatabase();
                // The connection is closed before the dispatcher is stopped.
                dispatcher.stop();
                break;
            }
            case API_RESET: {
                // clear all pending events first
                pendingEvents.clear();
                // Reset reuses the clear path by posting EVENT_STORAGE_CLEAR to the worker's
                // queue, where it follows messages that were already queued.
                Message resetMessage = MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_CLEAR, null);
                dispatcher.getDispatcher().sendMessage(resetMessage);
                break;
            }
            case API_SHUTDOWN: {
                dispatcher.shutdown();
                break;
            }
            default: {
                // Any other message type reaching the worker is rejected with
                // IllegalArgumentException.
                throw new IllegalArgumentException("EventStorage is not implemented");
            }
        }
        return true;
    }

    @Override
    public void initialize()
    {
        // диспатчим в воркер только API_RESET и API_SHUTDOWN
        messageBus.register(Arrays.asList(BusMessageType.API_RESET, BusMessageType.API_SHUTDOWN), new MessageHandler()
        {
            @Override
            public boolean handleMessage(@NonNull Message message)
            {
                // Bus handler for the registered types. It forwards a matching message to the
                // worker with postAndWait and returns true, and returns false for anything else so
                // the message is not claimed.
                final BusMessageType type = MessageBusUtils.getType(message, "EventStorage");
                switch (type) {
                    case API_STOP:
                    case API_RESET:
                    case API_SHUTDOWN: {
                        dispatcher.getDispatcher().postAndWait(message);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        });
    }

    /**
     * Uncaught-exception handler given to the dispatcher. It logs the error, closes the database
     * and then passes the error to the wrapped handler.
     */
    private final class EmergencyCloseHandler implements Thread.UncaughtExceptionHandler
    {
        private final Thread.UncaughtExceptionHandler fallbackHandler;

        private EmergencyCloseHandler(@NonNull Thread.UncaughtExceptionHandler handler)
        {
            this.fallbackHandler = handler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            FileLog.e("EventStorage", e, "Db fatal error in thread: %s", t);
            // A failure while closing is caught and logged, so the wrapped handler still receives
            // the original error.
            try {
                closeDatabase();
            } catch (Throwable e2) {
                FileLog.e("EventStorage", "Failed to proceed emergency db close");
            }
            fallbackHandler.uncaughtException(t, e);
        }
    }
}
