/*
 * Shows the PIN entry screen that confirms a cash-out. newInstance stores requisites, amount and
 * type in the arguments, and onCreate reads them back to build an SmsConfirmationPresenter. The
 * presenter starts once the view exists and stops when it is destroyed. A PIN reaches the
 * presenter either when the PinView finishes or when the button is pressed. The view methods show
 * errors, a success dialog and notices on the host activity.
 */
package modules.cashOut.smsConfirmation

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.annotation.StringRes
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout

import base.BaseActivity
import base.BaseFragment

import chapters.home.activity.HomeActivity

import extensions.hide
import extensions.show
import extensions.showSnackNoInternet

import ru.norrevel.shopper.R
import ru.norrevel.shopper.views.PinView

import ui.views.AvenirNexRegularTextView
import ui.views.AvenirNextMediumTextView
import ui.views.AvenirNextRegularButton

class SmsConfirmationFragment : BaseFragment(), ISmsConfirmationContract.IView {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    companion object {
        private const val ARG_REQUISITES = "requisites"
        private const val ARG_TYPE = "type"
        private const val ARG_AMOUNT = "amount"

        /**
         * Use this to create the fragment, because onCreate asserts that all three arguments are
         * present.
         */
        fun newInstance(requisites: String, amount: Int, type: String): SmsConfirmationFragment {
            val args = Bundle()
            args.putString(ARG_REQUISITES, requisites)
            args.putInt(ARG_AMOUNT, amount)
            args.putString(ARG_TYPE, type)
            val fragment = SmsConfirmationFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Values meant for the type argument of newInstance.
         */
        const val TYPE_VKPAY = "vkpay"
        const val TYPE_MOBILE = "mobile"
    }

    private lateinit var presenter: ISmsConfirmationContract.IPresenter

    override fun layoutRes(): Int = R.layout.fragment_sms_confirmation_cash_out

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val requisites = arguments?.getString(ARG_REQUISITES)
        val type = arguments?.getString(ARG_TYPE)
        val amount = arguments?.getInt(ARG_AMOUNT)
        // `amount!!` fails only when the arguments Bundle is missing, since getInt gives 0 for an
        // absent key. A missing type or requisites string makes its own `!!` throw.
        setPresenter(SmsConfirmationPresenter(type!!, amount!!, requisites!!, this))
    }

    override fun afterCreateView() {
        super.afterCreateView()
        // Started here, not in onCreate, because every view method below uses requireView(), which
        // throws before a view exists.
        presenter.onCreate()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tied to the view's lifetime to mirror the onCreate call above.
        presenter.onDestroy()
    }

    override fun setPresenter(presenter: ISmsConfirmationContract.IPresenter) {
        this.presenter = presenter
    }

    override fun initUI() {
        // The top padding equals the status bar height. The cast throws if the host is not a
        // BaseActivity.
        requireView().findViewById<RelativeLayout>(R.id.parent).setPadding(0, (activity as BaseActivity).getStatusBarHeight(), 0, 0)
        requireView().findViewById<AvenirNextMediumTextView>(R.id.tv_toolbar_title).text = getText(R.string.registration_enter_code)
        requireView().findViewById<PinView>(R.id.pin_view).focusViewAndOpenKeyboard()
    }

    override fun setListeners() {
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }

        })

        // Both this listener and the button below submit through performCashOut. The button reads
        // whatever pin is currently entered.
        requireView().findViewById<PinView>(R.id.pin_view)
                .setOnFinishListener(object : PinView.IOnFinishListener {
                    override fun onPinEntered(pin: String) {
                        performCashOut(pin)
                    }

                })

        requireView().findViewById<AvenirNextRegularButton>(R.id.btnCashOut)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val pin = requireView().findViewById<PinView>(R.id.pin_view).pin
                        performCashOut(pin)
                    }

                })

        requireView().findViewById<AvenirNexRegularTextView>(R.id.resendPassword)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        presenter.onResendSmsClick()
                    }

                })
    }

    private fun performCashOut(pin: String) {
        presenter.onCashOutClick(pin)
    }

    override fun showToast(@StringRes stringRes: Int) {
        toastSH(getString(stringRes))
    }

    /**
     * The dialog ignores back presses and outside touches, so only the close button dismisses it.
     * That button also switches the HomeActivity to tab index 2.
     */
    override fun showSuccessDialog() {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success_cash_get)
        val btnClose = dialog.findViewById<View>(R.id.btn_close) as Button
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()
                (activity as HomeActivity).pressTab(2)
            }
        })
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // A transparent window lets the layout's own background shape show.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    override fun showError(error: String) {
        // Marks the PinView as errored and shows the message under it; hideError undoes both.
        requireView().findViewById<PinView>(R.id.pin_view).showErrorState(true)
        requireView().findViewById<AvenirNexRegularTextView>(R.id.tvErrorCode).text = error
        requireView().findViewById<AvenirNexRegularTextView>(R.id.tvErrorCode).show()
    }

    override fun hideError() {
        requireView().findViewById<PinView>(R.id.pin_view).showErrorState(false)
        requireView().findViewById<AvenirNexRegularTextView>(R.id.tvErrorCode).hide()
    }

    override fun showNoInternetError() {
        activity?.showSnackNoInternet()
    }

    /**
     * The cast requires the host to be a HomeActivity.
     */
    override fun showSuccessResend() {
        (activity as HomeActivity).showResendSmsSuccess()
    }
}
