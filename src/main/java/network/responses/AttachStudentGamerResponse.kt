/*
 * Holds one string, read from the JSON key "code", empty by default.
 */
package network.responses

import com.google.gson.annotations.SerializedName

class AttachStudentGamerResponse {
    @SerializedName("code")
    var code = ""
}
