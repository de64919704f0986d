/*
 * Contract for a presenter of one section's promotions, covering paged loading with a nullable
 * token, adding to and removing from the cart, banner clicks and fetching a single promotion.
 */
package chapters.promotions.mvp.presenter

import ru.norrevel.shopper.model.Promotion

interface SectionPromotionsListPresenter {

    fun addPromoTCart(promotion: Promotion)

    fun removeFromCart(promotion: Promotion)

    fun getData(token: String?, sectionId: String, page: Int, perPage: Int)

    fun applyActionWithCart(promotion: Promotion)

    fun getMorePromotions(token: String?, sectionId:String, page: Int, perPage: Int)

    fun onBannerClick(bannerId: String)

    fun requestPromotionItem(promotionId: String)
}
