/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * A worker thread that hands each message to one MessageHandler. A handler's exception goes to
 * the given UncaughtExceptionHandler and the thread carries on.
 */
public final class ComponentDispatcher {
    private final HandlerThread thread;
    private final Dispatcher dispatcher;

    public ComponentDispatcher(@NonNull String threadName, @NonNull MessageHandler handler,
                               @NonNull Thread.UncaughtExceptionHandler exceptionHandler) {
        thread = new HandlerThread(threadName);
        thread.start();
        dispatcher = new Dispatcher(thread.getLooper(), handler, exceptionHandler);
    }

    @NonNull
    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public boolean isCurrentThread() {
        return dispatcher.isCurrentThread();
    }

    /**
     * Ends the thread once the messages already queued are handled.
     */
    public void stop() {
        thread.quitSafely();
    }

    /**
     * Ends the thread at once; queued messages are dropped.
     */
    public void shutdown() {
        thread.quit();
    }

    public static final class Dispatcher extends Handler {
        private final MessageHandler handler;
        private final Thread.UncaughtExceptionHandler exceptionHandler;

        Dispatcher(@NonNull Looper looper, @NonNull MessageHandler handler,
                   @NonNull Thread.UncaughtExceptionHandler exceptionHandler) {
            super(looper);
            this.handler = handler;
            this.exceptionHandler = exceptionHandler;
        }

        @Override
        public void dispatchMessage(@NonNull Message message) {
            try {
                super.dispatchMessage(message);
            } catch (Throwable e) {
                FileLog.e("ComponentDispatcher", e, "message %d failed", message.what);
                exceptionHandler.uncaughtException(Thread.currentThread(), e);
            }
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            handler.handleMessage(message);
        }

        public boolean isCurrentThread() {
            return Looper.myLooper() == getLooper();
        }

        /**
         * Handles a copy of the message on this thread and returns when that is done.
         */
        public void postAndWait(@NonNull Message message) {
            final Message copy = Message.obtain(message);
            if (isCurrentThread()) {
                dispatchMessage(copy);
                return;
            }
            final CountDownLatch done = new CountDownLatch(1);
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dispatchMessage(copy);
                    } finally {
                        done.countDown();
                    }
                }
            });
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
