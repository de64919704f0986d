/*
 * Nests a PasswordRecoveryModel under the password_recovery key when serialized.
 */
package network.models

import com.google.gson.annotations.SerializedName

class PasswordRecoveryWrapper(@SerializedName("password_recovery") var passwordModel: PasswordRecoveryModel)
