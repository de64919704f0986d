/*
 * Cart interactor backed by the shared network client.
 */
package chapters.promotions.mvp.model

import extensions.getSafeToken

import network.ShopperNetApiClient

import ru.norrevel.shopper.model.Promotion

import rx.Observable

class PromotionAddCartInteractor : IPromotionAddCartInteractor {
    override fun addPromotionToCart(promotion: Promotion): Observable<Void> {
        // Passes the token from getSafeToken with the promotion and returns the client's
        // Observable unchanged.
        return ShopperNetApiClient.make.putActionsPerform(getSafeToken(), promotion)
    }
}
