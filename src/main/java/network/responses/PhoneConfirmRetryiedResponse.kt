/*
 * Stores the JSON "token" value in the property smsCode, default empty.
 */
package network.responses

import com.google.gson.annotations.SerializedName

class PhoneConfirmRetryiedResponse {
    @SerializedName("token")
    var smsCode: String? = ""
}
