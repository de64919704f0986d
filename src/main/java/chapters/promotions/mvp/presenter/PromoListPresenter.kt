/*
 * Presenter contract for the promotion list: loads sections, tracks deep-link clicks, resolves the
 * user's city with or without coordinates, and supplies adapter fragments.
 */
package chapters.promotions.mvp.presenter

import bratelio.mvp.model.City

import android.location.Location
import android.location.LocationManager
import android.support.v4.app.Fragment

interface PromoListPresenter {
    fun getSections()
    fun trackClickByUserFromDeepLink()
    fun getNearestCity(location : Location)
    fun saveCityLocallyAndOnServer(city: City)
    fun defineCity(manager: LocationManager?)
    fun defineCityWithoutCoords() : City
    fun getAdapterFragmentsList() : List<Fragment>
}
