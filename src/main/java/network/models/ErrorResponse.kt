/*
 * Holds an optional error name and message, plus optional social data read from social_data.
 */
package network.models

import com.google.gson.annotations.SerializedName

class ErrorResponse {
    var error: DetailError? = null
    @SerializedName("social_data")
    var socialData: SocialDataResponse? = null

    inner class DetailError {
        var name: String? = null
        var message: String? = null
    }
}
