/*
 * Defines the SMS confirmation step. The view reports the entered pin or a resend request to the
 * presenter. The model returns RxJava Observables wrapping Retrofit responses for sending the SMS,
 * both cash-out kinds and phone confirmation.
 */
package modules.cashOut.smsConfirmation

import android.support.annotation.StringRes

import raltario.IBaseModel
import raltario.IBasePresenter
import raltario.IBaseView

import retrofit2.Response

import ru.norrevel.shopper.model.Profile

import rx.Observable

interface ISmsConfirmationContract {

    interface IView : IBaseView<ISmsConfirmationContract.IPresenter> {

        fun initUI()
        fun setListeners()

        /**
         * Takes a string resource id, not text.
         */
        fun showToast(@StringRes stringRes: Int)
        fun showSuccessDialog()
        fun showProgress()
        fun hideProgress()
        fun showError(error: String)
        fun hideError()

        fun showNoInternetError()

        fun showSuccessResend()
    }

    interface IPresenter : IBasePresenter {

        fun onCashOutClick(pin: String)
        fun onResendSmsClick()
    }

    interface IModel : IBaseModel {

        fun sendSmsForCashOut(): Observable<Response<Profile.ApiResult>>

        fun cashOutMobile(amount: Int,
                          phoneNumber: String,
                          pin: String): Observable<Response<Profile.ApiResult>>

        /**
         * The Void body means callers can only read the status and headers.
         */
        fun cashOutVK(amount: Int, userId: String, pin: String): Observable<Response<Void>>

        fun confirmPhone(pin: String): Observable<Any>
    }
}
