/*
 * Runs the two network requests behind the cash-out-to-mobile screen as Rx subscriptions: each
 * request works on a new thread, its result is delivered on the Android main thread, and the
 * subscription is passed to the base model's addSubscription. Only the token is sent; phone and
 * amount are carried through unchanged to the listener callbacks. Profile results are handled by
 * ProfileResponseAction and ProfileErrorAction, while the SMS request sorts its outcome into
 * success, server error or network failure.
 */
package modules.cashOut.cashOutMobile

import extensions.CommonExt

import raltario.BaseModel

import network.ShopperNetApiClient

import ru.norrevel.shopper.utils.NetworkUtil

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CashOutMobileModel : BaseModel(), ICashOutMobileContract.IModel {
    interface IOnGetProfileListener {
        fun onGetProfileSuccess(phone: String, amount: Int)
        fun onGetProfileFailure()
    }

    interface IOnRequestSmsListener {
        fun onRequestSuccess(phone: String, amount: Int)
        fun onRequestFailure(error: String)
        fun onInternetFailure()
    }

    override fun getProfile(phone: String, amount: Int, listener: IOnGetProfileListener) {
        val compositeSubscription = ShopperNetApiClient.make.getProfileResponse(CommonExt.getSafeToken())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ProfileResponseAction(listener, phone, amount), ProfileErrorAction(listener))
        addSubscription(compositeSubscription)
    }

    /**
     * Asks the server to send a confirmation SMS; on an HTTP success the listener gets back the
     * phone and amount passed in here.
     */
    override fun requestSmsForCashOrder(phone: String, amount: Int, listener: IOnRequestSmsListener) {
        val compositeSubscription = ShopperNetApiClient.make.sendSmsForCashOutRequest(CommonExt.getSafeToken())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            if (response.isSuccessful) {
                                listener.onRequestSuccess(phone, amount)
                            } else {
                                listener.onRequestFailure(getErrorFromResponse(response))
                            }
                        },
                        { err ->
                            if (NetworkUtil.isNetworkError(err)) {
                                listener.onInternetFailure()
                            } else {
                                listener.onRequestFailure(getError(err))
                            }
                        }
                )
        addSubscription(compositeSubscription)
    }
}
