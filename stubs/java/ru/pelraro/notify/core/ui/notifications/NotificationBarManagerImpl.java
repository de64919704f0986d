/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.ui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Posts notifications through the system NotificationManager, on the notification's own channel
 * or on the library's default channel (low importance for silent ones).
 */
public final class NotificationBarManagerImpl implements NotificationBarManager {
    private static final String SILENT_CHANNEL = "ru.pelraro.notify.core.notifications.low";
    private static final String REGULAR_CHANNEL = "ru.pelraro.notify.core.notifications.high";

    private final Context context;
    private final MessageBus messageBus;

    public NotificationBarManagerImpl(@NonNull Context context, @NonNull MessageBus messageBus) {
        this.context = context;
        this.messageBus = messageBus;
    }

    @Override
    public void show(@NonNull NotificationBase notification) {
        final String channelId = prepareChannel(notification);
        if (isBlocked(channelId)) {
            FileLog.d("NotificationBarManager", "notification %s is blocked by the user", notification.getTag());
            messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER, notification.getTag()));
            return;
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        notification.fillBuilder(builder);
        NotificationManagerCompat.from(context).notify(notification.getTag(), notification.getId().ordinal(), builder.build());
    }

    @Override
    public void cancel(@NonNull String tag) {
        for (NotificationId id : NotificationId.values()) {
            NotificationManagerCompat.from(context).cancel(tag, id.ordinal());
        }
    }

    private String prepareChannel(@NonNull NotificationBase notification) {
        if (Build.VERSION.SDK_INT < 26) {
            return notification.isSilent() ? SILENT_CHANNEL : REGULAR_CHANNEL;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannelGroup group = notification.getGroup();
        if (group != null) {
            manager.createNotificationChannelGroup(group);
        }
        final NotificationChannel channel = notification.getChannel();
        if (channel != null) {
            manager.createNotificationChannel(channel);
            return channel.getId();
        }
        if (notification.isSilent()) {
            manager.createNotificationChannel(new NotificationChannel(SILENT_CHANNEL, "Silent notifications",
                    NotificationManager.IMPORTANCE_LOW));
            return SILENT_CHANNEL;
        }
        manager.createNotificationChannel(new NotificationChannel(REGULAR_CHANNEL, "Notifications",
                NotificationManager.IMPORTANCE_HIGH));
        return REGULAR_CHANNEL;
    }

    private boolean isBlocked(@NonNull String channelId) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return true;
        }
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        final NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(channelId);
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }
}
