/*
 * Holds one optional City under the key city, null by default.
 */
package network.responses

import bratelio.mvp.model.City

class NearestCityResponse {
    var city: City? = null
}
