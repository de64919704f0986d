package base.mvp

import rx.Subscription

/**
 * A screen driven by a presenter's network calls. The presenter hands its subscriptions to the
 * screen, so they end with the screen, and passes failed requests to onRequestError.
 */
interface NetworkView : BaseMvpView {
    fun manageSubscription(s: Subscription)
    fun removeSubscription(s: Subscription)
    fun onRequestError(throwable: Throwable?)
}
