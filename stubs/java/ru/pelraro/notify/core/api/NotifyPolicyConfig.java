/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

/**
 * The network policy handed to the NetworkManager; the stand-in core applies none.
 */
public final class NotifyPolicyConfig {
}
