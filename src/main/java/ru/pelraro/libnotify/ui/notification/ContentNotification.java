/*
 * Builds the system notification for a pushed content message. fillBuilder takes the message's
 * toast and runs buildToast on the main builder, and again on a second builder for the lock-screen
 * public version when the public title and public content are both set. buildToast fills in text,
 * icons, accent color, images loaded synchronously through ImageLoader, dismiss and open intents,
 * and one action per button, each tagged with the push id. On API 26 and above, getChannel and
 * getGroup derive a channel and a group from the message and from the sound, LED and vibration
 * flags, and the first channel built is kept in a field.
 */
package ru.pelraro.libnotify.ui.notification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.IOException;

import ru.pelraro.libnotify.R;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.ui.notifications.NotificationBase;
import ru.pelraro.notify.core.ui.notifications.NotificationId;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;

public final class ContentNotification extends NotificationBase {

    private static final String TAG = "ContentNotification";
    /**
     * Extra keys on the service intents built here: the push id, and for button actions the
     * zero-based index of the pressed button.
     */
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String EXTRA_BUTTON_INDEX = "button_index";
    /**
     * In the shown code these channel ids are used only by the public-version builder, chosen by
     * isSilent.
     */
    private static final String SILENT_CHANNEL = "ru.pelraro.notify.core.notifications.low";
    private static final String REGULAR_CHANNEL = "ru.pelraro.notify.core.notifications.high";

    @NonNull
    private final ImageLoader imageLoader;

    @NonNull
    private final NotifyGcmMessage message;

    /**
     * Returned by isSilent, which also picks the public-version builder's channel id.
     */
    private final boolean silent;

    /**
     * Cache for getChannel's first successful build, so a channel is built at most once per
     * instance; a failed build leaves it null, so the next call tries again.
     */
    private NotificationChannel channel;

    public ContentNotification(@NonNull Context context, @NonNull ImageLoader imageLoader,
                               @NonNull NotifyGcmMessage message, boolean silent) {
        super(context);
        this.imageLoader = imageLoader;
        this.message = message;
        this.silent = silent;
    }

    /**
     * Fills one builder from the toast. isPublicVersion swaps in the public title and content for
     * the title, text, summary and expanded text, while the ticker, icons, images, intents and
     * buttons stay the same. IllegalContentException can come from the button text check, and
     * fillBuilder rethrows it.
     */
    private void buildToast(@NonNull NotificationCompat.Builder builder,
                            @NonNull NotifyGcmMessage.Notification.Toast toast,
                            boolean isPublicVersion) throws NotifyGcmMessage.IllegalContentException {
        builder.setContentTitle(isPublicVersion ? toast.public_title : toast.title);
        builder.setContentText(isPublicVersion ? toast.public_content : toast.content);
        builder.setTicker(toast.content);
        builder.setWhen(message.timestamp);

        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
        // Small icon order: the toast's icon_name, else the name in the libnotify_resource_icon_id
        // string, else the default drawable. getIdentifier gets a null type, so the name must
        // carry its type, such as drawable/ic_push, and it is looked up in the app package.
        // getIdentifier returns 0 on no match, which is the value the log prints.
        int iconId = R.drawable.libnotify_default_icon;
        if (!TextUtils.isEmpty(toast.icon_name)) {
            int resourceIconId = context.getResources().getIdentifier(toast.icon_name, null, context.getPackageName());
            if (resourceIconId > 0) {
                iconId = resourceIconId;
            } else {
                FileLog.e(TAG, "Resource id %d not found for icon name %s", resourceIconId, toast.icon_name);
            }
        } else {
            // Reached only when the push names no icon; an empty string resource keeps the default
            // icon.
            String deprecatedIconId = context.getString(R.string.libnotify_resource_icon_id);
            if (!TextUtils.isEmpty(deprecatedIconId)) {
                int resourceIconId = context.getResources().getIdentifier(deprecatedIconId, null, context.getPackageName());
                if (resourceIconId > 0) {
                    iconId = resourceIconId;
                } else {
                    FileLog.e(TAG, "Resource id %d not found for icon name (from resources) %s", resourceIconId, deprecatedIconId);
                }
            }
        }
        builder.setSmallIcon(iconId);


        // Accent color is the pushed accent_color when toColor yields a value, else a color
        // resource named by libnotify_resource_color_id; with neither, setColor is never called.
        Integer color = NotifyGcmMessage.toColor(toast.accent_color);
        if (color == null) {
            String deprecatedColorId = context.getString(R.string.libnotify_resource_color_id);
            if (!TextUtils.isEmpty(deprecatedColorId)) {
                int resourceColorId = context.getResources().getIdentifier(deprecatedColorId, null, context.getPackageName());
                if (resourceColorId > 0) {
                    color = ContextCompat.getColor(context, resourceColorId);
                } else {
                    FileLog.e(TAG, "Color id %d not found for color name (from resources) %s", resourceColorId, deprecatedColorId);
                }
            }
        }

        if (color != null) {
            builder.setColor(color);
        }

        // Dismiss and tap both go to service intents carrying the push id, so the handler can tell
        // which message was acted on; the content intent set below replaces the one set earlier.
        ServiceIntentBuilder deleteIntentBuilder = new ServiceIntentBuilder(context, BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION.toString());
        deleteIntentBuilder.putExtra(EXTRA_NOTIFICATION_ID, message.getPushId());
        builder.setDeleteIntent(deleteIntentBuilder.build());

        ServiceIntentBuilder contentIntentBuilder = new ServiceIntentBuilder(context, BusMessageType.NOTIFY_MANAGER_OPEN_ACTION.toString());
        contentIntentBuilder.putExtra(EXTRA_NOTIFICATION_ID, message.getPushId());
        builder.setContentIntent(contentIntentBuilder.build());

        // The large icon comes from icon_url, falling back to big_image_url; a load failure only
        // drops the large icon and is logged.
        if (!TextUtils.isEmpty(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url)) {
            try {
                builder.setLargeIcon(imageLoader.loadBitmap(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url));
            } catch (IOException exception) {
                FileLog.e(TAG, "Failed to show image small image.", exception);
            }
        }

        // One try covers both image loads, so if either the icon or the big picture fails, the
        // whole picture style is dropped for the same expanded text used when there is no big
        // image.
        try {
            if (!TextUtils.isEmpty(toast.big_image_url)) {
                NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();

                // The icon URL is loaded again here. When it is wider or taller than the
                // platform's large-icon size, it is scaled to exactly that size: with a 64x64
                // slot, a 256x128 image becomes 64x64.
                if (!TextUtils.isEmpty(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url)) {
                    Bitmap smallIcon = imageLoader.loadBitmap(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url);
                    int defaultLargeIconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    int defaultLargeIconHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

                    if (smallIcon.getWidth() > defaultLargeIconWidth || smallIcon.getHeight() > defaultLargeIconHeight) {
                        FileLog.v(TAG, "Downscale image to %s %d x %d", TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url,
                                defaultLargeIconWidth, defaultLargeIconHeight);
                        smallIcon = Bitmap.createScaledBitmap(smallIcon, defaultLargeIconWidth, defaultLargeIconHeight, false);
                    }

                    pictureStyle.bigLargeIcon(smallIcon);
                }

                pictureStyle.bigPicture(imageLoader.loadBitmap(toast.big_image_url));
                pictureStyle.setSummaryText(isPublicVersion ? toast.public_content : toast.content);

                builder.setStyle(pictureStyle);
            } else {
                NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                // The public copy expands to its public content; otherwise the expanded text falls
                // back to the short content when big_content is empty.
                textStyle.bigText(isPublicVersion ? toast.public_content
                        : (TextUtils.isEmpty(toast.big_content) ? toast.content : toast.big_content));
                builder.setStyle(textStyle);
            }
        } catch (IOException exception) {
            FileLog.e(TAG, "Failed to show image notification. Fallback to text.", exception);
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            textStyle.bigText(isPublicVersion ? toast.public_content
                    : (TextUtils.isEmpty(toast.big_content) ? toast.content : toast.big_content));
            builder.setStyle(textStyle);
        }

        // A null button array is replaced by whatever getEmptyButtons returns, and the loop runs
        // over that.
        NotifyGcmMessage.Notification.Button[] buttons = toast.buttons != null
                ? toast.buttons
                : NotifyGcmMessage.getEmptyButtons();

        // Each button gets its own service intent with the push id and its index, so the second
        // button sends index 1. Its icon resolves like the small icon but falls back to the
        // default drawable, and its text passes through requireNotEmpty before it is used.
        for (int i = 0; i < buttons.length; i++) {
            ServiceIntentBuilder intentBuilder = new ServiceIntentBuilder(context, BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION.toString());
            intentBuilder.putExtra(EXTRA_NOTIFICATION_ID, message.getPushId());
            intentBuilder.putExtra(EXTRA_BUTTON_INDEX, i);

            PendingIntent pendingIntent = intentBuilder.build();
            NotifyGcmMessage.Notification.Button button = (toast.buttons != null ? toast.buttons : NotifyGcmMessage.getEmptyButtons())[i];

            int resourceIconId = R.drawable.libnotify_default_icon;
            if (!TextUtils.isEmpty(button.icon_name)) {
                resourceIconId = context.getResources().getIdentifier(button.icon_name, null, context.getPackageName());
                if (resourceIconId <= 0) {
                    resourceIconId = R.drawable.libnotify_default_icon;
                }
            }

            builder.addAction(resourceIconId, NotifyGcmMessage.requireNotEmpty(button.text, "Text"), pendingIntent);
        }
    }

    /**
     * Runs the base setup first, then overlays the toast content, and the main builder always gets
     * the private text. Any IllegalContentException from reading the message or building either
     * copy is rethrown as IllegalArgumentException.
     */
    @Override
    protected final void fillBuilder(@NonNull NotificationCompat.Builder builder) {
        super.fillBuilder(builder);

        try {
            NotifyGcmMessage.Notification notification = message.getNotification();
            NotifyGcmMessage.Notification.Toast toast =
                    (NotifyGcmMessage.Notification.Toast) NotifyGcmMessage.requireValue(notification.toast, "Toast");

            // Both public fields must be non-empty, so a set public_title with an empty
            // public_content gives no public version.
            boolean isPublicVersion = !TextUtils.isEmpty(toast.public_content) && !TextUtils.isEmpty(toast.public_title);

            buildToast(builder, toast, false);

            if (isPublicVersion) {
                NotificationCompat.Builder publicBuilder =
                        new NotificationCompat.Builder(context, isSilent() ? SILENT_CHANNEL : REGULAR_CHANNEL);

                buildToast(publicBuilder, toast, true);

                builder.setPublicVersion(publicBuilder.build());
            }
        } catch (NotifyGcmMessage.IllegalContentException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * Returns null below API 26 and when channel_id or channel_name is empty; otherwise it returns
     * the cached channel or builds and caches one.
     */
    @Nullable
    @Override
    protected final NotificationChannel getChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }

        if (channel != null) {
            return channel;
        }

        try {
            NotifyGcmMessage.Notification notification = message.getNotification();

            if (TextUtils.isEmpty(notification.channel_id) || TextUtils.isEmpty(notification.channel_name)) {
                return null;
            }

            // An importance that importanceFor does not recognize throws IllegalArgumentException,
            // which the catch below does not handle.
            NotificationChannel channel = new NotificationChannel(notification.channel_id, notification.channel_name, importanceFor(notification.channel_importance));
            channel.setDescription(notification.channel_description);

            // Lights turn on only when use_led is 1 and the LED color is positive, so
            // getLedColor's -1 for a missing color keeps them off.
            if (hasLedLight() && getLedColor() > 0) {
                channel.enableLights(true);
                channel.setLightColor(getLedColor());
            } else {
                channel.enableLights(false);
            }

            if (hasVibration()) {
                channel.enableVibration(true);
                // The first value is the wait before vibrating and the second the vibration
                // length, both 500 ms.
                channel.setVibrationPattern(new long[]{500, 500});
            } else {
                channel.enableVibration(false);
            }

            // Without sound, the importance is forced to LOW whatever channel_importance asked
            // for.
            if (!hasSound()) {
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }

            // This is the same test as in getGroup, so the channel names a group only when
            // getGroup would also return one.
            if (!TextUtils.isEmpty(notification.group_id) && !TextUtils.isEmpty(notification.group_name)) {
                channel.setGroup(notification.group_id);
            }

            this.channel = channel;
            return channel;
        } catch (NotifyGcmMessage.IllegalContentException exception) {
            FileLog.e(TAG, "Failed to build notification channel", exception);
            return null;
        }
    }

    // Maps the channel importance sent in the push message to a system importance level.
    private static int importanceFor(int importance) {
        // Below API 26 the result is NONE, though getChannel returns before calling this on those
        // versions.
        if (Build.VERSION.SDK_INT < 26) {
            return NotificationManager.IMPORTANCE_NONE;
        }
        // Maps DEFAULT, HIGH and LOW to the system levels of the same names; any other value
        // throws.
        if (importance == NotifyGcmMessage.ChannelImportance.DEFAULT) {
            return NotificationManager.IMPORTANCE_DEFAULT;
        } else if (importance == NotifyGcmMessage.ChannelImportance.HIGH) {
            return NotificationManager.IMPORTANCE_HIGH;
        } else if (importance == NotifyGcmMessage.ChannelImportance.LOW) {
            return NotificationManager.IMPORTANCE_LOW;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns null below API 26, when group_id or group_name is empty, or when the message can't
     * be read; unlike the channel, a new group object is made on every call.
     */
    @Nullable
    @Override
    protected final NotificationChannelGroup getGroup() {
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }

        try {
            NotifyGcmMessage.Notification notification = message.getNotification();

            if (TextUtils.isEmpty(notification.group_id) || TextUtils.isEmpty(notification.group_name)) {
                return null;
            }

            return new NotificationChannelGroup(notification.group_id, notification.group_name);
        } catch (NotifyGcmMessage.IllegalContentException exception) {
            FileLog.e(TAG, "Failed to build notification channel group", exception);
            return null;
        }
    }

    @Nullable
    @Override
    public final Long getOngoingTimeout() {
        return null;
    }

    /**
     * Every content notification shares the CONTENT id, and getTag supplies the per-message push
     * id beside it.
     */
    @NonNull
    @Override
    public final NotificationId getId() {
        return NotificationId.CONTENT;
    }

    /**
     * Starts from the system default notification sound and replaces it with an app resource when
     * the libnotify_resource_sound string names one. The URI is built from that resource's
     * package, type and entry name, so raw/chime ends in package/raw/chime under the
     * android.resource scheme. An unknown name is logged and the default is kept.
     */
    @Nullable
    @Override
    protected final Uri getSoundUri() {
        String deprecatedSoundId = context.getString(R.string.libnotify_resource_sound);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!TextUtils.isEmpty(deprecatedSoundId)) {
            int resourceSoundId = context.getResources().getIdentifier(deprecatedSoundId, null, context.getPackageName());
            if (resourceSoundId > 0) {
                defaultSoundUri = Uri.parse("android.resource://" + context.getResources().getResourcePackageName(resourceSoundId)
                        + '/' + context.getResources().getResourceTypeName(resourceSoundId) + '/'
                        + context.getResources().getResourceEntryName(resourceSoundId));
            } else {
                FileLog.e(TAG, "Sound id %d not found for sound name (from resources) %s", resourceSoundId, deprecatedSoundId);
            }
        }

        return defaultSoundUri;
    }

    @Nullable
    @Override
    public final String getTag() {
        return message.getPushId();
    }

    /**
     * Gives -1 when led_color yields no color through toColor; read errors become
     * IllegalArgumentException, as in the flag getters below.
     */
    @Override
    protected final int getLedColor() {
        try {
            NotifyGcmMessage.Notification notification = message.getNotification();
            Integer ledColor = NotifyGcmMessage.toColor(notification.led_color);
            return ledColor == null ? -1 : ledColor;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * True only when use_led is exactly 1; null, 0 or any other value counts as off, and hasSound
     * and hasVibration follow the same rule.
     */
    @Override
    protected final boolean hasLedLight() {
        try {
            NotifyGcmMessage.Notification notification = message.getNotification();
            return notification.use_led != null && notification.use_led == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected final boolean hasSound() {
        try {
            NotifyGcmMessage.Notification notification = message.getNotification();
            return notification.use_sound != null && notification.use_sound == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected final boolean hasVibration() {
        try {
            NotifyGcmMessage.Notification notification = message.getNotification();
            return notification.use_vibration != null && notification.use_vibration == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public final boolean isOngoing() {
        return false;
    }

    /**
     * Set at construction; fillBuilder also uses it to choose the public version's channel id.
     */
    @Override
    public final boolean isSilent() {
        return silent;
    }

    @Override
    public final boolean shouldReplacePrevious() {
        return false;
    }

}
