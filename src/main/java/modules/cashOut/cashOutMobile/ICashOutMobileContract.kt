/*
 * Defines the mobile cash-out screen's three roles. The view reports events to the presenter, and
 * the presenter drives the view's progress, error and navigation calls. The presenter also passes
 * itself as the listener to the model's two async requests.
 */
package modules.cashOut.cashOutMobile

import raltario.IBaseModel
import raltario.IBasePresenter
import raltario.IBaseView

interface ICashOutMobileContract {

    interface IView : IBaseView<ICashOutMobileContract.IPresenter> {

        fun initUI(minCashOut: Int, available: Double, commission: Double)
        fun setListeners()

        fun showProgress()
        fun hideProgress()

        fun showSnackNoInternet()
        fun showAlertWithMessage(message: String)

        fun showAmountError(error: String)
        fun hideAmountError()

        fun showError(error: String)
        fun hideError()

        fun startEditFragmentMobile()
        fun startEditFragmentMobileWithPhoneConfirmation()
        /**
         * Receives the phone with formatting removed and the amount as an Int.
         */
        fun startConfirmSmsFragment(phone: String, amount: Int)
    }

    interface IPresenter : IBasePresenter {

        fun afterViewCreated()
        fun onCashOutClick(phone: String, amount: String)
        fun onProfileCompleted(phone: String, amount: String)
        fun onPhoneEntered()
        fun onProfileEditedWithPhoneConfirmation(phone: String, amount: String)
    }

    interface IModel : IBaseModel {
        /**
         * The phone and amount are handed back to the listener on success, so the caller can
         * resume the cash-out without keeping them.
         */
        fun getProfile(phone: String, amount: Int, listener: CashOutMobileModel.IOnGetProfileListener)
        fun requestSmsForCashOrder(phone: String, amount: Int, listener: CashOutMobileModel.IOnRequestSmsListener)

    }
}
