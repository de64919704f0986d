/*
 * Shared executors for crossing threads: BACKGROUND_EXECUTOR runs tasks one after another off the
 * main thread, and UI_EXECUTOR posts to the main looper through MAIN_HANDLER. executeInMainThread
 * runs a task at once when the caller is already on the main thread.
 */
package utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AsyncUtils {

    /*
     * Params.
     */
    private static int BACKGROUND_POOL_SIZE = 1;
    private static long KEEP_ALIVE_TIME = 1L;

    @NonNull
    public static Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Core and maximum size are both 1 and the queue is unbounded, so tasks run one at a time in
     * the order they were submitted; callers rely on this so that a queued save completes before a
     * later queued read.
     */
    @NonNull
    public static Executor BACKGROUND_EXECUTOR = new ThreadPoolExecutor(
            BACKGROUND_POOL_SIZE,
            BACKGROUND_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>()
    );

    @NonNull
    public static Executor UI_EXECUTOR = MAIN_HANDLER::post;

    public static void executeInMainThread(@NonNull Runnable runnable) {
        // Comparing loopers shows whether the caller is on the main thread; if so, the runnable
        // runs synchronously instead of being posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
