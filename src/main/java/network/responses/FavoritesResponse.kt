/*
 * Holds one optional Retailer under the key favorite, null by default.
 */
package network.responses

import ru.norrevel.shopper.model.Retailer

class FavoritesResponse {
    var favorite: Retailer? = null
}
