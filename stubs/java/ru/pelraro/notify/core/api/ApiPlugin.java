/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

/**
 * A part of the library that ApiManager initializes once, on the dispatcher thread, after its
 * group is added.
 */
public interface ApiPlugin {
    void initialize();
}
