/*
 * Pairs an optional token and advertising id under token and advertising_id.
 */
package network.request

import com.google.gson.annotations.SerializedName

class AdvertisingDataRequestBody(@SerializedName("token") var token: String? = null, @SerializedName("advertising_id") var advertisingId: String? = null)
