/*
 * Kinds of target, read by Gson from the lower snake_case names in SerializedName; Gson turns a
 * name not listed here into null.
 */
package instruments.enums

import com.google.gson.annotations.SerializedName

enum class TargetTypeEnum {

    @SerializedName("internal_target")
    INTERNAL_TARGET,

    @SerializedName("section")
    SECTION,

    @SerializedName("promotion")
    PROMOTION,

    @SerializedName("promotion_set")
    PROMOTION_SET,

    @SerializedName("web_url")
    WEB_URL
}
