/*
 * Runs an SMS-code confirmation screen for cashing out. It takes a four-character code from the
 * view and, if the stored profile's phone is not yet confirmed, first confirms the phone before
 * asking the model for a mobile or VK Pay payout. Every request runs off the main thread, shows
 * progress on subscribe and reports its outcome to the view on the main thread. Subscriptions go
 * through addSubscription so the base presenter holds them.
 */
package modules.cashOut.smsConfirmation

import raltario.BasePresenter
import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.utils.NetworkUtil
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * cashOutType selects the payout branch in onCashOutClick, while cashOutAmount and requisites are
 * passed unchanged to the model's payout calls.
 */
class SmsConfirmationPresenter(private val cashOutType: String,
                               private val cashOutAmount: Int, private val requisites: String, view: ISmsConfirmationContract.IView)
    : BasePresenter<ISmsConfirmationContract.IView, ISmsConfirmationContract.IModel>(view),
        ISmsConfirmationContract.IPresenter {
    override fun provideModel(): ISmsConfirmationContract.IModel {
        return SmsConfirmationModel()
    }

    override fun onCreate() {
        super.onCreate()
        view.initUI()
        view.setListeners()
    }

    override fun onCashOutClick(pin: String) {
        // Only the length is checked, so "12a4" passes, while "123" shows the enter-code toast and
        // sends nothing.
        if (pin.length == 4) {
            view.hideError()
            // A cashOutType other than "mobile" or "vkpay" matches no branch, so nothing is sent
            // after the error is hidden.
            when (cashOutType) {
                "mobile" ->
                    if (isPhoneConfirmed)
                        cashOutMobile(pin)
                    else
                        confirmPhoneNumberBeforeCalling(pin, Runnable { cashOutMobile(pin) })
                "vkpay" ->
                    if (isPhoneConfirmed)
                        cashOutVK(pin)
                    else
                        confirmPhoneNumberBeforeCalling(pin, Runnable { cashOutVK(pin) })
            }
        } else {
            view.showToast(R.string.registration_enter_code)
        }
    }

    /**
     * Read from the stored profile on every access; the two !! operators throw
     * NullPointerException if the profile or its flag is null.
     */
    private val isPhoneConfirmed: Boolean
        get() = App.instance.settingsProvider.profile!!.isPhoneConfirmed!!

    /**
     * The same pin goes to confirmPhone and then to the payout; this chain never hides the
     * progress it shows, so the payout's handlers hide it.
     */
    private fun confirmPhoneNumberBeforeCalling(pin: String, runnable: Runnable) {
        // The follow-up action runs whether the confirmation succeeds or fails
        val subscription = model.confirmPhone(pin)
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showProgress() }
                .subscribe({ runnable.run() }, { runnable.run() })
        addSubscription(subscription)
    }

    private fun cashOutMobile(pin: String) {
        val subscription = model.cashOutMobile(cashOutAmount, requisites, pin)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showProgress() }
                .subscribe({ response ->
                    view.hideProgress()
                    // A completed but unsuccessful response is turned into a message by the model
                    // rather than handled as a throwable.
                    if (response.isSuccessful)
                        view.showSuccessDialog()
                    else
                        view.showError(model.getErrorFromResponse(response))
                },
                        { throwable ->
                            view.hideProgress()
                            // Network failures get their own no-internet message; any other
                            // throwable is turned into text by model.getError.
                            if (NetworkUtil.isNetworkError(throwable)) {
                                view.showNoInternetError()
                            } else {
                                view.showError(model.getError(throwable))
                            }
                        })
        addSubscription(subscription)
    }

    private fun cashOutVK(pin: String) {
        // Handles results the same way as cashOutMobile, but subscribes on the io scheduler
        // instead of a new thread.
        val subscription = model.cashOutVK(cashOutAmount, requisites, pin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showProgress() }
                .subscribe({ response ->
                    view.hideProgress()
                    if (response.isSuccessful)
                        view.showSuccessDialog()
                    else
                        view.showError(model.getErrorFromResponse(response))
                }, { throwable ->
                    view.hideProgress()
                    if (NetworkUtil.isNetworkError(throwable)) {
                        view.showNoInternetError()
                    } else {
                        view.showError(model.getError(throwable))
                    }
                })
        addSubscription(subscription)
    }

    /**
     * Needs no pin; a successful resend shows the resend notice instead of the success dialog.
     */
    override fun onResendSmsClick() {
        val subscription = model.sendSmsForCashOut()
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showProgress() }
                .subscribe({ response ->
                    view.hideProgress()
                    if (response.isSuccessful)
                        view.showSuccessResend()
                    else
                        view.showError(model.getErrorFromResponse(response))
                }, { throwable ->
                    view.hideProgress()
                    if (NetworkUtil.isNetworkError(throwable)) {
                        view.showNoInternetError()
                    } else {
                        view.showError(model.getError(throwable))
                    }
                })
        addSubscription(subscription)
    }
}
