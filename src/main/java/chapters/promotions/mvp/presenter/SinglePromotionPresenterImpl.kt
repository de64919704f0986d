/*
 * Drives a single-promotion screen: it loads one promotion by id, adds it to or removes it from
 * the cart, and counts the active promotions in the cart. Each request is an RxJava Observable
 * from ShopperNetApiClient.make whose results are delivered on the Android main thread. Every
 * Subscription is handed to view.manageSubscription. After a promotion loads, a deep-link click
 * may be reported using link params stored in settingsProvider. Cart actions need a signed-in
 * user; otherwise the view opens registration.
 */
package chapters.promotions.mvp.presenter

import chapters.promotions.mvp.SinglePromotionContract
import extensions.CommonExt
import extensions.isOneOfNotEmpty
import instruments.SettingsProvider
import instruments.UserTypeManager
import network.ShopperNetApiClient
import network.error_handle.NetworkErrorHandle
import retrofit2.HttpException
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.interfaces.NetApi
import ru.norrevel.shopper.model.Promotion
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.schedulers.Schedulers

class SinglePromotionPresenterImpl(
        val view: SinglePromotionContract.View,
        val settingsProvider: SettingsProvider? = null
) : SinglePromotionContract.Presenter {

    /**
     * A null id returns at once, with no request and no progress shown.
     */
    override fun getPromotionById(promotionId: String?) {
        promotionId?.let {
            ShopperNetApiClient.make.getPromotionsByIds(CommonExt.getSafeToken(), it)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Action0 {
                        // doOnSubscribe shows the progress indicator as soon as the request is
                        // subscribed, before any response arrives.
                        view.showProgress()
                    })
                    .subscribe({
                        // Tracking runs before the list is checked, so it fires even when the
                        // response holds no promotions.
                        trackClickByUserFromDeepLink()
                        when {
                            // Only the first promotion is shown. An empty list throws inside the
                            // success callback, and RxJava sends that exception to the error
                            // callback below, so the view still gets onError and hideProgress.
                            !it.promotions.isEmpty() -> {
                                view.updatePromotion(it.promotions[0])
                                view.hideProgress()
                            }

                            else -> throw IllegalStateException("promotion or promotions list is empty")
                        }
                    }, {
                        // The error path hides progress too, so a failed load does not leave the
                        // indicator spinning.
                        view.onError("promotion is empty or other error is occur")
                        view.onRequestError(it)
                        view.hideProgress()
                    })
                    .also { view.manageSubscription(it) }
        }
    }

    /**
     * Sends a click event only for a signed-in user whose saved deep-link params have a non-empty
     * promotionId or sectionId.
     */
    fun trackClickByUserFromDeepLink() {
        if (UserTypeManager.isUserSigned()) {
            val lastParams = settingsProvider?.trackingLinks?.getUserFromDeepLinkLastParams()
            if (lastParams != null && isOneOfNotEmpty(lastParams.promotionId, lastParams.sectionId)) {
                val bannerId = lastParams.bannerId
                val promotionId = lastParams.promotionId
                val sectionId = lastParams.sectionId
                // If getRequestBody returns null, nothing is sent and the let branch below only
                // logs the params.
                NetApi.TrackLinkRequest.getRequestBody(bannerId, promotionId, sectionId, settingsProvider?.getAdvertId())
                        ?.also { requestBody ->
                            ShopperNetApiClient.make.onTrackLink(CommonExt.getSafeToken(),  requestBody)
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        // Saved params are cleared only after a successful send,
                                        // so a failed send keeps them for the next promotion load.
                                        settingsProvider?.trackingLinks?.clearUserFromDeepLinkLastParams()
                                        CommonExt.logdt(this@SinglePromotionPresenterImpl, "links tracker", "track click event: ${lastParams.bannerId} by user from DeepLink was sent")
                                    }, {
                                        CommonExt.logdt(this@SinglePromotionPresenterImpl, "links tracker", "ERROR: track click event: ${lastParams.bannerId} by user from DeepLink was NOT sent")
                                        if (it is HttpException) {
                                            val errorResponse = NetworkErrorHandle.convertToApiError(it.response().errorBody())
                                            // An HTTP error named "invalid_request_data" removes
                                            // the stored link data for that bannerId through
                                            // App.instance.settingsProvider, not the constructor's
                                            // settingsProvider.
                                            if (errorResponse?.error?.name == "invalid_request_data") {
                                                App.instance.settingsProvider.trackingLinks.removePromotionLinkDataItem(lastParams.bannerId)
                                            }
                                        }
                                    })
                                    .also { view.manageSubscription(it) }
                        } ?: let {
                            CommonExt.logdt(this@SinglePromotionPresenterImpl, "links tracker", "ERROR track click event by user from DeepLink: some of params is null:\n" +
                                    "promotionId = ${lastParams.promotionId}, bannerId = ${lastParams.bannerId}")
                        }
            }
        }
    }

    /**
     * The promotion's inCart flag decides whether the call removes it from the cart or adds it.
     */
    override fun applyActionWithCart(promotion: Promotion) {
        if (UserTypeManager.isUserSigned()) {
            if (promotion.inCart) removeFromCart(promotion) else addPromoTCart(promotion)
        } else {
            view.launchRegistrationScreen()
        }
    }

    fun removeFromCart(promotion: Promotion) {
        // If there is no token, an empty string is sent as the token.
        ShopperNetApiClient.make.deletePromotionInCart(CommonExt.getToken() ?: "", promotion)
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap {
                    ShopperNetApiClient.make.getPromotion(CommonExt.getSafeToken(), promotion.id)
                }
                .map { it.promotion }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.updatePromotion(it)
                }, {
                    // errors are ignored
                })
                .also { view.manageSubscription(it) }
    }

    fun addPromoTCart(promotion: Promotion) {
        ShopperNetApiClient.make.putActionsPerform(CommonExt.getSafeToken(), promotion)
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap {
                    ShopperNetApiClient.make.getPromotion(CommonExt.getSafeToken(), promotion.id)
                }
                .map { it.promotion }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.updatePromotion(it)
                }, {
                    // errors are ignored
                })
                .also { view.manageSubscription(it) }
    }

    override fun getFavoritesCount() {
        val settingsProvider = App.instance.settingsProvider
        val token = settingsProvider.token
        // With no stored token no request is made and the counter is left unchanged.
        if (!token.isNullOrEmpty()) {
            ShopperNetApiClient.make.getCartPromotions(CommonExt.getSafeToken())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(Action0 {
                        // Progress is hidden only on completion; errors are ignored and leave it
                        // as it was.
                        view.hideProgress()
                    })
                    .subscribe({
                        if (it.isSuccessful) {
                            // Duplicates are dropped by id and only active involvements are
                            // counted. For example, ids [a, a, b] with a active and b inactive
                            // give a count of 1. An unsuccessful response does not update the
                            // counter.
                            it.body()?.promotions?.distinctBy { it.id }!!
                                    .toMutableList()
                                    .filter{ it.involvement.state == Promotion.InvolvementState.active}
                                    .toMutableList()
                                    .size
                                    .also { view.updateFavoriteCounter(it) }
                        }
                    }, {
                        // errors are ignored
                    })
                    .also { view.manageSubscription(it) }
        }
    }

}
