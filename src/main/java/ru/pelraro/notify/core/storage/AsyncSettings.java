/*
 * Defers SecureSettings commits onto the ApiManager dispatcher so a burst of changes is written
 * once, while commitSync still writes at once on the calling thread.
 */
package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.notify.core.api.ApiManager;

public abstract class AsyncSettings extends SecureSettings {

    private final ApiManager manager;
    private final int commitDelay;
    private final Runnable commitAction = new Runnable() {
        @Override
        public final void run() {
            AsyncSettings.super.commit();
        }
    };

    public AsyncSettings(@NonNull ApiManager manager, @NonNull Context context, @NonNull String fileName, int commitDelay) {
        super(context, fileName);
        this.manager = manager;
        this.commitDelay = commitDelay;
    }

    /**
     * Removing the pending action before reposting restarts the delay, so commits at 0 and 50 with
     * a delay of 100 give one write at 150. commitAction calls super.commit directly so it does
     * not reschedule itself.
     */
    @Override
    public synchronized void commit() {
        manager.getDispatcher().removeCallbacks(commitAction);
        manager.getDispatcher().postDelayed(commitAction, commitDelay);
    }

    @Override
    public void commitSync() {
        super.commit();
    }

}
