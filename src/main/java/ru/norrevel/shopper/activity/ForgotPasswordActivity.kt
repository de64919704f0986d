/*
 * Lets a user request a password reset by email. The back arrow and the send button are wired in
 * setListeners. performSending first validates the address against Android's EMAIL_ADDRESS
 * pattern, marking the field red and showing an error text when it fails. Otherwise it posts a
 * recovery request while showing progress. Success opens a dialog whose button closes the screen;
 * an HTTP or network failure shows the error through App.
 */
package ru.norrevel.shopper.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Patterns
import android.view.View

import base.BaseActivity

import extensions.onClick

import kotlinx.android.synthetic.main.activity_forgot_password.*

import network.ShopperNetApiClient

import okhttp3.ResponseBody

import retrofit2.Call

import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.interfaces.NetApi

import rx.android.schedulers.AndroidSchedulers

class ForgotPasswordActivity : BaseActivity() {

    private var call: Call<ResponseBody>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()
        setContentView(R.layout.activity_forgot_password)
        showToolbarWithDarkIcons(true)
        initToolbar()
        setListeners()
    }

    private fun initToolbar() {
        forgotPasswordContent.setPadding(0, getStatusBarHeight(), 0, 0)
        tv_toolbar_title.text = getString(R.string.label_forgot_password)
    }

    private fun setListeners() {
        iv_back.onClick { onBackPressed() }
        btnSend.onClick { performSending() }
    }

    private fun isValidEmail(): Boolean {
        // matches() needs the whole field to fit the pattern, so a trailing space, for example,
        // makes an otherwise valid address fail.
        return Patterns.EMAIL_ADDRESS.matcher(etEmail.text).matches()
    }

    private fun performSending() {
        if (validateEmail()) {
            showProgress()
            // The request sends the field text as typed, the same text that validateEmail just
            // checked.
            manageSubscription(ShopperNetApiClient.postPasswordRecovery(NetApi.PasswordRecoveryRequest(etEmail.text.toString()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                if (it.isSuccessful) {
                                    showSuccessDialog()
                                } else {
                                    // For an unsuccessful HTTP code, the shown text is the
                                    // response's status message, such as the reason phrase of a
                                    // 404.
                                    App.instance.ShowError(this, it.message())
                                }
                                // Progress is hidden after either branch runs, so it closes on
                                // both success and HTTP error.
                                hideProgress()
                            },
                            {
                                hideProgress()
                                it.printStackTrace()
                                // A Throwable's message can be null, so toString, which includes
                                // the exception class, is shown instead.
                                App.instance.ShowError(this, it.message ?: it.toString())
                            }
                    ))
        }
    }

    private fun showSuccessDialog() {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.label_new_password))
                .setMessage(getString(R.string.message_password_instruction))
                .setPositiveButton(getString(R.string.action_close)) { dialog, _ ->
                    dialog.dismiss()
                    // The screen closes only after the user dismisses the instructions, and finish
                    // returns to the previous activity.
                    finish()
                }
                .show()
    }

    private fun validateEmail(): Boolean {
        val isValid = isValidEmail()
        // Both the border and the error text are set on every call, so correcting the address
        // clears the red state on the next send.
        etEmail.setBackgroundResource(if (isValid) R.drawable.shape_rounded_gray else R.drawable.shape_rounded_red)
        tvEmailError.visibility = if (isValid) View.GONE else View.VISIBLE
        return isValid
    }
}
