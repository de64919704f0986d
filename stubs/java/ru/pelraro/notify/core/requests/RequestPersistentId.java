/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.requests;

/**
 * The data that makes a request what it is; equal ids mean the same request.
 */
public interface RequestPersistentId {
    String getId();
}
