/*
 * Collects device and notification data into an InfoRequestBody and sends it to the server, or
 * asks the server to delete it, using the stored auth token. The setters persist values through
 * SettingsProvider on the single background thread of AsyncUtils. send and logout queue their work
 * on that same thread, so a value set before send is saved before the body is built. Within this
 * class, getInfoRequestBody is called only from those queued tasks, because its lookups block.
 */
package utils;

import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import instruments.SettingsProvider;

import network.ShopperNetApiClient;
import network.request.InfoRequestBody;

import ru.pelraro.libnotify.api.NotificationFactory;
import ru.norrevel.shopper.impl.App;

public final class DeviceDataProvider {

    @NonNull
    private static final String TAG = "DeviceDataProvider";

    @NonNull
    public static DeviceDataProvider INSTANCE = new DeviceDataProvider();

    /**
     * Returns null when any lookup throws, and send and logout then skip the request. The
     * advertising id lookup blocks, which is why the callers run it on the background thread.
     */
    @Nullable
    static InfoRequestBody getInfoRequestBody() {
        try {
            final SettingsProvider settingsProvider = App.instance.getSettingsProvider();

            final String firebaseToken = settingsProvider.getFirebaseToken();
            final String instanceId = NotificationFactory.get(App.instance).getInstanceId();

            final String deviceId = getDeviceId();

            final boolean permissionProvided = settingsProvider.isNotificationPermissionProvided();
            final boolean notificationAllowed = PushNotificationManager.isNotificationAllowed();
            // Encodes the state as 0 when permission was not provided, 1 when it was provided and
            // notifications are allowed, and 2 when it was provided but notifications are blocked;
            // for example, provided=true and allowed=false gives 2.
            final int notificationStatus = permissionProvided ? (notificationAllowed ? 1 : 2) : 0;

            final AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(App.instance);
            // A null Info leaves the advertising id null in the body instead of failing the whole
            // build.
            final String googleAdvertisingId = advertisingIdInfo == null ? null : advertisingIdInfo.getId();

            return new InfoRequestBody(
                    deviceId,
                    firebaseToken,
                    instanceId,
                    googleAdvertisingId,
                    notificationStatus
            );
        } catch (Exception e) {
            Tracer.e(TAG, "exception occurred while retrieving data");
            Tracer.e(TAG, e.toString());
        }

        return null;
    }

    @NonNull
    public static String getDeviceId() {
        return Settings.Secure.getString(App.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private DeviceDataProvider() {
    }

    @NonNull
    public DeviceDataProvider setFirebaseToken(@Nullable String token) {
        // The save is queued rather than done here, so a chain such as setFirebaseToken(t).send()
        // still saves t first, because the single background thread runs tasks in order.
        AsyncUtils.BACKGROUND_EXECUTOR.execute(() -> this.saveFirebaseToken(token));
        return this;
    }

    @NonNull
    public DeviceDataProvider setIsNotificationPermissionProvided(boolean isProvided) {
        AsyncUtils.BACKGROUND_EXECUTOR.execute(() -> this.saveIsNotificationPermissionProvided(isProvided));
        return this;
    }

    public void send() {
        AsyncUtils.BACKGROUND_EXECUTOR.execute(() -> {
            final SettingsProvider settingsProvider = App.instance.getSettingsProvider();
            final String authToken = settingsProvider.getToken();

            // Without an auth token the server call cannot be authenticated, so nothing is sent.
            if (TextUtils.isEmpty(authToken)) {
                Tracer.i(TAG, "authToken is empty, cancel sending user data");
                return;
            }

            InfoRequestBody body = getInfoRequestBody();
            if (body == null) {
                Tracer.i(TAG, "request body is empty, cancel sending user data");
                return;
            }

            // onErrorReturn turns any network failure into a null item, so the subscribe call
            // without an error handler never receives the error.
            ShopperNetApiClient.make.sendInfo(authToken, body)
                    .onErrorReturn(ex -> null)
                    .subscribe();
        });
    }

    public void logout() {
        final SettingsProvider settingsProvider = App.instance.getSettingsProvider();
        // The false flag is saved by a task queued ahead of the deleteInfo task below, so the body
        // built there reports notificationStatus 0.
        setIsNotificationPermissionProvided(false);

        // The token is read on the calling thread and captured by the task, so the delete request
        // uses the value present when logout was called.
        final String authToken = settingsProvider.getToken();

        if (TextUtils.isEmpty(authToken)) {
            Tracer.i(TAG, "authToken is empty, cancel sending user data");
            return;
        }

        AsyncUtils.BACKGROUND_EXECUTOR.execute(() -> {
            InfoRequestBody body = getInfoRequestBody();
            if (body == null) {
                Tracer.i(TAG, "request body is empty, cancel sending user data");
                return;
            }

            ShopperNetApiClient.make.deleteInfo(authToken, body)
                    .onErrorReturn(ex -> null)
                    .subscribe();
        });
    }

    private void saveIsNotificationPermissionProvided(boolean isProvided) {
        App.instance.getSettingsProvider().setNotificationPermissionProvided(isProvided);
    }

    private void saveFirebaseToken(@Nullable String token) {
        App.instance.getSettingsProvider().saveFirebaseToken(token);
    }
}
