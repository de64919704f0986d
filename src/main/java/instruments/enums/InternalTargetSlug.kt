/*
 * Internal target slugs read by Gson from the names in SerializedName; each carries a specQuery
 * string, which is empty for INVITATION and ALL_PROMOTIONS.
 */
package instruments.enums

import com.google.gson.annotations.SerializedName

enum class InternalTargetSlug(val specQuery: String = "") {

    @SerializedName("invitation")
    INVITATION(""),

    @SerializedName("gillette_gamer")
    GILLETTE_GAMER("only_gillette_gamer"),

    @SerializedName("gillette_student")
    GILLETTE_STUDENT("only_gillette_student"),

    @SerializedName("all_promotions")
    ALL_PROMOTIONS()
}
