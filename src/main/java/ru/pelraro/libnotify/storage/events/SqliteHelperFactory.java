/*
 * Supplies a SQLiteOpenHelper for collected_events.db at version 1. When the helper finds no
 * database yet, onCreate runs each statement of EventSql.CREATE_TABLES in order, making the temp
 * and perm event tables. onUpgrade has an empty body.
 */
package ru.pelraro.libnotify.storage.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.libnotify.storage.callback.EventSql;

/**
 * Each get() opens a new helper of collected_events.db (not the database itself).
 */
public final class SqliteHelperFactory implements Factory {
    private static final String DATABASE_NAME = "collected_events.db";
    private static final int DATABASE_VERSION = 1;

    private final Provider<Context> contextProvider;

    private SqliteHelperFactory(final Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static SqliteHelperFactory create(final Provider<Context> contextProvider) {
        return new SqliteHelperFactory(contextProvider);
    }

    @Override
    public final Object get() {
        // Building the helper does not open the file; SQLiteOpenHelper opens it on the first
        // getReadableDatabase or getWritableDatabase call. The Context is taken from the provider
        // at this call.
        return new SQLiteOpenHelper(contextProvider.get(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // SQLiteOpenHelper runs onCreate inside its own transaction, so if one statement
                // throws, neither table is kept.
                for (String sql : EventSql.CREATE_TABLES) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}
