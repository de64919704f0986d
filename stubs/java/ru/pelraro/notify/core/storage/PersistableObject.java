/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.storage;

/**
 * An object an ObjectContainer keeps under its key; its timestamp (ms) dates it for expiry.
 */
public interface PersistableObject {
    String getKey();

    long getTimestamp();
}
