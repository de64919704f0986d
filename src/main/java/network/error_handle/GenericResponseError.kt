/*
 * Carries a server error object with a causes list, a name, a message, and messages and details of
 * any type.
 */
package network.error_handle

import java.io.Serializable

class GenericResponseError : Serializable {
    companion object {
        const val USER_BLOCKER = "user_blocked"
        const val USER_DELETED = "user_deleted"
    }

    /**
     * Starts empty rather than null, but it is a nullable var, so readers must still handle null.
     */
    var causes: List<ErrorCauseItem>? = emptyList()

    var name: String? = null

    /**
     * Typed Any, so callers must check its runtime type before use.
     */
    var messages: Any? = null

    var details: Any? = null

    var message: String? = null

    override fun toString(): String {
        return "GenericResponseError{" +
                "causes = '" + causes + '\''.toString() +
                ",name = '" + name + '\''.toString() +
                ",messages = '" + messages + '\''.toString() +
                ",details = '" + details + '\''.toString() +
                ",message = '" + message + '\''.toString() +
                "}"
    }
}
