/*
 * Loads promotions page by page, for one section or for all sections, and adds promotions to or
 * removes them from the user's cart. getData loads the first page, and getMorePromotions adds
 * later pages to the list. In the "~all" case the first page is zipped with banners. A cart change
 * is followed by a fresh fetch of that promotion, so the view redraws one item with server state.
 * Every list request reads FilterManager's current filter and city at call time through
 * createParams. Most streams are handed to view.manageSubscription. requestPromotionItem and
 * onBannerClick subscribe directly.
 */
package chapters.promotions.mvp.presenter

import chapters.home.mvp.model.BannersInteractor
import chapters.promotions.mvp.model.FilterManager
import chapters.promotions.mvp.model.FilteredParams
import chapters.promotions.mvp.view.SectionPomotionsListMvpView

import extensions.CommonExt

import instruments.SettingsProvider
import instruments.UserTypeManager

import network.ShopperNetApiClient
import network.request.PromotionsWithFiltersRequest

import ru.norrevel.shopper.model.Banner
import ru.norrevel.shopper.model.Promotion

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * All results, progress states and errors are sent back through view.
 */
class SectionPromotionsListPresenterImpl(val view: SectionPomotionsListMvpView, val settingsProvider: SettingsProvider? = null) :
    SectionPromotionsListPresenter {

    /**
     * Pairs the promotions list with the banners so that Observable.zip can emit both as one
     * value.
     */
    private class PromotionsBannersResponseHolder(var promotion: List<Promotion>, var banners: List<Banner>)

    /**
     * Only signed-in users can change the cart, and inCart picks the direction. Anyone else is
     * sent to registration and no request is made.
     */
    override fun applyActionWithCart(promotion: Promotion) {
        if (UserTypeManager.isUserSigned()) {
            if (promotion.inCart)
                removeFromCart(promotion)
            else addPromoTCart(promotion)
        } else {
            view.launchRegistrationScreen()
        }
    }

    /**
     * Deletes the promotion from the cart, then flatMap requests the promotion again after the
     * delete emits. A null token is sent as an empty string. A failure in either request goes to
     * onRequestError, and refreshItem is not called.
     */
    override fun removeFromCart(promotion: Promotion) {
        view.manageSubscription(
            ShopperNetApiClient.deletePromotionInCart(CommonExt.token ?: "", promotion)
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap { ShopperNetApiClient.getPromotion(CommonExt.token ?: "", promotion.id) }
                .map { x -> x.promotion }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    view.refreshItem(response)
                },
                    { error ->
                        view.onRequestError(error)
                    }
                )
        )
    }

    /**
     * Same chain as removeFromCart, but it adds to the cart through putActionsPerform and takes
     * its token from CommonExt.safeToken.
     */
    override fun addPromoTCart(promotion: Promotion) {
        view.manageSubscription(
            ShopperNetApiClient.putActionsPerform(CommonExt.safeToken, promotion)
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap { ShopperNetApiClient.getPromotion(CommonExt.safeToken, promotion.id) }
                .map { x -> x.promotion }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    view.refreshItem(response)
                },
                    { error ->
                        view.onRequestError(error)
                    }
                )
        )
    }

    /**
     * Progress is shown on subscribe and hidden in doOnTerminate. That runs on both completion and
     * error, so the spinner clears either way.
     */
    override fun requestPromotionItem(promotionId: String) {

        ShopperNetApiClient.getPromotion(CommonExt.token ?: "", promotionId)
            .map { x -> x.promotion }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { view.showProgress() }
            .doOnTerminate { view.hideProgress() }
            .subscribe({ response ->
                view.refreshItem(response)
            },
                { error ->
                    view.onRequestError(error)
                }
            )
    }

    /**
     * Loads the first page and replaces the list through onDataReady. loadingData is called here
     * and again on subscribe.
     */
    override fun getData(token: String?, sectionId: String, page: Int, perPage: Int) {

        view.loadingData()
        view.hideNoInternetLayout()

        // "~all" is a sentinel section id. It requests promotions with a null section and fetches
        // banners in parallel. zip emits only when both arrive, so if either request fails,
        // onDataReady gets nothing.
        if (sectionId.equals("~all")) {
            view.manageSubscription(
                Observable.zip(
                    ShopperNetApiClient.getPromotions(token ?: "", null, page, perPage, createParams()),
                    BannersInteractor().banners
                ) { t1, t2 ->
                    PromotionsBannersResponseHolder(t1.promotions, t2)
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate {
                        view.loadingDone()
                    }
                    .doOnSubscribe {
                        view.loadingData()
                    }
                    .doOnError {
                    }
                    .subscribe({ response ->
                        view.onDataReady(response.promotion, response.banners)
                    },
                        { error ->
                            view.onRequestError(error)
                        }
                    )
            )
        } else {
            // A concrete section loads without banners. The token is passed on unchanged, even
            // when it is null.
            view.manageSubscription(
                ShopperNetApiClient.getPromotionsWithinSection(token, sectionId, page, perPage, createParams())
                    .map { x -> x.promotions }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate {
                        view.loadingDone()
                    }
                    .doOnSubscribe {
                        view.loadingData()
                    }
                    .doOnError {

                    }
                    .subscribe({ response ->
                        view.onDataReady(response)
                    },
                        { error ->
                            view.onRequestError(error)
                        }
                    )
            )
        }
    }

    /**
     * Fetches a further page and appends it through addPromotions. It branches on "~all" the same
     * way as getData, but it uses the loadingMore callbacks and never fetches banners.
     */
    override fun getMorePromotions(token: String?, sectionId: String, page: Int, perPage: Int) {

        if (sectionId.equals("~all")) {
            view.manageSubscription(
                ShopperNetApiClient.getPromotions(token ?: "", null, page, perPage, createParams())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate {
                        view.loadingMoreDone()
                    }
                    .doOnSubscribe {
                        view.loadingMoreStart()
                    }
                    .doOnError {

                    }
                    .subscribe({ response ->
                        view.addPromotions(response.promotions)
                    },
                        { error ->
                            view.onRequestError(error)
                        }
                    )
            )
        } else {
            view.manageSubscription(
                ShopperNetApiClient.getPromotionsWithinSection(
                    token,
                    sectionId,
                    page,
                    perPage,
                    createParams()
                )
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate {
                        view.loadingMoreDone()
                    }
                    .doOnSubscribe {
                        view.loadingMoreStart()
                    }
                    .doOnError {

                    }
                    .subscribe({ response ->
                        view.addPromotions(response.promotions)
                    },
                        { error ->
                            view.onRequestError(error)
                        }
                    )
            )
        }
    }

    /**
     * Sends banner click statistics without waiting for the result. A failure is ignored, and
     * success is only logged.
     */
    override fun onBannerClick(bannerId: String) {
        BannersInteractor().sendClickStatistic(bannerId)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                CommonExt.log("Statistics was successfully sent", "banner click statistic")
            }, {
            })
    }

    /**
     * Builds the filter request from FilterManager's shared state. cityId is always set from the
     * picked city and is null when no city is picked. retailerIds is set only when a filter is
     * active.
     */
    private fun createParams(): PromotionsWithFiltersRequest {
        val currentActiveSettingsFilter = FilterManager.currentActiveFilter
        var ids: String? = null
        var params = currentActiveSettingsFilter?.filteredParams
        var request = PromotionsWithFiltersRequest()
        request.cityId = FilterManager.currentPickedCity?.id
        request.withoutCounters = true
        CommonExt.log("current city in manager - > " + FilterManager.currentPickedCity.toString() + " ")
        if (currentActiveSettingsFilter != null) {
            request.cityId = FilterManager.currentPickedCity?.id

            // The filter mode decides retailerIds. Any mode other than these two leaves ids at
            // null.
            when (params) {
                FilteredParams.ITEM -> {
                    // With no selected item, the empty string is sent instead of null.
                    ids = currentActiveSettingsFilter?.selectedItem?.id ?: ""
                }

                FilteredParams.ONLY_FAVORITES -> {
                    // Keeps only retailers marked favorite. For example, favorites with ids 3 and
                    // 7 give "3,7", and no favorites give "".
                    val retailers = currentActiveSettingsFilter?.items?.filter { it.favorite }
                    // Throws NullPointerException if the active filter's items list is null.
                    val retailersIds = retailers!!.map {
                        it.id
                    }
                    ids = retailersIds.joinToString(",")
                }
                else -> {}
            }
            request.retailerIds = ids
        }
        return request
    }
}
