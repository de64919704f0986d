/*
 * Defines the roles of the phone-number step. The fragment implements IView, the presenter
 * implements IPresenter and handles its user events, and the model implements IModel and reports
 * results through EnterPhoneNumberModel.IOnRequestListener.
 */
package modules.authorization.enterPhoneNumber

import android.support.annotation.StringRes
import raltario.IBaseModel
import raltario.IBasePresenter
import raltario.IBaseView

interface IEnterPhoneNumberContract {

    interface IView : IBaseView<IPresenter>{
        fun openSignInActivity()
        fun openFeedbackActivity()
        /**
         * Возвращает номер телефона
         */
        val phoneNumber: String

        fun showError(error: String)
        fun showError(@StringRes strRes: Int)
        fun hideError()

        fun showProgress()
        fun hideProgress()

        fun hideKeyBoard()

        fun openSmsConfirmFragment()
    }

    interface IPresenter : IBasePresenter{
        fun onNextButtonCLick()
        fun onSignInProblemsClick()
        fun onPhoneEntered()
        fun onSignInCLick()
    }

    interface IModel : IBaseModel{
        fun requestRegistration(phoneNumber: String, listener: EnterPhoneNumberModel.IOnRequestListener)
    }
}
