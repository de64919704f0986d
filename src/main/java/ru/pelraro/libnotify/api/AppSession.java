/*
 * Records one app session: whether it runs in the foreground and a start time taken from
 * System.nanoTime when it is built. The id generator and the sessionId field are package-visible;
 * sessionId is not set here and stays null until other code assigns it.
 */
package ru.pelraro.libnotify.api;

import android.support.annotation.NonNull;

import dagger.Lazy;

import ru.pelraro.notify.core.utils.SessionIdGenerator;

public final class AppSession {

    AppSession(@NonNull Lazy<SessionIdGenerator> idGenerator,
                      boolean foreground) {
        this.idGenerator = idGenerator;
        this.foreground = foreground;
        startNanos = System.nanoTime();
    }

    public final boolean foreground;

    public final long startNanos;

    final Lazy<SessionIdGenerator> idGenerator;

    String sessionId;

    /**
     * Uses the monotonic nanoTime clock, so wall-clock changes do not affect it. For example,
     * 2,500,000,000 ns elapsed gives 2500 ms.
     */
    public long getDurationMs() {
        return (System.nanoTime() - startNanos) / 1000000L;
    }

    @Override
    public String toString() {
        final long diffNanos = System.nanoTime() - startNanos;
        // Throws instead of printing a negative duration.
        if (diffNanos < 0L) {
            throw new IllegalArgumentException("Diff can't be less than zero");
        }
        return "AppSession{" +
                "foreground=" + foreground +
                ", duration=" + diffNanos / 1000000L +
                '}';
    }
}
