/*
 * Gson-mapped entity built on BaseIdTitleEntity that adds the owning company id, read from
 * company_id.
 */
package ru.norrevel.shopper.model

import com.google.gson.annotations.SerializedName

class Brand : BaseIdTitleEntity() {
    @SerializedName("company_id")
    var companyId: String? = null
}
