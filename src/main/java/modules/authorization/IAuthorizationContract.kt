/*
 * Model-view-presenter contract for the sign-in screen. The view reports user and lifecycle events
 * to IPresenter, and IPresenter responds only through IView's screen commands. IModel adds nothing
 * to IBaseModel.
 */
package modules.authorization

import raltario.IBaseModel
import raltario.IBasePresenter
import raltario.IBaseView

interface IAuthorizationContract {

    interface IModel : IBaseModel {

    }

    interface IPresenter : IBasePresenter {
        fun onOpenSmsConfirmFragmentRequesting(phoneNumber: String)
        fun onShowNotificationEvent(title: String, text: String)
        fun onSignInSuccessCall()
        fun onActivityNotificationResulted()
    }

    interface IView : IBaseView<IPresenter> {
        fun initUI()
        fun startEnterPhoneNumberFragment()
        fun startSmsConfirmFragment(phoneNumber: String)
        fun showNotificationView(title: String, text: String)
        fun hideNotificationView()
        fun provideNextStep()
        fun startNotificationExplainingActivity()
    }

}
