/*
 * Drives the profile editing screen: on creation it prepares the view and loads the profile, then
 * turns user actions into validation, model calls and view updates. Each network call runs on a
 * new thread and delivers to the Android main thread, and its subscription is passed to
 * addSubscription. A loaded or saved profile is stored in the settings provider before the screen
 * reacts to it. The isEditMode flag decides whether confirmation labels appear and whether saving
 * may request phone confirmation before the screen closes.
 */
package modules.profileEdit

import android.content.Context
import android.util.Patterns

import extensions.isValidEmail
import extensions.log

import java.util.Date

import raltario.BasePresenter

import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.ChangeUserRequest
import ru.norrevel.shopper.model.Profile
import ru.norrevel.shopper.model.User

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ProfileEditPresenter(private val isEditMode: Boolean, private val context: Context, view: IProfileEditContract.IView) :
        BasePresenter<IProfileEditContract.IView, IProfileEditContract.IModel>(view),
        IProfileEditContract.IPresenter {

    override fun provideModel(): IProfileEditContract.IModel {
        return ProfileEditModel(context)
    }

    override fun onCreate() {
        super.onCreate()
        view.initUI(isEditMode)
        view.setListeners()
        loadProfile()
    }

    private fun loadProfile() {
        // Errors reach the view through doOnError. The empty error callback in subscribe stops
        // RxJava from throwing OnErrorNotImplementedException. doOnTerminate hides the progress
        // after either outcome.
        val subscription = model.getProfile()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showProgress() }
                .doOnTerminate { view.hideProgress() }
                .doOnNext {
                    // Caches the fetched profile in app settings before the view is filled and the
                    // labels are set.
                    App.instance.settingsProvider.setProfile(it.profile)
                    view.fillProfileData(it.profile)
                    checkProfileConfirmation(it.profile)
                }
                .doOnError { view.showError(it) }
                .subscribe({}, {})

        addSubscription(subscription)
    }

    private fun checkProfileConfirmation(profile: Profile) {
        if (isEditMode) {
            // The phone label appears only for an existing phone number that is not confirmed, so
            // an empty phone hides it.
            view.showPhoneUnconfirmedLabel(!profile.isPhoneConfirmed() && !profile.phone.isNullOrEmpty())
            // The email label needs an unconfirmed state and a pending unconfirmed_email that
            // passes isValidEmail. A null unconfirmed_email makes the comparison false and hides
            // the label.
            view.showEmailUnconfirmedLabel(!profile.isEmailConfirmed() && profile.unconfirmed_email?.isValidEmail() == true)
        }
    }

    override fun onReconnectClick() {
        view.hideNoInternetConnectionLayout()
        loadProfile()
    }

    override fun onSelectBirthDateClick(date: Date?) {
        view.showSelectingBirthDateDialog(date)
    }

    override fun onSelectGenderClick() {
        view.showGenderSelectDialog()
    }

    override fun onDateSelected(date: Date) {
        view.updateDateOfBirthView(date)
    }

    override fun onGenderSelected(gender: String) {
        view.updateGenderView(gender)
    }

    override fun onSaveClick(firstName: String, lastName: String, phone: String, email: String, gender: User.Gender?, birthDate: Date?) {
        // Clears earlier field errors so only this attempt's failures stay visible.
        view.removeAllErrors()
        if (validateData(firstName, lastName, phone, email, gender, birthDate)) {
            val updatedUser = ChangeUserRequest()
            with(updatedUser.user) {
                this.first_name = firstName
                this.last_name = lastName
                // Strips the plus and every other non-digit, so "+1 (23) 4-5" is sent as "12345".
                // Validation checked the length before stripping.
                this.phone = phone.replace("+", "").replace("[^\\d]".toRegex(), "")
                this.email = email
                this.gender = gender
                this.date_of_birth = birthDate
            }
            val subscription = model.saveProfile(updatedUser)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { view.showProgress() }
                    .doOnNext {
                        App.instance.settingsProvider.setProfile(it.profile)
                        // Outside edit mode, an unconfirmed phone triggers a confirmation request,
                        // and the screen closes only after that call emits.
                        if (isEditMode || it.profile?.isPhoneConfirmed()!!) {
                            view.hideProgress()
                            view.finishActivityWithResultOk()
                        } else {
                            requestPhoneConfirmation()
                        }
                    }
                    .doOnError { view.showError(it) }
                    .subscribe({}, {})

            addSubscription(subscription)
        }
    }

    override fun onResendEmailConfirmation() {
        // On success the check-email dialog opens; on failure the stack trace is logged and the
        // error is shown.
        val subscription = model.sendEmailConfirmation()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    view.showCheckEmailDialog()
                    log("email resend successful", "ResendEmail")
                }
                .doOnError {
                    log("error" + it.stackTrace.joinToString("\n"))
                    view.showError(it)
                }
                .subscribe({}, {})

        addSubscription(subscription)

    }

    private fun requestPhoneConfirmation() {

        val subscription = model.sendPhoneConfirmation()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    view.hideProgress()
                    view.finishActivityWithResultOk()
                }
                .doOnError { view.showError(it) }
                .subscribe({}, {})

        addSubscription(subscription)
    }


    override fun onLogOutConfirmed() {
        view.logout()
    }

    /**
     * The checks run without an early return, so every invalid field shows its error at once. The
     * phone must be exactly 17 characters before stripping, and the email must be non-blank and
     * match Patterns.EMAIL_ADDRESS.
     */
    private fun validateData(firstName: String, lastName: String, phone: String, email: String, gender: User.Gender?, birthDate: Date?): Boolean {
        var isValid = true
        if (firstName.isBlank()) {
            view.showFirstNameError()
            isValid = false
        }
        if (lastName.isBlank()) {
            view.showLastNameError()
            isValid = false
        }
        if (phone.length != 17) {
            view.showPhoneNumberError()
            isValid = false
        }
        if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            view.showEmailError()
            isValid = false
        }
        if (gender == null) {
            view.showGenderError()
            isValid = false
        }
        if (birthDate == null) {
            view.showBirthDateError()
            isValid = false
        }

        return isValid
    }

    /**
     * The first logout step only opens the confirmation dialog; onLogOutConfirmed then calls the
     * view's logout.
     */
    override fun onLogOutClick() {
        view.showLogoutConfirmDialog()
    }

}
