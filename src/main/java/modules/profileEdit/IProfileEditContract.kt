/*
 * Defines the view, presenter and model roles of the profile editing screen as an MVP contract.
 * The presenter receives user actions such as saving, picking a date or gender, reconnecting and
 * logging out, and answers by calling view methods. It reaches the server only through the model,
 * whose methods return RxJava Observables for loading and saving the profile and for sending email
 * or phone confirmation.
 */
package modules.profileEdit

import java.util.Date

import raltario.IBaseModel
import raltario.IBasePresenter
import raltario.IBaseView

import network.responses.ChangeProfileResponse

import ru.norrevel.shopper.model.ChangeUserRequest
import ru.norrevel.shopper.model.Profile
import ru.norrevel.shopper.model.User

import rx.Observable

interface IProfileEditContract {

    interface IView : IBaseView<IPresenter> {
        fun showProgress()

        fun hideProgress()

        fun initUI(isEditMode: Boolean)

        fun setListeners()

        fun fillProfileData(profile: Profile)

        fun showNoInternetConnectionLayout()

        fun hideNoInternetConnectionLayout()

        fun showError(error: Throwable?)

        fun finishActivityWithResultOk()

        fun showSelectingBirthDateDialog(date: Date?)

        fun updateDateOfBirthView(date: Date)

        fun updateGenderView(gender: String)

        fun showGenderSelectDialog()

        fun removeAllErrors()

        fun showFirstNameError()

        fun showLastNameError()

        fun showPhoneNumberError()

        fun showEmailError()

        fun showGenderError()

        fun showBirthDateError()

        fun showCheckEmailDialog()

        fun showEmailUnconfirmedLabel(isShow: Boolean?)

        fun showPhoneUnconfirmedLabel(isShow: Boolean?)

        fun showLogoutConfirmDialog()

        fun logout()
    }

    interface IPresenter : IBasePresenter {
        fun onReconnectClick()

        /**
         * Takes raw form values, and gender and birth date may be null, so the presenter can
         * report a missing choice as a field error.
         */
        fun onSaveClick(firstName: String, lastName: String, phone: String, email: String, gender: User.Gender?, birthDate: Date?)

        fun onSelectBirthDateClick(date: Date?)

        fun onSelectGenderClick()

        fun onDateSelected(date: Date)

        fun onGenderSelected(gender: String)

        fun onResendEmailConfirmation()

        /**
         * Logout takes two steps: this call asks for a confirmation dialog, and onLogOutConfirmed
         * leads to the view's logout.
         */
        fun onLogOutClick()

        fun onLogOutConfirmed()
    }

    interface IModel : IBaseModel {
        fun getProfile(): Observable<Profile.ApiResult>

        fun saveProfile(user: ChangeUserRequest): Observable<ChangeProfileResponse>

        fun sendEmailConfirmation(): Observable<Void>

        fun sendPhoneConfirmation(): Observable<Void>
    }
}
