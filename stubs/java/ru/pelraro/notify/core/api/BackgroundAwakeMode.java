/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

/**
 * Whether the library may wake the device: ENABLED uses wake-up alarms and wake locks, DISABLED
 * lets its alarms wait until the device is awake and takes no wake locks.
 */
public enum BackgroundAwakeMode {
    ENABLED,
    DISABLED
}
