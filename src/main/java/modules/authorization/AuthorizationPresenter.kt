/*
 * Drives the sign-in screen. On create it sets up the view and shows phone entry, and on sign-in
 * success it goes straight to provideNextStep or, when notification permission is missing, through
 * the explaining screen first. It is also its own Runnable, posted on a Handler to hide the banner
 * five seconds after each show.
 */
package modules.authorization

import android.content.Context
import android.os.Handler

import raltario.BasePresenter

import ru.norrevel.shopper.impl.App

class AuthorizationPresenter (private val context: Context, view: IAuthorizationContract.IView) : BasePresenter<IAuthorizationContract.IView, IAuthorizationContract.IModel>(view), IAuthorizationContract.IPresenter, Runnable {

    /**
     * The no-argument Handler binds to the creating thread's looper, which is the main thread
     * here, since the activity's onCreate creates this presenter.
     */
    private val handler: Handler = Handler()

    override fun provideModel(): IAuthorizationContract.IModel {
        return AuthorizationModel()
    }

    override fun onCreate() {
        super.onCreate()
        view.initUI()
        view.startEnterPhoneNumberFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(this)
    }

    override fun onOpenSmsConfirmFragmentRequesting(phoneNumber: String) {
        view.startSmsConfirmFragment(phoneNumber)
    }

    override fun onShowNotificationEvent(title: String, text: String) {
        view.showNotificationView(title, text)
        // Cancelling first restarts the countdown, so a banner shown at 0 s and again at 3 s hides
        // at 8 s, not 5 s.
        handler.removeCallbacks(this)
        handler.postDelayed(this, 5000)
    }

    override fun run() {
        view.hideNotificationView()
    }

    override fun onSignInSuccessCall() {
        if (App.instance.settingsProvider.isNotificationPermissionProvided) {
            view.provideNextStep()
        } else {
            view.startNotificationExplainingActivity()
        }
    }

    override fun onActivityNotificationResulted() {
        view.provideNextStep()
    }

}
