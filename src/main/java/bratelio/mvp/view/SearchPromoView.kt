/*
 * View for promotion search that can also refresh or request single promotions.
 */
package bratelio.mvp.view

import ru.norrevel.shopper.model.Promotion

interface SearchPromoView : SearchableView<Promotion> {
    fun refreshItem(promotion: Promotion?)
    fun requestPromotionItem(promotionId: String)
}
