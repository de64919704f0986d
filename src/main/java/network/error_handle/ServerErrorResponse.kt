package network.error_handle

import java.io.Serializable

/**
 * Представляет структуру ошибки, извлеченную из error body, которая пришла с сервера как json.
 */
class ServerErrorResponse : Serializable {
    /**
     * Stays null when the JSON lacks an "error" object.
     */
    var error: GenericResponseError? = null

    override fun toString(): String {
        return "ServerErrorResponse{" +
                "error = '" + error + '\''.toString() +
                "}"
    }
}
