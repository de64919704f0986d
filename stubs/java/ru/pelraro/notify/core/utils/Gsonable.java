/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.utils;

/**
 * Marks classes that JsonParser maps to and from JSON field by field.
 */
public interface Gsonable {
}
