/*
 * Open holder for one nullable User, set after construction.
 */
package network.request

import ru.norrevel.shopper.model.User

open class ShortSignUpRequest {
    var user: User? = null
}
