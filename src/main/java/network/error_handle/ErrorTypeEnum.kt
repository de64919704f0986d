/*
 * Maps a server error cause to a known error kind.
 */
package network.error_handle

enum class ErrorTypeEnum(val errName: String, val description: String) {

    UNKNOWN("unknown", "unknown"),
    QR_STRING("qr_string", "invalid"),
    PROMOTION_NOT_AVAILABLE("promotion", "only_for_newbie");

    companion object {
        /**
         * Returns the first constant whose errName appears case-insensitively in the cause name
         * and whose description equals the symbol exactly. For example, name "QR_STRING_BAD" with
         * symbol "invalid" gives QR_STRING, while an empty name gives null.
         */
        fun fromError(errorItem: ErrorCauseItem): ErrorTypeEnum? {
            for (errorType in values()) {
                if (errorItem.name.isNullOrEmpty().not() &&
                        (errorItem.name?.toLowerCase()?.contains(errorType.errName.toLowerCase())
                                ?: false)
                        && errorItem.symbol == errorType.description) {
                    return errorType
                }
            }
            return null
        }
    }
}
