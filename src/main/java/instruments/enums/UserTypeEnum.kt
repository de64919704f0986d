/*
 * User types as Gson reads them: temporary or registered.
 */
package instruments.enums

import com.google.gson.annotations.SerializedName

enum class UserTypeEnum {

    @SerializedName("temporary")
    TEMPORARY,

    @SerializedName("registered")
    REGISTERED
}
