/*
 * Declares the view, presenter and model roles of the SMS confirmation screen. The view reports
 * user actions to IPresenter, and the presenter calls IModel and then updates IView with the
 * result.
 */
package modules.authorization.confirmSms

import android.support.annotation.StringRes

import raltario.IBaseModel
import raltario.IBasePresenter
import raltario.IBaseView

interface IConfirmSmsContract {

    interface IView : IBaseView<IPresenter> {
        fun initUI(phone: String)
        fun setListeners()
        fun openKeyboard()
        fun closeKeyboard()
        fun startFeedBackActivity()
        fun startAgreementActivity()
        fun showProgress()
        fun hideProgress()
        fun getPinText(): String
        fun hideError()
        /**
         * Both arguments default to null; the presenter passes a message and a null throwable.
         */
        fun showError(errorString: String? = null, error: Throwable? = null)
        fun showToast(string: String)
        /**
         * Overload that takes a string resource id, used for the enter-code prompt.
         */
        fun showToast(@StringRes stringRes: Int)
        fun showNotification()
        fun showInternetSnack()
        fun onSignInSuccess()
    }

    interface IPresenter : IBasePresenter {
        fun afterViewCreated()
        fun onSignInClick()
        fun onPinEntered(pin: String)
        fun onSignInProblemsClick()
        fun onAgreementClick()
        fun onResendCodeClick()
    }

    interface IModel : IBaseModel {
        val phone: String
        /**
         * Mutable so the presenter can store the entered code before calling
         * requestCodeConfirmation, which takes only a listener.
         */
        var pin: String
        fun requestCodeConfirmation(listener: ConfirmSmsModel.IOnRequestCodeConfirmationListener)
        fun requestResendCode(listener: ConfirmSmsModel.IOnResendCodeListener)
    }
}
