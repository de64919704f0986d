/*
 * Nullable city_id and without_counters filters, like PromotionsWithFiltersRequest without
 * retailer ids.
 */
package network.request

import com.google.gson.annotations.SerializedName

class RetailersQueryRequest {
    @SerializedName("city_id")
    var cityId: String? = null
    @SerializedName("without_counters")
    var withoutCounters: Boolean? = null
}
