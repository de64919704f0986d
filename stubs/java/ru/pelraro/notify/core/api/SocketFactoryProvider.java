/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.support.annotation.Nullable;

import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS socket factory of the library's connections; null means the platform's default.
 */
public interface SocketFactoryProvider {
    @Nullable
    SSLSocketFactory getSocketFactory();
}
