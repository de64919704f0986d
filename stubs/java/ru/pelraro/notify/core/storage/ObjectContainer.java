/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.storage;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Objects kept by key as one JSON object in a KeyValueStorage. Loading drops everything stored
 * under another storage version and every object older than getMaxTTL(). Each change is
 * committed.
 */
public abstract class ObjectContainer<T extends PersistableObject> {
    @NonNull
    private final KeyValueStorage storage;
    private Map<String, T> objects;

    protected ObjectContainer(@NonNull KeyValueStorage storage) {
        this.storage = storage;
    }

    protected abstract long getMaxTTL();

    protected abstract Class<T> getObjectClass();

    protected abstract String getStorageKey();

    protected abstract int getStorageVersion();

    protected abstract String getStorageVersionKey();

    public synchronized void put(@NonNull String key, @NonNull T value) {
        load().put(key, value);
        save();
    }

    public synchronized void remove(@NonNull String key) {
        if (load().remove(key) != null) {
            save();
        }
    }

    public synchronized void clear() {
        load().clear();
        save();
    }

    public synchronized boolean isEmpty() {
        return load().isEmpty();
    }

    @NonNull
    public synchronized Collection<T> values() {
        return new ArrayList<>(load().values());
    }

    private Map<String, T> load() {
        if (objects != null) {
            return objects;
        }
        objects = new LinkedHashMap<>();
        final String text = storage.getValue(getStorageKey());
        final Integer version = storage.getIntegerValue(getStorageVersionKey(), null);
        if (text == null || version == null || version != getStorageVersion()) {
            return objects;
        }
        final long now = System.currentTimeMillis();
        try {
            final JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final T value = JsonParser.fromJson(json.getJSONObject(key).toString(), getObjectClass());
                if (now - value.getTimestamp() <= getMaxTTL()) {
                    objects.put(key, value);
                }
            }
        } catch (JSONException | RuntimeException e) {
            FileLog.e("ObjectContainer", "Failed to restore %s", getStorageKey(), e);
        }
        return objects;
    }

    private void save() {
        final JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, T> entry : objects.entrySet()) {
                json.put(entry.getKey(), new JSONObject(JsonParser.toJson(entry.getValue())));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        storage.putValue(getStorageKey(), json.toString())
                .putValue(getStorageVersionKey(), getStorageVersion())
                .commit();
    }
}
