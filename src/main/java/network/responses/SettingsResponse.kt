/*
 * Maps the JSON array "notification_settings" onto a RemoteSetting list, empty by default.
 */
package network.responses

import bratelio.mvp.model.RemoteSetting
import com.google.gson.annotations.SerializedName

class SettingsResponse {
    @SerializedName("notification_settings")
    var settings: List<RemoteSetting> = ArrayList()
}
