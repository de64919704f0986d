/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.gcm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * The Firebase instance id behind the push token.
 */
public final class IdProvider {
    private IdProvider() {
    }

    /**
     * Drops the Firebase instance id and with it every push token; blocks.
     */
    @WorkerThread
    public static void deleteId(@NonNull Context context) throws IOException {
        FirebaseInstanceId.getInstance().deleteInstanceId();
    }
}
