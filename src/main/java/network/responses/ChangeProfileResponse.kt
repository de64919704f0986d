/*
 * Holds an optional Profile read from the JSON key "profile".
 */
package network.responses

import com.google.gson.annotations.SerializedName
import ru.norrevel.shopper.model.Profile

class ChangeProfileResponse {
    @SerializedName("profile")
    var profile: Profile? = null
}
