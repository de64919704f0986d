/*
 * Names the next action to perform, each with an integer id that can be passed around and turned
 * back into a constant.
 */
package instruments.enums

enum class PerformNext(val id: Int) {
    NOT_AUTHENTIFICATED(0),
    PROFILE(1),
    SHOPPING_CART(2),
    WITHDRAW_MONEY(3),
    СERTIFICATE_EXCHANGE(4),
    FIRST_START(5),
    WELCOME_SCREEN(6),
    PROMOTIONS(7),
    HISTORY(8),
    INVITE_FRIENDS(9),
    MAIN_SCREEN(10),
    FILTERS(11),
    NO_ACTION(12),
    RETURN_WITH_RESULT(13),
    SCAN_QR(14),
    ;

    companion object {
        @JvmStatic
        fun fromId(idIndex: Int): PerformNext? {
            // Linear scan over values(); an id that matches no constant, such as 15 or -1, gives
            // null rather than throwing.
            for (b in values()) {
                if (b.id == idIndex) return b
            }
            return null
        }
    }
}
