/*
 * Purposes of a phone confirmation, numbered from 1; fromId maps an id back and returns null for
 * anything other than 1 to 3.
 */
package instruments.enums

enum class PhoneConfirmTypeEnum(val id: Int) {
    CONFIRM_PHONE(1),
    CASH_OUT(2),
    CERTIFICATE_WITHDRAWAL(3);

    companion object {
        @JvmStatic
        fun fromId(idIndex: Int): PhoneConfirmTypeEnum? {
            for (t in values()) {
                if (t.id == idIndex) return t
            }
            return null
        }
    }
}
