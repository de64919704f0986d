/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

/**
 * TLS setup of the library's connections, as handed to the NetworkManager; the stand-in core
 * uses the platform's default.
 */
public interface SocketFactoryProvider {
}
