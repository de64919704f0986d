/*
 * Holds a list of City objects, an empty list until filled.
 */
package network.responses

import bratelio.mvp.model.City

class CitiesResponse {
    var cities: List<City> = ArrayList()
}
