/*
 * Entity built on BaseIdTitleEntity that adds the owning brand id, read from brand_id.
 */
package ru.norrevel.shopper.model

import com.google.gson.annotations.SerializedName

class Trademark : BaseIdTitleEntity() {
    @SerializedName("brand_id")
    var barandId: String? = null
}
