/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

/**
 * Network sync mode an application may set; the stand-in core ignores it.
 */
public enum NetworkSyncMode {
}
