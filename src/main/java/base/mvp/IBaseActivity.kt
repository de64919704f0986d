package base.mvp

import rx.Subscription

/**
 * What every BaseActivity offers: progress, subscriptions held until onDestroy, an error dialog and
 * logging out.
 */
interface IBaseActivity : BaseMvpView {
    fun logOutAndShowProfileFragment()
    fun manageSubscription(s: Subscription)
    fun removeSubscription(s: Subscription)
    fun showMessage(mess: CharSequence)
}
