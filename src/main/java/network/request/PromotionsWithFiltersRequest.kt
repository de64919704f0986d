/*
 * Serializable filter of nullable fields keyed retailer_ids, city_id and without_counters;
 * retailer ids are one string.
 */
package network.request

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class PromotionsWithFiltersRequest : Serializable {
    @SerializedName("retailer_ids")
    var retailerIds: String? = null
    @SerializedName("city_id")
    var cityId: String? = null
    @SerializedName("without_counters")
    var withoutCounters: Boolean? = null
}
