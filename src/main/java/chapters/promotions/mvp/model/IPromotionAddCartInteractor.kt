/*
 * Contract for sending one promotion to the cart as an Rx Observable.
 */
package chapters.promotions.mvp.model

import ru.norrevel.shopper.model.Promotion

import rx.Observable

interface IPromotionAddCartInteractor {
    fun addPromotionToCart(promotion : Promotion) : Observable<Void>
}
