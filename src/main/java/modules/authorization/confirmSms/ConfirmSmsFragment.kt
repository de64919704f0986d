/*
 * A code-entry screen for the phone number passed in its arguments. onCreate builds a
 * ConfirmSmsPresenter and hands it the lifecycle events, every click and each finished pin. The
 * presenter calls back through the view interface to set the text, show or hide errors, toasts,
 * snackbars and the keyboard, and to report a successful sign-in to the host activity. Create the
 * fragment with newInstance so the phone argument exists before onCreate reads it.
 */
package modules.authorization.confirmSms

import android.os.Bundle
import android.support.annotation.StringRes
import android.view.View
import android.widget.Toast

import base.BaseActivity
import base.BaseFragment

import extensions.hideKeyboard
import extensions.onClick
import extensions.showSnackNoInternet

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.fragment_sms_confirmation_fragment.*

import modules.authorization.AuthorizationActivity

import network.error_handle.NetworkErrorHandle

import retrofit2.HttpException

import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.CustomWebActivity
import ru.norrevel.shopper.views.PinView

import utils.ZendeskUtils

class ConfirmSmsFragment : BaseFragment(), IConfirmSmsContract.IView {

    private lateinit var presenter: IConfirmSmsContract.IPresenter

    override fun setPresenter(presenter: IConfirmSmsContract.IPresenter) {
        this.presenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the bundle from newInstance, or with the fragment detached from a context, these
        // non-null assertions throw a NullPointerException.
        val s = arguments?.getString(PHONE_ARG)!!
        setPresenter(ConfirmSmsPresenter(
                context!!,
                s,
                this))
        // The presenter field is lateinit, so it must be assigned above before any call to it.
        presenter.onCreate()
    }

    override fun afterCreateView() {
        super.afterCreateView()
        presenter.afterViewCreated()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is released with the view, not with the fragment, so its work is bound to
        // the view's lifetime.
        presenter.onDestroy()
    }

    override fun initUI(phone: String) {
        tv_toolbar_title.text = getString(R.string.registration_enter_code)
        tvTextAbovePin.text = phone
    }

    override fun setListeners() {
        iv_back.onClick { activity?.onBackPressed() }
        buttonSignIn.onClick { presenter.onSignInClick() }
        resendPassword.onClick { presenter.onResendCodeClick() }
        problemSignIn.onClick { presenter.onSignInProblemsClick() }
        labelAgreement.onClick { presenter.onAgreementClick() }
        // Filling the pin calls onPinEntered by itself, apart from the sign-in button, so the
        // presenter may receive both calls for one code.
        pin_view.setOnFinishListener(object : PinView.IOnFinishListener {
            override fun onPinEntered(pin: String) {
                presenter.onPinEntered(pin)
            }
        })
    }

    override fun startFeedBackActivity() {
        ZendeskUtils.startFeedbackActivity(context)
    }

    override fun startAgreementActivity() {
        // With no context this throws a NullPointerException instead of skipping the launch.
        context?.let {
            CustomWebActivity.launchWithUrl(it, getString(R.string.shopper_user_agreement_html))
        } ?: throw NullPointerException()
    }

    override fun showToast(string: String) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(@StringRes stringRes: Int) {
        showToast(getString(stringRes))
    }

    override fun getPinText(): String = pin_view.pin

    override fun onSignInSuccess() {
        (activity as? AuthorizationActivity)?.onSignInSuccess()
    }

    // Only a "user_deleted" server error shows its cause message; a missing error body clears the text
    override fun showError(errorString: String?, error: Throwable?) {
        // For HTTP errors the message comes from the parsed error body, and errorString is
        // ignored. A parsed error with any name other than "user_deleted" leaves the text
        // unchanged. A non-HTTP error with a null errorString also leaves it unchanged.
        if (error is HttpException) {
            val errorTemplateHttpException = NetworkErrorHandle.convertToApiError(error.response().errorBody())
            errorTemplateHttpException?.error?.let {
                when (it.name) {
                    "user_deleted" -> showSimpleError(it.causes?.get(0)?.message)
                }
            } ?: run {
                showSimpleError(null)
            }
        } else {
            if (errorString != null) {
                showSimpleError(errorString)
            }
        }
        // Each branch ends here, so the pin shows its error state even when no message changes.
        pin_view.showErrorState(true)
    }

    private fun showSimpleError(error: String?) {
        tvErrorCode.text = error
        tvErrorCode.visibility = View.VISIBLE
    }

    /**
     * The cast throws a ClassCastException if the host activity is not a BaseActivity.
     */
    override fun showInternetSnack() {
        (activity as BaseActivity).showSnackNoInternet()
    }

    override fun showNotification() {
        (activity as AuthorizationActivity).showNotification(
                getString(R.string.label_attention),
                getString(R.string.label_code_was_resend))
    }

    override fun hideError() {
        tvErrorCode.visibility = View.GONE
        // This undoes both effects of showError: the message's visibility and the pin's error
        // state.
        pin_view.showErrorState(false)
    }

    override fun openKeyboard() {
        pin_view.focusViewAndOpenKeyboard()
    }

    override fun closeKeyboard() {
        (activity as BaseActivity).hideKeyboard()
    }

    override fun layoutRes(): Int {
        return R.layout.fragment_sms_confirmation_fragment
    }

    companion object {
        /**
         * newInstance stores the phone under this key, and onCreate reads it back from the same
         * key.
         */
        private var PHONE_ARG = "phone_arg"

        @JvmStatic
        fun newInstance(phone: String): ConfirmSmsFragment {
            val bundle = Bundle()
            val confirmSmsFragment = ConfirmSmsFragment()
            bundle.putString(PHONE_ARG, phone)
            confirmSmsFragment.arguments = bundle
            return confirmSmsFragment
        }
    }
}
