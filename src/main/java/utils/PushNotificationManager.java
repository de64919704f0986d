/*
 * Sets up push notifications through NotificationFactory and keeps the user id and profile
 * properties held there in line with the signed-in user. init runs once: it creates the default
 * channel, initializes and bootstraps the notification API, and then pushes user info. The
 * no-argument updateLibnotifyUserInfo takes the info from a cached LibNotifyUserInfo, else from
 * the stored Profile, else from a profile request. Each of those paths ends in the one-argument
 * overload, which writes to the API. logout clears the cache, pushes empty info and deletes the
 * Firebase instance id, and isNotificationAllowed supplies the status that DeviceDataProvider
 * reports.
 */
package utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import instruments.SettingsProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import network.ShopperNetApiClient;

import ru.pelraro.libnotify.api.NotificationApi;
import ru.pelraro.libnotify.api.NotificationFactory;
import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.norrevel.shopper.R;
import ru.norrevel.shopper.impl.App;
import ru.norrevel.shopper.model.LibNotifyUserInfo;
import ru.norrevel.shopper.model.Profile;

import rx.schedulers.Schedulers;

public final class PushNotificationManager {

    @NonNull
    private static final String TAG = "PushNotificationManager";

    @NonNull
    private static final String EMAIL_PROPERTY = "Email";

    @NonNull
    private static final String FIRST_NAME_PROPERTY = "first_name";

    @NonNull
    private static final String LAST_NAME_PROPERTY = "last_name";

    @NonNull
    public static final PushNotificationManager INSTANCE = new PushNotificationManager();

    /**
     * Guards init so that repeated or concurrent calls initialize only once.
     */
    @NonNull
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Before Android O this checks the app-wide setting. From O on it checks the importance
     * of the default channel, which setupNotificationChannel creates, or the app-wide setting
     * while that channel does not exist.
     */
    static boolean isNotificationAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return NotificationManagerCompat.from(App.instance).areNotificationsEnabled();
        }

        final NotificationManager notificationManager =
                App.instance.getSystemService(NotificationManager.class);

        // Without a NotificationManager the state cannot be read, so notifications are reported as
        // not allowed.
        if (notificationManager == null) {
            return false;
        }

        final NotificationChannel channel = notificationManager.getNotificationChannel(
                "ru.norrevel.shopper.DEFAULT_NOTIFICATION_CHANNEL"
        );

        if (channel == null) {
            return NotificationManagerCompat.from(App.instance).areNotificationsEnabled();
        }

        // Only IMPORTANCE_NONE, meaning the channel is turned off, counts as disallowed; any other
        // importance counts as allowed.
        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private PushNotificationManager() {
    }

    public void init() {
        // compareAndSet lets only the first caller through. The flag stays true even if
        // initialization below throws, so a failed init is not retried.
        if (! this.isInitialized.compareAndSet(false, true)) {
            return;
        }

        PackageMethodsKt.libNotifyEnableDebug();

        // The default channel is created before NotificationFactory is initialized, so it already
        // exists when that API starts.
        this.setupNotificationChannel();

        try {
            NotificationFactory.initialize(App.instance);
            NotificationFactory.bootstrap(App.instance);
            NotificationFactory.setBackgroundAwakeMode(BackgroundAwakeMode.DISABLED);

            this.updateLibnotifyUserInfo();
        } catch (Throwable e) {
            Tracer.e(TAG, "exception occurred while initialization");
            Tracer.e(TAG, e.toString());
        }
    }

    public void logout() {
        // Clearing the cache first means a later updateLibnotifyUserInfo call cannot restore the
        // old user from it.
        App.instance.getSettingsProvider().saveLibNotifyUserInfo(null);

        final LibNotifyUserInfo libNotifyUserInfo = new LibNotifyUserInfo();
        // A freshly constructed LibNotifyUserInfo is written over the previous user's id and
        // properties in the API.
        this.updateLibnotifyUserInfo(libNotifyUserInfo);

        // deleteInstanceId blocks, so it runs on the background thread, and a failure there is
        // only logged.
        AsyncUtils.BACKGROUND_EXECUTOR.execute(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (Exception e) {
                Tracer.e(TAG, "exception occurred while deleting Firebase instance");
                Tracer.e(TAG, e.toString());
            }
        });
    }

    public void refreshToken() {
        try {
            // Failures are logged and swallowed, so the caller cannot tell whether the refresh
            // took place.
            NotificationFactory.refreshGcmToken(App.instance);
        } catch (Exception e) {
            Tracer.e(TAG, "exception occurred while refreshing libnotify token");
            Tracer.e(TAG, e.toString());
        }
    }

    public void updateLibnotifyUserInfo() {
        AsyncUtils.BACKGROUND_EXECUTOR.execute(() -> {
            final SettingsProvider settingsProvider = App.instance.getSettingsProvider();

            // A cached entry wins, so once info has been saved, no profile read or request
            // happens.
            final LibNotifyUserInfo oldUserInfo = settingsProvider.getLibNotifyUserInfo();
            if (oldUserInfo != null) {
                this.updateLibnotifyUserInfo(oldUserInfo);
                return;
            }

            final Profile profile = settingsProvider.getProfile();
            if (profile != null) {
                // Info built from a stored profile is cached, so the next call takes the first
                // branch.
                final LibNotifyUserInfo rv = new LibNotifyUserInfo(profile);
                settingsProvider.saveLibNotifyUserInfo(rv);
                this.updateLibnotifyUserInfo(rv);
                return;
            }

            final String token = settingsProvider.getToken();
            // With no token the profile cannot be fetched, and the API is left unchanged.
            if (token == null) {
                return;
            }

            ShopperNetApiClient.make.getProfile(token)
                    .onErrorReturn(ex -> null)
                    .observeOn(Schedulers.computation())
                    .subscribe(profileInfo -> {
                        if (profileInfo == null) {
                            return;
                        }

                        final Profile p = profileInfo.profile;
                        if (p == null) {
                            return;
                        }

                        final LibNotifyUserInfo rv = new LibNotifyUserInfo(p);
                        settingsProvider.saveLibNotifyUserInfo(rv);
                        this.updateLibnotifyUserInfo(rv);
                    });
        });
    }

    /**
     * Writes the id and the three properties into the notification API. When
     * NotificationFactory.get returns null, nothing is written, and any exception is logged
     * instead of thrown.
     */
    void updateLibnotifyUserInfo(@NonNull LibNotifyUserInfo libNotifyUserInfo) {
        try {
            final NotificationApi api = NotificationFactory.get(App.instance);
            if (api == null) {
                return;
            }

            api.setUserId(libNotifyUserInfo.id, false);
            api.setProperty(FIRST_NAME_PROPERTY, libNotifyUserInfo.firstName);
            api.setProperty(LAST_NAME_PROPERTY, libNotifyUserInfo.lastName);
            api.setProperty(EMAIL_PROPERTY, libNotifyUserInfo.email);
        } catch (Exception e) {
            Tracer.e(TAG, "exception occurred while updating libnotify userinfo");
            Tracer.e(TAG, e.toString());
        }
    }

    private void setupNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final NotificationManager notificationManager =
                App.instance.getSystemService(NotificationManager.class);

        if (notificationManager == null) {
            return;
        }

        final NotificationChannel currentChannel = notificationManager.getNotificationChannel(
                "ru.norrevel.shopper.DEFAULT_NOTIFICATION_CHANNEL"
        );

        // An existing channel is left as it is, so importance changed by the user is kept. This id
        // string must match the one isNotificationAllowed reads.
        if (currentChannel != null) {
            return;
        }

        try {
            // A new channel starts at IMPORTANCE_DEFAULT, which isNotificationAllowed treats as
            // allowed until the user turns the channel off.
            final NotificationChannel newChannel = new NotificationChannel(
                    "ru.norrevel.shopper.DEFAULT_NOTIFICATION_CHANNEL",
                    App.instance.getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            newChannel.setDescription(
                    App.instance.getString(R.string.default_notification_channel_description)
            );

            notificationManager.createNotificationChannel(newChannel);
        } catch (Exception e) {
            Tracer.e(TAG, "exception occurred while creating a notification channel");
            Tracer.e(TAG, e.toString());
        }
    }

}
