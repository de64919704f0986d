/*
 * Immutable request body holding device identifiers and a push-notification permission flag. Gson
 * @SerializedName maps each field to its snake_case JSON key.
 */
package network.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class InfoRequestBody {
    @SerializedName("device_id")
    @NonNull
    public final String deviceId;

    /**
     * The JSON key here is "token", not "push_token"; null is allowed for this field and the next
     * two.
     */
    @SerializedName("token")
    @Nullable
    public final String pushToken;

    @SerializedName("instance_id")
    @Nullable
    public final String instanceId;

    @SerializedName("advertising_id")
    @Nullable
    public final String advertisingId;

    /**
     * This is an int, not a boolean. The constructor stores the caller's notificationsEnabled
     * value as given, without checking its range.
     */
    @SerializedName("push_notifications_allowed")
    public final int pushNotificationsAllowed;

    public InfoRequestBody(@NonNull String deviceId,
                    @Nullable String pushToken,
                    @Nullable String instanceId,
                    @Nullable String advertisingId,
                    int notificationsEnabled) {
        this.deviceId = deviceId;
        this.pushToken = pushToken;
        this.instanceId = instanceId;
        this.advertisingId = advertisingId;
        this.pushNotificationsAllowed = notificationsEnabled;
    }
}
