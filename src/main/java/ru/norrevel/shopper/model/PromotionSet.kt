/*
 * Serializable record of a promotion set's id, its member ids and timestamps. toString prints the
 * ids array by content, or null when it is absent.
 */
package ru.norrevel.shopper.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class PromotionSet :
        Serializable {

    var id: Int? = null
    var ids: Array<Int?>? = null

    @SerializedName("created_at")
    var createdAt: String = ""

    @SerializedName("updated_at")
    var updatedAt: String = ""


    override fun toString(): String {
        return "PromotionsSet(id=$id, ids=${ids?.contentToString()}, createdAt='$createdAt', updatedAt='$updatedAt')"
    }
}
