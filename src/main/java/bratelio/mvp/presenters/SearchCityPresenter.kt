/*
 * Contract for a presenter that loads the list of cities.
 */
package bratelio.mvp.presenters

interface SearchCityPresenter {
    fun requestCities()
}
