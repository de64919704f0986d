/*
 * Maps string keys to booleans, serialized under notification_settings; starts empty.
 */
package network.request

import com.google.gson.annotations.SerializedName

class ChangeSettingsRequest {
    @SerializedName("notification_settings")
    var notificationSetting : HashMap<String, Boolean> = HashMap<String, Boolean>()
}
