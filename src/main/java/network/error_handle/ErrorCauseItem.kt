/*
 * Holds one cause from a server error body, with nullable symbol, name and message, and a toString
 * that quotes each field.
 */
package network.error_handle

import java.io.Serializable

class ErrorCauseItem : Serializable {
    var symbol: String? = null
    var name: String? = null
    var message: String? = null

    override fun toString(): String {
        return "ErrorCauseItem{" +
                "symbol = '" + symbol + '\''.toString() +
                ",name = '" + name + '\''.toString() +
                ",message = '" + message + '\''.toString() +
                "}"
    }
}
