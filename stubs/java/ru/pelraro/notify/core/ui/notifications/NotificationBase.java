/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.ui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import ru.pelraro.notify.core.api.CoreReceiver;
import ru.pelraro.notify.core.utils.Utils;

/**
 * A notification of the library as NotificationBarManager shows it: the subclass fills in the
 * content, this class the alerting (sound, vibration, lights) unless the notification is silent.
 */
public abstract class NotificationBase {
    @NonNull
    protected final Context context;

    protected NotificationBase(@NonNull Context context) {
        this.context = context;
    }

    protected void fillBuilder(@NonNull NotificationCompat.Builder builder) {
        builder.setAutoCancel(!isOngoing())
                .setOngoing(isOngoing())
                .setOnlyAlertOnce(!shouldReplacePrevious())
                .setPriority(isSilent() ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH);
        if (!isSilent()) {
            if (hasSound()) {
                builder.setSound(getSoundUri());
            }
            if (hasVibration()) {
                builder.setVibrate(new long[]{500, 500});
            }
            if (hasLedLight() && getLedColor() != -1) {
                builder.setLights(getLedColor(), 1000, 1000);
            }
        }
        final Long timeout = getOngoingTimeout();
        if (timeout != null) {
            builder.setTimeoutAfter(timeout);
        }
    }

    @Nullable
    protected abstract NotificationChannel getChannel();

    @Nullable
    protected abstract NotificationChannelGroup getGroup();

    @Nullable
    public abstract Long getOngoingTimeout();

    @NonNull
    public abstract NotificationId getId();

    @Nullable
    protected abstract Uri getSoundUri();

    @Nullable
    public abstract String getTag();

    /**
     * -1 when there is no color.
     */
    protected abstract int getLedColor();

    protected abstract boolean hasLedLight();

    protected abstract boolean hasSound();

    protected abstract boolean hasVibration();

    public abstract boolean isOngoing();

    public abstract boolean isSilent();

    public abstract boolean shouldReplacePrevious();

    /**
     * Builds the PendingIntent of a notification action: a broadcast to CoreReceiver, which posts
     * the bus message named by the action with the extras as its Bundle argument.
     */
    public static final class ServiceIntentBuilder {
        private final Context context;
        private final Intent intent;

        public ServiceIntentBuilder(@NonNull Context context, @NonNull String action) {
            this.context = context;
            this.intent = new Intent(context, CoreReceiver.class).setAction(action);
        }

        @NonNull
        public ServiceIntentBuilder putExtra(@NonNull String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        @NonNull
        public ServiceIntentBuilder putExtra(@NonNull String key, int value) {
            intent.putExtra(key, value);
            return this;
        }

        /**
         * The request code tells apart intents that differ only in their extras.
         */
        @NonNull
        public PendingIntent build() {
            final int requestCode = (intent.getAction() + Utils.bundleToString(intent.getExtras())).hashCode();
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
    }
}
