/*
 * Acts as the passive view for the phone-number step of authorization. afterCreateView builds the
 * presenter, wires the click and phone listeners to it, and then calls its onCreate; the presenter
 * then calls back into the overridden view methods. Registration success hands the number to
 * AuthorizationActivity, and a successful SignInActivity result is passed there as well.
 */
package modules.authorization.enterPhoneNumber

import android.app.Activity
import android.content.Intent
import android.view.View
import base.BaseActivity
import base.BaseFragment
import extensions.onClick
import extensions.hideKeyboard
import kotlinx.android.synthetic.main.fragment_enter_phone_number.*
import modules.authorization.AuthorizationActivity
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.SignInActivity
import ui.views.EnterPhoneNumberEditText
import utils.ZendeskUtils

class EnterPhoneNumberFragment: BaseFragment(), IEnterPhoneNumberContract.IView, EnterPhoneNumberEditText.IOnPhoneEnterListener{

    /**
     * Request code that onActivityResult uses to pick out the sign-in result.
     */
    companion object { @JvmStatic val REQUEST_SIGN_IN = 14 }

    private lateinit var presenter : IEnterPhoneNumberContract.IPresenter

    /**
     * Returns the field's text with any formatting left in; the presenter checks its length and
     * strips it.
     */
    override val phoneNumber: String
        get(){
            return (inputPhoneNumber as EnterPhoneNumberEditText).text.toString()
        }

    override fun setPresenter(presenter: IEnterPhoneNumberContract.IPresenter) {
        this.presenter = presenter
    }

    override fun layoutRes(): Int{
        return R.layout.fragment_enter_phone_number
    }

    override fun afterCreateView() {
        super.afterCreateView()
        // context!! throws if the fragment has no context here, and the presenter must exist
        // before setListeners wires clicks to it.
        setPresenter(EnterPhoneNumberPresenter(context!!, this))
        setListeners()
        presenter.onCreate()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The phone listener is cleared so the edit text no longer refers to this fragment.
        presenter.onDestroy()
        (inputPhoneNumber as EnterPhoneNumberEditText).setPhoneNumberListener(null)
    }

    private fun setListeners(){
        problemSignIn.onClick{ presenter.onSignInProblemsClick() }
        buttonNext.onClick{ presenter.onNextButtonCLick()}
        ivBack.onClick{activity?.onBackPressed()}
        signIn.onClick{presenter.onSignInCLick()}
        (inputPhoneNumber as EnterPhoneNumberEditText).setPhoneNumberListener(this)
    }

    override fun hideKeyBoard() {
        (activity as BaseActivity).hideKeyboard()
    }

    override fun hideError() {
        tvErrorPhone.visibility = View.GONE
        inputPhoneNumber.setBackgroundResource(R.drawable.shape_rounded_gray)
    }

    override fun onPhoneNumberEntered() {
        presenter.onPhoneEntered()
    }

    override fun openSignInActivity() {
        val intent = Intent(context, SignInActivity::class.java)
        startActivityForResult(intent, REQUEST_SIGN_IN)
    }

    override fun openFeedbackActivity() {
        ZendeskUtils.startFeedbackActivity(context)
    }

    override fun showError(error: String) {
        tvErrorPhone.text = error
        tvErrorPhone.visibility = View.VISIBLE
        inputPhoneNumber.setBackgroundResource(R.drawable.shape_rounded_red)
    }


    /**
     * Passes the number as typed, formatting characters included, not the stripped form the
     * presenter sends to the server; the cast requires an AuthorizationActivity host.
     */
    override fun openSmsConfirmFragment() {
        (activity as AuthorizationActivity).openSmsConfirmFragment((inputPhoneNumber as EnterPhoneNumberEditText).text.toString())
    }

    override fun showError(strRes: Int){
        showError(getString(strRes))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and a cancelled sign-in are ignored.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_SIGN_IN){
            (activity as AuthorizationActivity).onSignInSuccess()
        }
    }
}
