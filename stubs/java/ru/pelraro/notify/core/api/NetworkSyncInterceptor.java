/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

/**
 * Application hook for the library's network syncs; the stand-in core ignores it.
 */
public interface NetworkSyncInterceptor {
}
