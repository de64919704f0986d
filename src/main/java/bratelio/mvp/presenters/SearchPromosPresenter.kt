/*
 * Contract for loading promotions, either by search query or all of them.
 */
package bratelio.mvp.presenters

interface SearchPromosPresenter {
    fun getPromosByQuery(str: String)
    fun getAllPromotions()
}
