/*
 * Shows the user's balance and minimum cash-out sum, and lets them open a mobile or VKPayFragment
 * cash-out screen or the AboutVKPayFragment info screen. The fragment builds its own
 * CashOutPresenter in onCreate, reads its arguments and then forwards lifecycle and click events
 * to it. The presenter answers through the IView methods here: it passes the commission for the
 * chosen method, or asks to show or hide the no-internet layout. Each next screen replaces this
 * one in rlContentContainer and is added to the back stack.
 */
package modules.cashOut

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import base.BaseActivity
import base.BaseFragment

import chapters.home.activity.HomeActivity

import extensions.hide
import extensions.replaceFragmentWithBackStack
import extensions.show

import modules.cashOut.cashOutMobile.CashOutMobileFragment

import network.error_handle.NetworkErrorHandle

import retrofit2.HttpException

import ru.norrevel.shopper.R
import ru.norrevel.shopper.fragments.AboutVKPayFragment
import ru.norrevel.shopper.fragments.VKPayFragment

class CashOutFragment : BaseFragment(), ICashOutContract.IView, View.OnClickListener {

    companion object {
        const val MIN_CASH_OUT = "minCashOut"
        const val AVAILABLE = "available"
        const val COMMISSION = "commission"

        /**
         * Only the minimum and the balance go into the arguments; onCreate falls back to 0 and 0.0
         * if a key is missing.
         */
        fun newInstance(minCashOut: Int, availableBalance: Double): CashOutFragment {
            val b = Bundle()
            b.putInt(MIN_CASH_OUT, minCashOut)
            b.putDouble(AVAILABLE, availableBalance)

            return CashOutFragment().also { fragment -> fragment.arguments = b }
        }
    }

    /**
     * The field is lateinit, so it must be assigned in onCreate before afterCreateView or any
     * click reaches it.
     */
    private lateinit var presenter: ICashOutContract.IPresenter
    private var minCashOut: Int = 0
    private var balanceAmount: Double = 0.0

    override fun layoutRes(): Int = R.layout.fragment_cash_out

    override fun setPresenter(presenter: ICashOutContract.IPresenter) {
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val baseActivity = activity as BaseActivity
        baseActivity.showToolbarWithDarkIcons(true)
        // Fragments run onCreate before onCreateView, so minCashOut and balanceAmount already hold
        // the argument values when these labels are filled.
        with(super.onCreateView(inflater, container, savedInstanceState)) {
            if (this != null) {
                // toInt truncates rather than rounds, so a balance of 149.99 is shown as 149.
                findViewById<TextView>(R.id.tvBalance)
                        .text = getString(R.string.label_my_balance, balanceAmount.toInt())
                findViewById<TextView>(R.id.tvMinCashOut)
                        .text = getString(R.string.profile_cash_minsum, minCashOut)
                findViewById<TextView>(R.id.tv_toolbar_title)
                        .text = getText(R.string.Profile_GetMoney_Text)
                // The top padding equals the status bar height, which keeps the toolbar content
                // below the status bar.
                findViewById<View>(R.id.clToolbar)
                        .setPadding(0, baseActivity.getStatusBarHeight(), 0, 0)
                findViewById<View>(R.id.ivBack)
                        .setOnClickListener(this@CashOutFragment)
                findViewById<View>(R.id.btnReconnect)
                        .setOnClickListener(this@CashOutFragment)
                findViewById<View>(R.id.llCashOutToMobile)
                        .setOnClickListener(this@CashOutFragment)
                findViewById<View>(R.id.llCashOutToVKPay)
                        .setOnClickListener(this@CashOutFragment)
                findViewById<View>(R.id.textView_whatIsVK)
                        .setOnClickListener(this@CashOutFragment)
            }
            return this
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is created first because presenter.onCreate below, and every later
        // callback, reads the lateinit field.
        setPresenter(CashOutPresenter(this))
        arguments?.let {
            minCashOut = it.getInt(MIN_CASH_OUT, 0)
            balanceAmount = it.getDouble(AVAILABLE, 0.0)
        }

        presenter.onCreate()
    }

    override fun afterCreateView() {
        super.afterCreateView()
        presenter.afterViewCreated()
    }

    override fun onError(error: Throwable) {
        // Only an HttpException carries an error body to parse; any other throwable leaves
        // apiError null.
        val apiError = if (error is HttpException) {
            NetworkErrorHandle.convertToApiError(error.response().errorBody())
        } else null

        // A null apiError or error name falls to the else branch, so every error except the two
        // account states shows the no-internet layout.
        when (apiError?.error?.name) {
            "user_deleted",
            "user_blocked" -> (activity as? BaseActivity)?.logOutAndShowProfileFragment()

            else -> showNoInternetLayout()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> activity?.onBackPressed()
            R.id.btnReconnect -> presenter.onBtnReconnectClick()
            R.id.llCashOutToMobile -> presenter.onMobileClick()
            R.id.llCashOutToVKPay -> presenter.onVKClick()
            R.id.textView_whatIsVK -> presenter.onWhatIsVKClick()
        }
    }

    override fun startCashOutMobileFragment(commission: Double) {
        // The commission comes from the presenter's loaded request types, and the minimum and
        // balance come from this fragment's arguments. If context is not a HomeActivity, the safe
        // cast yields null and no navigation happens.
        val frg = CashOutMobileFragment.newInstance(minCashOut, balanceAmount, commission)
        (context as? HomeActivity)?.replaceFragmentWithBackStack(R.id.rlContentContainer, frg)
    }

    override fun startCashOutVKFragment(commission: Double) {
        val frg = VKPayFragment.newInstance(minCashOut, balanceAmount, commission)
        (context as? HomeActivity)?.replaceFragmentWithBackStack(R.id.rlContentContainer, frg)
    }

    override fun startWhatIsVKFragment() {
        val fragment = AboutVKPayFragment.newInstance()
        (context as? HomeActivity)?.replaceFragmentWithBackStack(R.id.rlContentContainer, fragment)
    }

    override fun showNoInternetLayout() {
        // A layout without flNoInternet leaves the view unchanged because of the nullable lookup.
        view!!.findViewById<LinearLayout?>(R.id.flNoInternet)?.show()
    }

    override fun hideNoInternetLayout() {
        view!!.findViewById<LinearLayout?>(R.id.flNoInternet)?.hide()
    }
}
