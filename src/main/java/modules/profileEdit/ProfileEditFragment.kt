/*
 * Implements the view side of a profile form that runs in two modes: editing an existing profile,
 * or filling it in before a cash-out. The presenter is built in onCreate from the edit-mode flag
 * in the arguments, is started once the view exists and is stopped when the view is destroyed.
 * Clicks read the current field text and hand it to the presenter, which calls back here to fill
 * data, show dialogs and field errors, or finish the activity with a result code. Gender and birth
 * date are held only as displayed text and are parsed back from it when needed.
 */
package modules.profileEdit

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import base.BaseActivity
import base.BaseFragment

import chapters.profile.ProfileFragmentNew

import extensions.hide
import extensions.log
import extensions.show

import java.text.DateFormat
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_profile_edit.*

import network.error_handle.NetworkErrorHandle

import retrofit2.HttpException

import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.impl.AppAlertDialogBuilder
import ru.norrevel.shopper.model.Profile
import ru.norrevel.shopper.model.User

class ProfileEditFragment : BaseFragment(), IProfileEditContract.IView {

    /**
     * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: IProfileEditContract.IPresenter

    override fun setPresenter(presenter: IProfileEditContract.IPresenter) {
        this.presenter = presenter
    }

    /**
     * The presenter is started only after the view exists, so callbacks that touch this fragment's
     * widgets find them in place.
     */
    override fun afterCreateView() {
        super.afterCreateView()

        presenter.onCreate()
    }


    /**
     * Paired with the view lifecycle rather than the fragment's; a recreated view calls
     * presenter.onCreate again on the same presenter.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter.onDestroy()
    }

    /**
     * Throws if the fragment was created without arguments, so newInstance is the expected way to
     * build it; a missing key reads as false.
     */
    private fun getEditModeValue(): Boolean {
        return arguments!!.getBoolean(ARG_IS_EDIT_MODE, false)
    }

    /**
     * The fragment is attached by onCreate, so context is non-null here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setPresenter(ProfileEditPresenter(
                getEditModeValue(),
                context!!,
                this))
    }

    /**
     * Edit mode changes the save label and hides the two descriptions; otherwise the logout button
     * is hidden. Either way the top padding equals the status bar height, which requires the host
     * activity to be a BaseActivity or the cast throws.
     */
    override fun initUI(isEditMode: Boolean) {
        if (isEditMode) {
            tv_toolbar_title.text = getString(R.string.label_edit_profile)
            btnSave.text = getString(R.string.Button_ProfileEdit_Save)
            tvHeaderDescription.hide()
            tvSmsDescription.hide()
        } else {
            tv_toolbar_title.text = getString(R.string.cash_out_profile_title)
            btn_logout.hide()
        }

        parentLayout.setPadding(0, (activity as BaseActivity).statusBarHeight, 0, 0)
    }

    override fun setListeners() {
        iv_back.setOnClickListener { activity?.onBackPressed() }

        btnReconnect.setOnClickListener { presenter.onReconnectClick() }

        etGender.setOnClickListener { presenter.onSelectGenderClick() }

        // Passes the date currently shown, or null if the field is empty or unparseable, so the
        // picker can open on it.
        etBirthday.setOnClickListener { presenter.onSelectBirthDateClick(getDateFromBirthDateView()) }

        btn_logout.setOnClickListener {
            presenter.onLogOutClick()
        }

        btnSave.setOnClickListener {
            val firstName = etFirstName.text.toString()
            val lastName = etLastName.text.toString()
            // The phone is read from its display text, which includes the "+7 " prefix added in
            // fillProfileData.
            val phone = tvProfileEditPhone.text.toString()
            val email = etEmail.text.toString()
            presenter.onSaveClick(firstName, lastName, phone, email, getGenderFromGenderView(), getDateFromBirthDateView())
        }
    }

    /**
     * Only an exact match with one of the two localized labels gives a gender; empty or any other
     * text gives null.
     */
    private fun getGenderFromGenderView(): User.Gender? {
        return when (etGender.text.toString()) {
            getString(R.string.Gender_Male) -> User.Gender.male
            getString(R.string.Gender_Female) -> User.Gender.female
            else -> null
        }
    }

    /**
     * Parses the field with the Russian long date format; an empty field or text in another format
     * throws ParseException and yields null.
     */
    private fun getDateFromBirthDateView(): Date? {
        val dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale("ru"))
        return try {
            dateFormat.parse(etBirthday.text.toString())
        } catch (e: ParseException) {
            null
        }
    }

    override fun showNoInternetConnectionLayout() {
        flNoInternet.show()
    }

    override fun hideNoInternetConnectionLayout() {
        flNoInternet.hide()
    }

    /**
     * Null is treated the same as false.
     */
    override fun showPhoneUnconfirmedLabel(isShow: Boolean?) {
        if (isShow == true)
            labelPhoneUnconfirmed.visibility = View.VISIBLE
        else
            labelPhoneUnconfirmed.visibility = View.GONE
    }

    /**
     * The dialog ignores back presses and outside touches, so the close button is its only exit.
     * The message needs a stored profile, since profile!! throws without one.
     */
    override fun showCheckEmailDialog() {
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_email_not_confirmed)
        }

        val closeButton = dialog.findViewById<View>(R.id.btn_close) as Button
        val tvEmailNotConfirmed = dialog.findViewById<View>(R.id.tvEmailNotConfirmed) as TextView

        closeButton.setOnClickListener {
            dialog.cancel()
        }

        tvEmailNotConfirmed.text = getString(R.string.dialog_email_confirmation_send_succsessfull,
                App.instance.settingsProvider.profile!!.unconfirmed_email)

        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        // A transparent window background lets the dialog layout's own shape show.
        dialog.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT))

        dialog.show()
    }

    override fun showEmailUnconfirmedLabel(isShow: Boolean?) {
        if (isShow == true) {
            // Clicking the link part of the label asks the presenter to resend the confirmation
            // email.
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    presenter.onResendEmailConfirmation()
                }
            }
            // Without LinkMovementMethod the TextView would not deliver clicks to the
            // ClickableSpan.
            labelEmailUnconfirmed.movementMethod = LinkMovementMethod.getInstance()
            val linkText = getString(R.string.cash_out_profile_send_confirmation_message_again)
            val fullMessage = getString(R.string.cash_out_profile_email_unconfirmed, linkText)
            val spannableString = SpannableStringBuilder(fullMessage)
            // The link span runs from the first occurrence of the link text to the
            // end of the message. An empty link string would span the whole message.
            spannableString.setSpan(clickableSpan,
                    fullMessage.indexOf(linkText),
                    fullMessage.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val spannable = spannableString.toString()
            log(spannable, "spannable")
            labelEmailUnconfirmed.text = spannableString
            labelEmailUnconfirmed.visibility = View.VISIBLE
        } else
            labelEmailUnconfirmed.visibility = View.GONE
    }

    /**
     * The email field falls back to the unconfirmed address. For a non-blank phone the first
     * character is dropped and "+7 " is prefixed, e.g. "79991234567" becomes "+7 9991234567"; a
     * null or blank phone shows empty.
     */
    override fun fillProfileData(profile: Profile) {
        val email = profile.email ?: profile.unconfirmed_email
        var formattedPhone = ""
        val phone = profile.phone
        if (phone != null && !phone.isBlank())
            formattedPhone = "+7 ${phone.substring(1, phone.length)}"
        var gender = ""
        if (profile.gender != null)
            gender = if (profile.gender == User.Gender.male)
                getString(R.string.Gender_Male)
            else
                getString(R.string.Gender_Female)
        etEmail.setText(email)
        // Added after setText, so the initial fill does not trigger it. The unconfirmed label
        // stays visible only while the text equals the unconfirmed address exactly.
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                showEmailUnconfirmedLabel(profile.unconfirmed_email != null && s.toString() == profile.unconfirmed_email)
            }
        })
        etGender.setText(gender)
        etFirstName.setText(profile.first_name)
        etLastName.setText(profile.last_name)
        tvProfileEditPhone.setText(formattedPhone)
        tvProfileEditPhone.setHint(R.string.title_phone)
        // A null birth date leaves the field empty, which getDateFromBirthDateView later reads as
        // null.
        etBirthday.setText(
                if (profile.date_of_birth != null)
                    App.instance.getDateText(profile.date_of_birth, 0)
                else
                    null
        )

        // A confirmed email is locked against editing.
        if (profile.isEmailConfirmed()) {
            etEmail.disableClick()
        }
        // && binds tighter than ||, so the phone is locked when a non-blank phone exists, or
        // always in edit mode.
        if (phone != null && !phone.isBlank() || getEditModeValue()) {
            tvProfileEditPhone.disableClick()
        }
    }

    /**
     * Only an HTTP error whose body names user_deleted or user_blocked ends the activity with
     * RESULT_CODE_DELETED. Every other error, including null, shows the no-connection layout.
     */
    override fun showError(error: Throwable?) {
        if (error is HttpException) {
            val errorResponse = NetworkErrorHandle.convertToApiError(error.response().errorBody())
            val errorCode = errorResponse?.error?.name
            when (errorCode) {
                "user_deleted", "user_blocked" -> {
                    activity?.setResult(ProfileFragmentNew.RESULT_CODE_DELETED)
                    activity?.finish()
                    return
                }
            }
        }
        showNoInternetConnectionLayout()
    }

    /**
     * Removes clicks and focus so the field cannot be edited by touch or keyboard.
     */
    private fun EditText.disableClick() {
        isClickable = false
        isFocusable = false
        isLongClickable = false
        isFocusableInTouchMode = false
    }

    override fun updateDateOfBirthView(date: Date) {
        etBirthday.setText(App.instance.getDateText(date, 0))
        etBirthday.error = null
    }

    /**
     * The picker opens on the given date or on today. The listener writes into the same calendar,
     * so the time of day sent to the presenter is kept from that starting value.
     */
    override fun showSelectingBirthDateDialog(date: Date?) {
        val calendar = Calendar.getInstance()
        if (date != null) calendar.time = date
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val dob = DatePickerDialog(context, R.style.AlertDialogTheme,
                DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
                    calendar.set(selectedYear, selectedMonth, selectedDay)
                    presenter.onDateSelected(calendar.time)
                }, year, month, day)

        // Users must be at least 18 years old
        val maxDateCalendar = Calendar.getInstance()
        // The newest selectable date is the current day and time, minus 18 years.
        maxDateCalendar[Calendar.YEAR] = maxDateCalendar[Calendar.YEAR] - 18
        dob.datePicker.maxDate = maxDateCalendar.timeInMillis

        dob.show()
    }

    override fun updateGenderView(string: String) {
        etGender.setText(string)
        etGender.error = null
    }

    /**
     * Each option sends its localized label to the presenter and closes the dialog; cancel only
     * dismisses it.
     */
    override fun showGenderSelectDialog() {
        val selectGenderView = android.view.View.inflate(context, R.layout.view_gender, null)
        val dialog = AppAlertDialogBuilder(activity)
                .setNegativeButton(R.string.Dialog_Gender_Cancel, { dialog, _ -> dialog.dismiss() })
                .setTitle(R.string.Dialog_Gender_Title)
                .setView(selectGenderView)
                .show()
        selectGenderView.findViewById<View>(R.id.tv_gender_male).setOnClickListener {
            val male = getString(R.string.Gender_Male)
            presenter.onGenderSelected(male)
            dialog.dismiss()
        }
        selectGenderView.findViewById<View>(R.id.tv_gender_female).setOnClickListener {
            val female = getString(R.string.Gender_Female)
            presenter.onGenderSelected(female)
            dialog.dismiss()
        }
    }

    /**
     * Required-field errors use the default message from showError; only the email error supplies
     * its own text.
     */
    override fun showFirstNameError() {
        showError(etFirstName, tvNameError)
    }

    override fun showLastNameError() {
        showError(etLastName, tvSurnameError)
    }

    override fun showPhoneNumberError() {
        showError(tvProfileEditPhone, tvPhoneError)
    }

    override fun showEmailError() {
        showError(etEmail, tvEmailError, getString(R.string.Error_Email_Wrong))
    }

    override fun showGenderError() {
        showError(etGender, tvGenderError)
    }

    override fun showBirthDateError() {
        showError(etBirthday, tvDobError)
    }

    /**
     * Marks the field with a red background and shows the message below it. hideError undoes both.
     */
    private fun showError(targetEditText: EditText,
                          targetTextView: TextView,
                          error: String? = getString(R.string.Error_EditText_Null)) {
        targetEditText.setBackgroundResource(R.drawable.shape_rounded_red)
        targetTextView.text = error
        targetTextView.show()
    }

    private fun hideError(targetEditText: EditText,
                          targetTextView: TextView) {
        targetEditText.setBackgroundResource(R.drawable.shape_rounded_gray)
        targetTextView.hide()
    }

    /**
     * The positive button alone notifies the presenter; the negative button does nothing beyond
     * the dialog closing itself.
     */
    override fun showLogoutConfirmDialog() {
        AppAlertDialogBuilder(activity)
                .setTitle(R.string.Dialog_Exit_Title)
                .setMessage(R.string.Dialog_Exit_Message)
                .setPositiveButton(R.string.Dialog_Exit_Positive, { _, _ ->
                    presenter.onLogOutConfirmed()
                })
                .setNegativeButton(R.string.Dialog_Exit_Negative, { _, _ -> })
                .show()
    }


    /**
     * Hands the logout outcome to the caller through the result code before finishing.
     */
    override fun logout() {
        activity?.setResult(ProfileFragmentNew.RESULT_CODE_LOGOUT)
        activity?.finish()
    }

    override fun finishActivityWithResultOk() {
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    /**
     * Resets all six fields to the gray, error-free state, undoing each showError pairing.
     */
    override fun removeAllErrors() {
        hideError(etFirstName, tvNameError)
        hideError(etLastName, tvSurnameError)
        hideError(tvProfileEditPhone, tvPhoneError)
        hideError(etEmail, tvEmailError)
        hideError(etGender, tvGenderError)
        hideError(etBirthday, tvDobError)
    }

    override fun layoutRes() = R.layout.fragment_profile_edit

    companion object {
        private const val ARG_IS_EDIT_MODE = "arg_is_edit_mode"

        /**
         * The only shown place that stores the edit-mode flag that getEditModeValue reads.
         */
        fun newInstance(isEditMode: Boolean): ProfileEditFragment {
            val args = Bundle()
            val fragment = ProfileEditFragment()
            args.putBoolean(ARG_IS_EDIT_MODE, isEditMode)
            fragment.arguments = args
            return fragment
        }
    }
}
