/*
 * Holds one email, which Gson writes under the email key.
 */
package network.models

import com.google.gson.annotations.SerializedName

class PasswordRecoveryModel(@SerializedName("email")var email: String)
