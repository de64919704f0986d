/*
 * Loads the cities and marks the one whose title equals selectedCity, moving it to the front, then
 * passes a copy to the view. Progress is shown on subscribe and hidden only on successful
 * completion, and the view keeps the subscription.
 */
package bratelio.mvp.presenters

import bratelio.mvp.model.City
import bratelio.mvp.view.SearchableView
import java.util.Collections
import network.ShopperNetApiClient

class SearchCityPresenterImpl(val selectedCity: String?, val view: SearchableView<City>): SearchCityPresenter{
    override fun requestCities() {
        val s = ShopperNetApiClient.make.getCities()
                .doOnCompleted {
                    view.hideProgress()
                }
                .doOnSubscribe {
                    view.showProgress()
                }
                .subscribe({
                    for(i in 0 until it.size){
                        if(it.get(i).title==selectedCity){
                            it.get(i).isSelected = true
                            // A swap rather than a move: if the match is at index 3, items 0 and 3
                            // trade places.
                            Collections.swap(it, 0, i)
                            break
                        }
                    }
                    view.onDataReady(it.toMutableList())
                }, {
                    view.onRequestError(it)
                })
        view.manageSubscription(s)
    }
}
