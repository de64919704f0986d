/*
 * Runs the mobile cash-out form: it checks the typed phone and amount, makes sure the stored
 * profile is complete, then asks the model to send an SMS for the cash order. On success the view
 * opens the SMS confirmation screen. Both click and profile-completed events go through cashOut. A
 * missing profile starts an async fetch, and its success re-enters onCashOutClick with the phone
 * and amount the model hands back. Model callbacks always hide the progress shown before the
 * request.
 */
package modules.cashOut.cashOutMobile

import android.content.Context

import raltario.BasePresenter

import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App

/**
 * minCashOut and available are the lower and upper bounds for the amount; commission is only
 * passed on to the view.
 */
class CashOutMobilePresenter(private var minCashOut: Int = 0,
                             private var available: Double = 0.0,
                             private var commission: Double = 0.0,
                             private val context: Context,
                             view: ICashOutMobileContract.IView)
    : BasePresenter<ICashOutMobileContract.IView, ICashOutMobileContract.IModel>(view),
        ICashOutMobileContract.IPresenter,
        CashOutMobileModel.IOnGetProfileListener,
        CashOutMobileModel.IOnRequestSmsListener {

    override fun provideModel(): ICashOutMobileContract.IModel = CashOutMobileModel()

    override fun afterViewCreated() {
        view.initUI(minCashOut, available, commission)
        view.setListeners()
    }

    override fun onCashOutClick(phone: String, amount: String) {
        cashOut(phone, amount)
    }

    override fun onProfileCompleted(phone: String, amount: String) {
        cashOut(phone, amount)
    }

    /**
     * The infix `and` does not short-circuit, so both checks run and phone and amount errors can
     * show together.
     */
    private fun cashOut(phone: String, amount: String) {
        if (checkPhoneNumber(phone) and checkAmount(amount)) {
            // Strips formatting, e.g. "8 (912) 345-6789" becomes "89123456789".
            val pn = phone
                    .replace(" ", "")
                    .replace("(", "")
                    .replace(")", "")
                    .replace("-", "")
            // checkProfile may start an async profile fetch and return false; the fetch callback
            // resumes the flow.
            if (checkProfile(pn, Integer.parseInt(amount))) {
                view.showProgress()
                model.requestSmsForCashOrder(pn, Integer.parseInt(amount), this)
            }
        }
    }

    /**
     * Checks run in order: empty, then below minimum, then above balance. With minCashOut 100 and
     * available 250.5, "50" gets the minimum error, "300" the not-enough-money error, and "200"
     * passes. The last check compares the amount as a Double.
     */
    private fun checkAmount(amount: String): Boolean {
        return when {
            amount.length > 0 -> {
                if (amount.toInt() >= minCashOut) {
                    if (amount.toDouble() <= available) {
                        view.hideAmountError()
                        true
                    } else {
                        view.showAmountError(context.getString(R.string.error_not_enough_money))
                        false
                    }
                } else {
                    view.showAmountError(context.getString(R.string.error_cash_out_amount_should_be_more, minCashOut))
                    false
                }
            }
            else -> {
                view.showAmountError(context.getString(R.string.error_cash_out_amount_not_set))
                false
            }
        }
    }

    /**
     * Only the length of the formatted input is checked, which must be exactly 17 characters; the
     * characters themselves are not checked.
     */
    private fun checkPhoneNumber(phone: String): Boolean {
        return when {
            phone.length != 17 -> {
                view.showError(context.getString(R.string.label_phone_not_valid))
                false
            }
            else -> true
        }
    }

    override fun onPhoneEntered() {
        view.hideError()
    }

    /**
     * Returns true only for a full profile. A null profile triggers a fetch that carries phone and
     * amount so onGetProfileSuccess can retry. An incomplete profile opens the edit screen, with
     * phone confirmation added when the phone is not yet confirmed.
     */
    private fun checkProfile(phone: String, amount: Int): Boolean {
        val p = App.instance.settingsProvider.profile
        return if (p == null) {
            view.showProgress()
            model.getProfile(phone, amount, this)
            false
        } else {
            when {
                p.isProfileFull() -> true
                p.isPhoneConfirmed() -> {
                    view.hideProgress()
                    view.startEditFragmentMobile()
                    false
                }
                else -> {
                    view.hideProgress()
                    view.startEditFragmentMobileWithPhoneConfirmation()
                    false
                }
            }
        }
    }

    /**
     * The retry passes the amount as a string because onCashOutClick takes the form's text values.
     */
    override fun onGetProfileSuccess(phone: String, amount: Int) {
        onCashOutClick(phone, amount.toString())
    }

    override fun onGetProfileFailure() {
        view.hideProgress()
    }

    override fun onRequestSuccess(phone: String, amount: Int) {
        view.hideProgress()
        view.startConfirmSmsFragment(phone, amount)
    }

    override fun onRequestFailure(error: String) {
        view.hideProgress()
        view.showAlertWithMessage(error)
    }

    override fun onInternetFailure() {
        view.hideProgress()
        view.showSnackNoInternet()
    }

    /**
     * Does not call requestSmsForCashOrder; it goes straight to the confirmation screen with the
     * stripped phone.
     */
    override fun onProfileEditedWithPhoneConfirmation(phone: String, amount: String) {
        val pn = phone.replace(" ", "")
                .replace("(", "")
                .replace(")", "")
                .replace("-", "")
        onRequestSuccess(pn, Integer.parseInt(amount))
    }
}
