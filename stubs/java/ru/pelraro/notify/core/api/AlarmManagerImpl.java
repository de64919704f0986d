/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import ru.pelraro.notify.core.utils.FileLog;

/**
 * Android AlarmManager alarms aimed at CoreReceiver. They wake the device unless the background
 * awake mode is DISABLED.
 */
final class AlarmManagerImpl implements AlarmManager {
    private final Context context;
    private final ApplicationModule module;

    AlarmManagerImpl(@NonNull Context context, @NonNull ApplicationModule module) {
        this.context = context;
        this.module = module;
    }

    @NonNull
    @Override
    public Builder createBuilder() {
        return new AlarmBuilder();
    }

    private final class AlarmBuilder implements Builder {
        private final Intent intent = new Intent(context, CoreReceiver.class);
        private boolean repeating;
        private long timeout;

        @NonNull
        @Override
        public Builder setAction(@NonNull String action) {
            intent.setAction(action);
            return this;
        }

        @NonNull
        @Override
        public Builder setRepeating(boolean repeating) {
            this.repeating = repeating;
            return this;
        }

        @NonNull
        @Override
        public Builder setTimeout(long timeoutMillis) {
            this.timeout = timeoutMillis;
            return this;
        }

        @NonNull
        @Override
        public Builder putExtra(@NonNull String key, @NonNull String value) {
            intent.putExtra(key, value);
            return this;
        }

        private PendingIntent pendingIntent() {
            if (intent.getAction() == null) {
                throw new IllegalStateException("Alarm action must be set");
            }
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        }

        @Override
        public void setUp() {
            final int type = module.getBackgroundAwakeMode() == BackgroundAwakeMode.DISABLED
                    ? android.app.AlarmManager.ELAPSED_REALTIME : android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP;
            final long at = SystemClock.elapsedRealtime() + timeout;
            final android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (repeating) {
                alarms.setInexactRepeating(type, at, timeout, pendingIntent());
            } else {
                alarms.set(type, at, pendingIntent());
            }
            FileLog.v("AlarmManager", "alarm %s set up in %d ms (repeating: %s)", intent.getAction(), timeout, repeating);
        }

        @Override
        public void cancel() {
            final android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(pendingIntent());
        }
    }
}
