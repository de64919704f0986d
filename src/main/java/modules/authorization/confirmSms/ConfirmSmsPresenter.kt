/*
 * Drives the SMS code screen: it builds a ConfirmSmsModel for the phone, passes view events to it
 * and turns the model's listener callbacks back into view calls. Confirmation and resend both show
 * progress before the model request. Each failure callback hides progress before it shows an error
 * or the internet notice.
 */
package modules.authorization.confirmSms

import android.content.Context

import modules.authorization.confirmSms.ConfirmSmsModel.IOnDeepLinkTrackingListener
import modules.authorization.confirmSms.ConfirmSmsModel.IOnRequestCodeConfirmationListener
import modules.authorization.confirmSms.ConfirmSmsModel.IOnResendCodeListener
import modules.authorization.confirmSms.IConfirmSmsContract.IModel
import modules.authorization.confirmSms.IConfirmSmsContract.IPresenter
import modules.authorization.confirmSms.IConfirmSmsContract.IView

import raltario.BasePresenter

import ru.norrevel.shopper.R

class ConfirmSmsPresenter (private val context: Context, private val mPhone: String, view: IView) : BasePresenter<IView, IModel>(view), IPresenter, IOnRequestCodeConfirmationListener, IOnResendCodeListener, IOnDeepLinkTrackingListener {


    override fun provideModel(): IModel {
        return ConfirmSmsModel(mPhone)
    }

    override fun afterViewCreated() {
        // Sets up the screen in this order: phone text, then listeners, then the keyboard.
        getView().initUI(getModel().phone)
        getView().setListeners()
        getView().openKeyboard()
    }

    override fun onSignInClick() {

        // The pin is always read again from the view. Only exactly four characters start a
        // request: "123" shows the enter-code toast, while "1234" shows progress and calls the
        // model.
        getModel().pin = getView().getPinText()
        getView().hideError()

        if (getModel().pin.length == 4) {
            getView().showProgress()
            getModel().requestCodeConfirmation(this)
        } else {
            getView().showToast(R.string.registration_enter_code)
        }
    }

    /**
     * Passes on to onSignInClick, which reads the code from the view with getPinText before the
     * length check.
     */
    override fun onPinEntered(pin: String) {
        getModel().pin = pin
        onSignInClick()
    }

    override fun onSignInProblemsClick() {
        getView().startFeedBackActivity()
    }

    override fun onAgreementClick() {
        getView().startAgreementActivity()
    }

    /**
     * Closes the keyboard and shows progress before the request; onResendSuccess or a failure
     * callback hides it again.
     */
    override fun onResendCodeClick() {
        getView().closeKeyboard()
        getView().showProgress()
        getView().hideError()
        getModel().requestResendCode(this)
    }


    /**
     * isNewUser is not passed on; the view is only told through onSignInSuccess.
     */
    override fun onConfirmationSuccess(isNewUser: Boolean) {
        getView().onSignInSuccess()
    }

    override fun onConfirmationFailure(error: String) {
        getView().hideProgress()
        getView().showError(error ,null)
    }

    override fun onResendSuccess() {
        getView().hideProgress()
        getView().showNotification()
    }

    override fun onResendFailure(error: String) {
        getView().hideProgress()
        getView().showError(error, null)
    }

    /**
     * Shared by confirmation and resend, since both listener interfaces declare the same
     * onInternetFailure.
     */
    override fun onInternetFailure() {
        getView().hideProgress()
        getView().showInternetSnack()
    }

    override fun onTrackClickByUserFromDeepLinkSuccess() {
        getView().hideProgress()
    }

    override fun onTrackClickByUserFromDeepLinkError(error: String) {
        getView().hideProgress()
    }

}
