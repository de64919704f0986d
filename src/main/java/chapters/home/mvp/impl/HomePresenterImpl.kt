/*
 * Presenter for the home screen that loads the cart item count and the user profile from the
 * network. Cart counts pass through countRequestSubject, whose one subscription, made in init,
 * forwards each value to the view. Every subscription is handed to the view through
 * manageSubscription.
 */
package chapters.home.mvp.impl

import chapters.home.mvp.presenter.HomePresenter
import chapters.home.mvp.view.HomeView
import instruments.advertising.AdvertisingManager
import network.ShopperNetApiClient
import ru.norrevel.shopper.impl.App
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.PublishSubject

class HomePresenterImpl(val view: HomeView) : HomePresenter {

    private var subscription: Subscription? = null

    private val countRequestSubject: PublishSubject<Int> = PublishSubject.create()

    init {
        // A failed count request falls back to zero items
        val subs = countRequestSubject
                .onErrorResumeNext { Observable.just(0) }
                .subscribe({ integer -> view.updateCartItemsCount(integer) },
                        { e -> view.onRequestError(e) })

        view.manageSubscription(subs)

    }

    override fun getAdvertisingId(sdvertisingManager: AdvertisingManager?) {
        sdvertisingManager?.initAdvertisingId()
    }


    override fun getItemsInCartCount(token: String) {
        // Hands the previous cart request to the view for removal before the field is replaced, so
        // repeated calls do not leave stale requests tracked.
        subscription?.let { view.removeSubscription(it) }

        // The count is the size of the promotions list in the response, delivered to the view only
        // through countRequestSubject on the main thread.
        subscription = ShopperNetApiClient.make_2.getPromotionsInCart(token)
                .map { list -> list.promotions.size }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { integer -> countRequestSubject.onNext(integer) }
                .subscribe({ }, { e -> view.onRequestError(e) })
        view.manageSubscription(subscription as Subscription)
    }

    override fun getProfile(token: String) {
        // The profile is stored in settings before the view receives it; failures are only printed
        // and are not reported to the view.
        val subscription = ShopperNetApiClient.make_2.getProfile(token)
                .map { result -> result.profile }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { profile -> App.instance.settingsProvider.setProfile(profile) }
                .subscribe({ profile -> view.onProfileFetched(profile) }
                ) { it.printStackTrace() }
        view.manageSubscription(subscription)

    }


}
