/*
 * Lists promotion ids under promotion_ids, defaulting to an empty list.
 */
package network.request

import com.google.gson.annotations.SerializedName

data class PromotionsPreviewAnalytRequest(@SerializedName("promotion_ids") val ids: List<String> = emptyList())
