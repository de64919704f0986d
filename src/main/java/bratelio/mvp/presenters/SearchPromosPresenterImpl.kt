/*
 * Fetches promotions as a text search or as the full list. It uses the authorized endpoint when
 * UserTypeManager reports a signed-in user and the no-auth one otherwise. Results are observed on
 * the main thread, and progress is shown on subscribe and hidden on completion. The promotions
 * list goes to onDataReady and errors go to onRequestError, and each subscription is handed to the
 * view.
 */
package bratelio.mvp.presenters

import bratelio.mvp.view.SearchPromoView
import extensions.CommonExt
import instruments.UserTypeManager
import network.ShopperNetApiClient
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class SearchPromosPresenterImpl(val view: SearchPromoView): SearchPromosPresenter {

    /**
     * Holds only the latest search, so a new query cancels the previous one and its results can no
     * longer reach the view.
     */
    private var querySubscription: Subscription? = null

    override fun getPromosByQuery(str: String) {
        // Unsubscribing first also stops the older request's progress and data callbacks.
        querySubscription?.unsubscribe()
        querySubscription = if(UserTypeManager.isUserSigned()){
                            ShopperNetApiClient.make.getPromotions(CommonExt.getSafeToken(),
                                    str)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnSubscribe {
                                        view.showProgress()
                                    }
                                    .doOnCompleted {
                                        view.hideProgress()
                                    }
                                    .subscribe({
                                        val l = it.promotions
                                        view.onDataReady(l)
                                    }, {
                                        view.onRequestError(it)
                                    })
                        }else{
                            ShopperNetApiClient.make.getPromotionsNoAuth(str)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnSubscribe {
                                        view.showProgress()
                                    }
                                    .doOnCompleted {
                                        view.hideProgress()
                                    }
                                    .subscribe({
                                        val l = it.promotions
                                        view.onDataReady(l)
                                    }, {
                                        view.onRequestError(it)
                                    })
                        }
        // Both branches assign a subscription just above, so the non-null assertion holds here.
        view.manageSubscription(querySubscription!!)
    }

    /**
     * This subscription is handed to the view, so view teardown cancels it.
     */
    override fun getAllPromotions() {
        // Only the source observable differs by sign-in state; the rest of the chain is shared.
        val o = if(UserTypeManager.isUserSigned()){
            ShopperNetApiClient.make.getPromotions(CommonExt.getToken()!!)
        }else{
            ShopperNetApiClient.make.getPromotionsNoAuth()
        }

        val s = o.observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    view.showProgress()
                }
                .doOnCompleted {
                    view.hideProgress()
                }
                .subscribe({
                        val l = it.promotions
                        view.onDataReady(l)
                        CommonExt.log("ondata ready in serv request")
                }, {
                    view.onRequestError(it)
                })
        view.manageSubscription(s)
    }
}
