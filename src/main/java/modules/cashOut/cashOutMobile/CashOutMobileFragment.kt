/*
 * Hosts the cash-out-to-mobile form: it reads the minimum sum, available balance and commission
 * from its arguments, builds a CashOutMobilePresenter with them and itself, then forwards
 * lifecycle events, button clicks and phone entry to that presenter. The presenter answers by
 * calling back into the view methods here: showing or hiding field errors, showing dialogs or a
 * no-internet snackbar, opening ProfileEditActivity for a result, or pushing
 * SmsConfirmationFragment. Field text is always read straight from the views at the moment of each
 * call, so the presenter gets raw, unparsed strings.
 */
package modules.cashOut.cashOutMobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import base.BaseActivity
import base.BaseFragment

import chapters.home.activity.HomeActivity

import extensions.ViewExt
import extensions.replaceFragmentWithBackStack
import extensions.showSnackNoInternet

import modules.cashOut.smsConfirmation.SmsConfirmationFragment
import modules.profileEdit.ProfileEditActivity

import ru.norrevel.shopper.R

import ui.views.AvenirNexRegularTextView
import ui.views.AvenirNextMediumTextView
import ui.views.AvenirNextRegularButton
import ui.views.AvenirNextRegularEditText
import ui.views.EnterPhoneNumberEditText

class CashOutMobileFragment : BaseFragment(), ICashOutMobileContract.IView, EnterPhoneNumberEditText.IOnPhoneEnterListener {
    companion object {
        const val REQUEST_EDIT = 10
        const val REQUEST_EDIT_WITH_PHONE_CONFIRMATION = 12
        /**
         * Use this factory to create the fragment, because onCreate reads these three keys through
         * arguments!! and would throw on a fragment with no arguments.
         */
        fun newInstance(minCash: Int, available: Double, commission: Double): CashOutMobileFragment {
            val args = Bundle()
            args.putInt("minCashOut", minCash)
            args.putDouble("available", available)
            args.putDouble("commission", commission)
            val fragment = CashOutMobileFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var presenter: ICashOutMobileContract.IPresenter

    override fun setPresenter(presenter: ICashOutMobileContract.IPresenter) {
        this.presenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val available = arguments!!.getDouble("available", 0.0)
        val commission = arguments!!.getDouble("commission", 0.0)
        val minCashOut = arguments!!.getInt("minCashOut", 0)
        // The presenter needs an attached context (context!!) and must be assigned before
        // presenter.onCreate, because accessing the lateinit field any earlier throws.
        setPresenter(CashOutMobilePresenter(minCashOut, available, commission, context!!, this))
        presenter.onCreate()
    }

    override fun afterCreateView() {
        super.afterCreateView()
        // The presenter is notified only after the base class has the view, since the view methods
        // below all dereference view!!.
        presenter.afterViewCreated()
    }

    /**
     * The balance is truncated for display, so an available sum of 149.99 is shown as 149.
     */
    override fun initUI(minCashOut: Int, available: Double, commission: Double) {
        (activity as BaseActivity).showToolbarWithDarkIcons(true)
        // The root layout is shifted down by the activity's status bar height.
        view!!.findViewById<RelativeLayout>(R.id.parentLayout).setPadding(0, (activity as BaseActivity).statusBarHeight, 0, 0)

        view!!.findViewById<AvenirNextMediumTextView>(R.id.tv_toolbar_title).text = getText(R.string.title_phone)

        view!!.findViewById<AvenirNextMediumTextView>(R.id.tvBalance)
                .text = resources.getString(R.string.label_my_balance, available.toInt())
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvMinCashOut)
                .text = resources.getString(R.string.profile_cash_minsum, minCashOut)

        // A whole commission is shown without a fractional part
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvCommision).text =
                if (commission == commission.toLong().toDouble())
                    getString(R.string.TextView_MoneyRequest_Commission_d, commission.toInt())
                else
                    getString(R.string.TextView_MoneyRequest_Commission_f, commission)
    }

    override fun setListeners() {
        ViewExt.onClick(view!!.findViewById<ImageView>(R.id.iv_back)) {
            activity?.onBackPressed()
        }
        ViewExt.onClick(view!!.findViewById<AvenirNextRegularButton>(R.id.btnGetMoney)) {
            // Both fields are read when the button is clicked, and their text goes to the
            // presenter unvalidated.
            presenter.onCashOutClick(view!!.findViewById<EnterPhoneNumberEditText>(R.id.phoneNumberInput).text.toString(), view!!.findViewById<AvenirNextRegularEditText>(R.id.etAmount).text.toString())
        }
        // Registers this fragment so that onPhoneNumberEntered is called when the phone field
        // reports a complete number.
        view!!.findViewById<EnterPhoneNumberEditText>(R.id.phoneNumberInput).setPhoneNumberListener(this)
    }

    /**
     * Amount errors use their own label and mark the amount field red; hideAmountError undoes
     * both.
     */
    override fun showAmountError(error: String) {
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvErrorAmount).text = error
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvErrorAmount).visibility = View.VISIBLE
        view!!.findViewById<AvenirNextRegularEditText>(R.id.etAmount)
                .setBackgroundResource(R.drawable.shape_rounded_red)
    }

    override fun hideAmountError() {
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvErrorAmount).visibility = View.GONE
        view!!.findViewById<AvenirNextRegularEditText>(R.id.etAmount).setBackgroundResource(R.drawable.shape_rounded_gray)
    }

    /**
     * Phone errors are shown under the phone field; hideError hides the label and restores the
     * gray background.
     */
    override fun showError(error: String) {
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvErrorPhone).text = error
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvErrorPhone).visibility = View.VISIBLE
        view!!.findViewById<EnterPhoneNumberEditText>(R.id.phoneNumberInput).setBackgroundResource(R.drawable.shape_rounded_red)
    }

    override fun hideError() {
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvErrorPhone).visibility = View.GONE
        view!!.findViewById<EnterPhoneNumberEditText>(R.id.phoneNumberInput).setBackgroundResource(R.drawable.shape_rounded_gray)
    }

    override fun onPhoneNumberEntered() {
        presenter.onPhoneEntered()
    }

    override fun startEditFragmentMobile() {
        val editIntent = Intent(context, ProfileEditActivity::class.java)
        // Both edit launches open the same activity; only the request code tells onActivityResult
        // which presenter callback to run.
        startActivityForResult(editIntent, REQUEST_EDIT)
    }

    override fun startEditFragmentMobileWithPhoneConfirmation() {
        val editIntent = Intent(context, ProfileEditActivity::class.java)
        startActivityForResult(editIntent, REQUEST_EDIT_WITH_PHONE_CONFIRMATION)
    }

    override fun showSnackNoInternet() {
        (activity as BaseActivity).showSnackNoInternet()
    }

    override fun showAlertWithMessage(message: String) {
        // If the fragment is detached, context is null and no dialog is shown.
        context?.run {
            AlertDialog.Builder(this)
                    .setTitle(R.string.ShowErrorAlertDialog_Title)
                    .setMessage(message)
                    .setPositiveButton(R.string.action_ok, null)
                    .show()
        }
    }

    override fun startConfirmSmsFragment(phone: String, amount: Int) {
        // The host must be a HomeActivity, otherwise this cast throws; the confirmation screen
        // goes on the back stack, so Back returns here.
        val fragmentSms = SmsConfirmationFragment.newInstance(phone, amount, "mobile")
        (context as HomeActivity).replaceFragmentWithBackStack(
                R.id.rlContentContainer, fragmentSms)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed edit is ignored, and the form is left as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_EDIT) {
                // The presenter gets the fields' current text, since the form still holds what was
                // typed before the edit screen opened.
                presenter.onProfileCompleted(view!!.findViewById<EnterPhoneNumberEditText>(R.id.phoneNumberInput).text.toString(),
                        view!!.findViewById<AvenirNextRegularEditText>(R.id.etAmount).text.toString())
            }
            if (requestCode == REQUEST_EDIT_WITH_PHONE_CONFIRMATION) {
                presenter.onProfileEditedWithPhoneConfirmation(view!!.findViewById<EnterPhoneNumberEditText>(R.id.phoneNumberInput).text.toString(),
                        view!!.findViewById<AvenirNextRegularEditText>(R.id.etAmount).text.toString())
            }
        }
    }

    override fun layoutRes() = R.layout.fragment_cash_out_mobile
}
