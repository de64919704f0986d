/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

/**
 * Why a push token check runs: the periodic alarm.
 */
public enum GCMTokenCheckType {
    PERIODIC
}
