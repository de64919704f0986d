/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;

/**
 * Partial wake locks per tag, each ending by itself after its timeout. None are taken when the
 * background awake mode is DISABLED.
 */
public final class BroadcastManager {
    private static final Map<Object, PowerManager.WakeLock> locks = new HashMap<>();

    private BroadcastManager() {
    }

    public static synchronized void acquireLock(@NonNull Context context, @NonNull Object tag, int timeout) {
        if (InternalFactory.getAppModule().getBackgroundAwakeMode() == BackgroundAwakeMode.DISABLED) {
            return;
        }
        try {
            PowerManager.WakeLock lock = locks.get(tag);
            if (lock == null) {
                final PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "libnotify:" + tag.getClass().getSimpleName());
                lock.setReferenceCounted(false);
                locks.put(tag, lock);
            }
            lock.acquire(timeout);
        } catch (SecurityException e) {
            FileLog.e("BroadcastManager", "no wake lock permission", e);
        }
    }

    public static synchronized void releaseLock(@NonNull Context context, @NonNull Object tag) {
        final PowerManager.WakeLock lock = locks.remove(tag);
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
