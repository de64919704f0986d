/*
 * Carries a nullable instance id, public via @JvmField, keyed instance_id.
 */
package network.request

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

class LibNotifyInstanceIdRequestBody(@SerializedName("instance_id") @JvmField val instanceId: String?)
