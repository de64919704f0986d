/*
 * Pairs view and presenter for one promotion: the presenter loads it by id, sends it to the cart
 * and counts favorites, and the view renders those results or errors.
 */
package chapters.promotions.mvp

import base.mvp.NetworkView

import ru.norrevel.shopper.model.Promotion

interface SinglePromotionContract {
    interface View : NetworkView {
        fun updatePromotion(promotion : Promotion?)
        fun updateFavoriteCounter(count : Int)
        fun onError(mess : String?)
        fun launchRegistrationScreen()
    }

    interface Presenter {
        fun getPromotionById(promotionId : String?)
        fun applyActionWithCart(promotion : Promotion)
        fun getFavoritesCount()
    }
}
