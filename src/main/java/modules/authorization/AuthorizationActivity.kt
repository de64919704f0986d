/*
 * Hosts the sign-in screen: a phone entry fragment, then an SMS confirmation fragment, a sliding
 * notification banner, and the choice of where to go after sign-in. The activity is the passive
 * view: onCreate builds an AuthorizationPresenter, the public methods openSmsConfirmFragment,
 * showNotification and onSignInSuccess forward to it, and the presenter answers through the IView
 * overrides. After sign-in the presenter either calls provideNextStep at once or first opens the
 * notification explaining screen, whose return comes back through onActivityResult.
 * provideNextStep reads the PERFORM_NEXT extra to either restart at HomeActivity or hand RESULT_OK
 * back to the caller.
 */
package modules.authorization

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.animation.ValueAnimator
import android.support.v4.content.ContextCompat

import base.BaseActivity

import chapters.home.activity.HomeActivity

import extensions.replaceFragment
import extensions.replaceFragmentWithBackStack

import instruments.enums.PerformNext

import kotlinx.android.synthetic.main.activity_authorization.*

import modules.authorization.confirmSms.ConfirmSmsFragment
import modules.authorization.enterPhoneNumber.EnterPhoneNumberFragment

import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.NotificationExplainingActivity
import ru.norrevel.shopper.impl.App

class AuthorizationActivity : BaseActivity(), IAuthorizationContract.IView {

    private lateinit var presenter: IAuthorizationContract.IPresenter

    /**
     * PERFORM_NEXT is the intent extra key read by provideNextStep, and REQUEST_NOTIFICATION lets
     * onActivityResult recognise the explaining screen's return.
     */
    companion object {
        @JvmStatic
        val PERFORM_NEXT = "perform_next"
        @JvmStatic
        val REQUEST_NOTIFICATION = 98
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        manageUIFlags()

        setContentView(R.layout.activity_authorization)
        // The presenter must be set after setContentView, because presenter.onCreate calls back
        // initUI and startEnterPhoneNumberFragment, which touch views in the inflated layout.
        setPresenter(AuthorizationPresenter(applicationContext, this))
        presenter.onCreate()
    }

    override fun setPresenter(presenter: IAuthorizationContract.IPresenter) {
        this.presenter = presenter
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter then cancels its pending banner-hide callback, so it cannot run against a
        // destroyed view.
        presenter.onDestroy()
    }

    override fun initUI() {
        initNotificationView()
        showToolbarWithDarkIcons(true)
        // Offsets the fragment container by the status bar height so that its content starts below
        // the status bar.
        contentFrame.setPadding(0, statusBarHeight, 0, 0)
    }

    override fun onStop() {
        super.onStop()
        App.instance.settingsProvider.trackingLinks.savePromotionLinksData()
    }

    private fun initNotificationView() {
        // Adds the status bar height to the banner's existing top padding and keeps its other
        // paddings, so the banner text clears the status bar.
        llNotification.setPadding(llNotification.paddingLeft, statusBarHeight + llNotification.paddingTop, llNotification.paddingRight, llNotification.paddingBottom)
        llNotification.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.blue))
    }

    /**
     * Once sign-in succeeds, the presenter decides whether the notification explaining screen must
     * appear before provideNextStep.
     */
    fun onSignInSuccess() {
        presenter.onSignInSuccessCall()
    }

    override fun provideNextStep() {
        // Only FIRST_START and MAIN_SCREEN start HomeActivity. Any other value, and a missing
        // extra, finish with RESULT_OK. For example, PerformNext.PROFILE.id returns to the caller,
        // while MAIN_SCREEN.id restarts at home.
        if (intent.hasExtra(PERFORM_NEXT)) {
            val performNext = intent.getIntExtra(PERFORM_NEXT, 0)
            if (performNext == PerformNext.FIRST_START.id) {
                launchHomeActivity()
            } else if (performNext == PerformNext.PROFILE.id) {
                resultOkAndClose()
            } else if (performNext == PerformNext.SHOPPING_CART.id) {
                resultOkAndClose()
            } else if (performNext == PerformNext.PROMOTIONS.id) {
                resultOkAndClose()
            } else if (performNext == PerformNext.INVITE_FRIENDS.id) {
                resultOkAndClose()
            } else if (performNext == PerformNext.MAIN_SCREEN.id) {
                launchHomeActivity()
            } else {
                resultOkAndClose()
            }
        } else {
            resultOkAndClose()
        }
    }

    fun openSmsConfirmFragment(phoneNumber: String) {
        presenter.onOpenSmsConfirmFragmentRequesting(phoneNumber)
    }

    override fun startEnterPhoneNumberFragment() {
        val fragment = EnterPhoneNumberFragment()
        replaceFragment(R.id.contentFrame, fragment, fragment.tag)
    }

    override fun startSmsConfirmFragment(phoneNumber: String) {
        val fragment = ConfirmSmsFragment.newInstance(phoneNumber)
        replaceFragmentWithBackStack(R.id.contentFrame, fragment, fragment.tag)
    }

    fun showNotification(title: String, text: String) {
        presenter.onShowNotificationEvent(title, text)
    }

    override fun hideNotificationView() {
        // Slides the banner up by its measured height. It stays VISIBLE and is only moved off the
        // top edge.
        val animator : ValueAnimator = ValueAnimator.ofFloat(0f, -llNotification.measuredHeight.toFloat())
        animator.interpolator = AccelerateInterpolator()
        // At 600 ms, the slide is far shorter than the presenter's 5000 ms display delay.
        animator.duration = 600
        animator.addUpdateListener {
            val animatedValue = it.animatedValue as Float
            llNotification.translationY = animatedValue
        }
        animator.start()
    }

    override fun showNotificationView(title: String, text: String) {
        tvNotificationTitle.text = title
        tvNotificationDescription.text = text
        llNotification.visibility = View.VISIBLE
        // The text is set first, then the banner starts one banner height above its resting place
        // and slides down to zero offset.
        val animator : ValueAnimator = ValueAnimator.ofFloat(-llNotification.measuredHeight.toFloat(), 0f)
        animator.interpolator = AccelerateInterpolator()
        animator.duration = 600
        animator.addUpdateListener {
            val animatedValue = it.animatedValue as Float
            llNotification.translationY = animatedValue
        }
        animator.start()
    }

    private fun launchHomeActivity() {
        val intent = Intent(this, HomeActivity::class.java)
        // NEW_TASK with CLEAR_TASK clears the current task, this activity included, so Back cannot
        // return to sign-in.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun resultOkAndClose() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun startNotificationExplainingActivity() {
        // Started for result so that its closing, with any result code, comes back through
        // onActivityResult.
        startActivityForResult(Intent(this, NotificationExplainingActivity::class.java), REQUEST_NOTIFICATION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored, so any outcome of the explaining screen leads on to
        // provideNextStep.
        if (requestCode == REQUEST_NOTIFICATION) {
            presenter.onActivityNotificationResulted()
        }
    }

}
