/*
 * @JvmField exposes pushToken as a public field; Gson names it push_token.
 */
package network.request

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

class DeletePushTokenRequestBody(
    @SerializedName("push_token")
    @JvmField
    val pushToken: String)
