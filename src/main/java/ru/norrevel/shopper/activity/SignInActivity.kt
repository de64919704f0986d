/*
 * Signs a user in with email and password or with a token from one of three social networks, and
 * closes with RESULT_OK once the backend accepts the login. Each path ends in a retrofit call; a
 * successful response stores the returned token and refreshes device and push data. onCreate sets
 * up the social SDK callbacks before the buttons get listeners. The SDK login screens report back
 * through onActivityResult, which forwards the result to those callbacks, and they call
 * signInWithSocial. Every call is kept in callSet so onDestroy can cancel it, and the failure
 * callbacks check isCanceled before showing anything.
 */
package ru.norrevel.shopper.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import base.BaseActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKAccessTokenTracker
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError
import extensions.hideKeyboard
import extensions.onClick
import extensions.showSnackNoInternet
import java.util.HashSet
import kotlinx.android.synthetic.main.activity_sign_in.*
import network.error_handle.ServerErrorResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import ru.ok.android.sdk.Odnoklassniki
import ru.ok.android.sdk.OkListener
import ru.ok.android.sdk.util.OkAuthType
import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.interfaces.NetApi
import ui.views.AvenirNextMediumTextView
import utils.DeviceDataProvider
import utils.PushNotificationManager
import utils.ZendeskUtils

class SignInActivity : BaseActivity() {


    /**
     * Set in initSocials; onActivityResult unwraps the VK and OK handlers with !!, so initSocials
     * must run before any result arrives.
     */
    private var fbCallBackManager: CallbackManager? = null
    private var vkCallBackManager: VKCallback<VKAccessToken>? = null
    private var okCallbackManager: OkListener? = null
    private var vkAccessTokenTracker: VKAccessTokenTracker? = null
    /**
     * Set by whichever VK path reports a token first, so one VK login sends one backend request;
     * processVkSignIn clears it for each new attempt.
     */
    private var vkSignInStarted = false
    /**
     * Each enqueued auth call is added here so onDestroy can cancel it; nothing removes entries,
     * so the set grows by one per attempt.
     */
    private val callSet = HashSet<Call<*>>()

    companion object {
        // Sent as the social field of AuthSocialRequest to tell the backend which network issued
        // the token.
        const val FB_SOCIAL = "facebook"
        const val VK_SOCIAL = "vkontakte"
        const val OK_SOCIAL = "odnoklassniki"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()

        setContentView(R.layout.activity_sign_in)

        // Callbacks are created before the listeners are set, so a click can never start a social
        // login that has no handler for its result.
        initSocials()
        initUI()
        setListeners()
    }

    override fun onDestroy() {
        // Cancelling makes any pending onFailure see isCanceled and skip the snackbar, and happens
        // before super.onDestroy tears the activity down.
        callSet.forEach { it.cancel() }
        vkAccessTokenTracker?.stopTracking()
        super.onDestroy()
    }

    private fun initSocials() {
        initFbCallback()
        initVkCallback()
        initOkListener()
    }

    private fun startMainActivity() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun initUI() {
        showToolbarWithDarkIcons(true)
        val tvToolbarTitle = findViewById<AvenirNextMediumTextView>(R.id.tv_toolbar_title)
        tvToolbarTitle.text = getString(R.string.sign_in_sign_up)

        // Top padding equal to statusBarHeight moves the container's content below the status bar.
        singUpContainer.setPadding(0, statusBarHeight, 0, 0)
    }

    private fun setListeners() {

        iv_back.onClick { onBackPressed() }
        iv_close.onClick { onBackPressed() }
        tvProlems.onClick { startZenDeskActivity() }

        tvForgotPassword.onClick { startForgotPasswordActivity() }
        buttonSignIn.onClick {
            processSignIn()
        }

        ivFb.onClick {
            processFbSignIn()
        }

        ivVk.onClick {
            processVkSignIn()
        }

        ivOk.onClick {
            processOkSignIn()
        }
    }


    private fun startZenDeskActivity() {
        ZendeskUtils.startFeedbackActivity(this)
    }

    private fun startForgotPasswordActivity() {
        startActivity(Intent(applicationContext, ForgotPasswordActivity::class.java))
    }


    private fun isValidEmail(): Boolean {
        // The whole text must match the pattern, so empty input or text with extra characters
        // around an address fails.
        return Patterns.EMAIL_ADDRESS.matcher(etEmail.text).matches()
    }

    private fun isValidPassword(): Boolean {
        // Counts characters only: "12345" fails and "123456" passes.
        return etPassword.text.length >= 6
    }

    private fun processSignIn() {
        if (validateCredentials()) {
            hideKeyboard(currentFocus)

            signIn(etEmail.text.toString(), etPassword.text.toString())
        }
    }

    /**
     * Both checks run before they are combined, so every bad field is marked at once; for example,
     * a bad email with a good password shows the red email field and its error, keeps the password
     * field gray and returns false.
     */
    private fun validateCredentials(): Boolean {
        val isValidEmail = isValidEmail()
        val isValidPassword = isValidPassword()

        val emailFieldRes =
                if (isValidEmail) R.drawable.shape_rounded_gray else R.drawable.shape_rounded_red
        val passwordFieldRes =
                if (isValidPassword) R.drawable.shape_rounded_gray else R.drawable.shape_rounded_red

        etEmail.setBackgroundResource(emailFieldRes)
        etPassword.setBackgroundResource(passwordFieldRes)

        tvEmailError.visibility = if (isValidEmail) View.GONE else View.VISIBLE
        tvPasswordError.visibility = if (isValidPassword) View.GONE else View.VISIBLE

        return isValidEmail && isValidPassword
    }

    private fun showSimpleError(err: String) {
        // The ?. calls make both lines do nothing when the view is not found.
        tvErrorCode?.text = err
        tvErrorCode?.visibility = View.VISIBLE
    }

    fun hideSimpleError() {
        tvErrorCode?.text = ""
        tvErrorCode?.visibility = View.GONE
    }


    /**
     * This path never calls showProgress, yet onResponse still calls hideProgress.
     */
    private fun signIn(email: String, password: String) {
        hideSimpleError()
         val req = NetApi.AuthRequest(email,password)

        var remProv = App.instance.remoteService

         var call = remProv.service.Auth(req)

        val callback = object : retrofit2.Callback<NetApi.AuthResponse> {
            override fun onResponse(call: Call<NetApi.AuthResponse>, response: Response<NetApi.AuthResponse>) {

                // isSuccessful covers 2xx codes; body()!! throws if a successful response has no
                // body.
                if (response.isSuccessful) {
                    val settings = App.instance.settingsProvider
                    // Only the email path stores the email and password alongside the token.
                    settings.saveAuthEmailCredentials(email, password)
                    settings.saveToken(response.body()!!.token) // Save token for this user
                    DeviceDataProvider.INSTANCE.send()
                    PushNotificationManager.INSTANCE.updateLibnotifyUserInfo()
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    try {
                        // The error body is parsed into ServerErrorResponse; a missing message
                        // falls back to the wrong-credentials text, and any exception from reading
                        // or parsing shows that text through showMessage.
                        val errorResponse: ServerErrorResponse? = handleResponseFailureAsObject(response.errorBody()?.string())
                        showSimpleError(err = errorResponse?.error?.message ?: getString(R.string.label_not_correct_credentials))
                    } catch (e: Exception) {
                        showMessage(getString(R.string.label_not_correct_credentials))
                    }

                }

                hideProgress()
            }

            override fun onFailure(call: Call<NetApi.AuthResponse>, t: Throwable) {
                if (!call.isCanceled) showSnackNoInternet()
            }
        }

        // Added before enqueue, so even a call that fails at once is already tracked for
        // cancelling.
        callSet.add(call)
        call?.enqueue(callback)
    }


    private fun processFbSignIn() {
        // Opens the Facebook login; its result comes back through onActivityResult to
        // fbCallBackManager, whose onSuccess sends the token to the backend.
        LoginManager.getInstance().logInWithReadPermissions(this, mutableListOf("public_profile"))
    }

    private fun processVkSignIn() {
        vkSignInStarted = false
        // The tracker starts before login so a token change during the VK flow is seen by
        // onVKAccessTokenChanged.
        vkAccessTokenTracker?.startTracking()
        VKSdk.login(this)
    }

    private fun processOkSignIn() {
        try {
            // Any exception thrown while starting authorization shows a generic error and hides
            // the progress indicator.
            Odnoklassniki.instance.requestAuthorization(this,
                    getString(R.string.OK_Redirect_URL), OkAuthType.ANY, "VALUABLE_ACCESS", "LONG_ACCESS_TOKEN")
        } catch (e: Exception) {
            showMessage(getString(R.string.err_unknown))
            hideProgress()
        }
    }

    private fun signInWithSocial(socialToken: String, social: String) {


        hideSimpleError()
        // The progress indicator is hidden in onResponse, or in onFailure when the call was not
        // cancelled.
        showProgress()
        val req = NetApi.AuthSocialRequest(social,socialToken)
        var remProv = App.instance.remoteService

        var call = remProv.service.AuthSocial(req)
        val callback = object : retrofit2.Callback<NetApi.AuthResponse> {
            override fun onResponse(call: Call<NetApi.AuthResponse>, response: Response<NetApi.AuthResponse>) {
                if (response.isSuccessful) {
                    val settings = App.instance.settingsProvider
                    settings.saveToken(response.body()!!.token) // Save token for this user

                    DeviceDataProvider.INSTANCE.send()
                    PushNotificationManager.INSTANCE.updateLibnotifyUserInfo()

                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    try {
                        val errorResponse: ServerErrorResponse? = handleResponseFailureAsObject(response.errorBody()?.string())
                        showSimpleError(err = errorResponse?.error?.message.toString())

                    } catch (e: Exception) {
                        showMessage(getString(R.string.label_not_correct_social_credentails))

                    }
                }

                hideProgress()
            }

            override fun onFailure(call: Call<NetApi.AuthResponse>, t: Throwable) {
                if (!call.isCanceled) {
                    showSnackNoInternet()
                    hideProgress()
                }
            }
        }

        callSet.add(call)
        call?.enqueue(callback)
    }

    private fun initFbCallback() {
        fbCallBackManager = CallbackManager.Factory.create()

        LoginManager.getInstance().registerCallback(fbCallBackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                // The !! throws if the result or its access token is null.
                signInWithSocial(result?.accessToken?.token!!, FB_SOCIAL)
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException?) {
            }
        })
    }

    private fun initVkCallback() {
        vkAccessTokenTracker = object : VKAccessTokenTracker() {
            override fun onVKAccessTokenChanged(oldToken: VKAccessToken?, newToken: VKAccessToken?) {
                // Only the first non-null token of an attempt starts a sign-in; later token
                // changes are ignored until processVkSignIn clears the flag.
                if (newToken != null && !vkSignInStarted) {
                    vkSignInStarted = true
                    signInWithSocial(newToken.accessToken, VK_SOCIAL)
                }
            }

        }

        vkCallBackManager = object : VKCallback<VKAccessToken> {
            override fun onResult(res: VKAccessToken?) {
                // The tracker may already have sent this token; the flag makes the second report
                // return without a request.
                if (vkSignInStarted) return
                vkSignInStarted = true
                signInWithSocial(res?.accessToken!!, VK_SOCIAL)
            }

            override fun onError(error: VKError?) {

            }

        }
    }

    private fun initOkListener() {
        okCallbackManager = object : OkListener {
            override fun onSuccess(json: JSONObject) {
                // getString throws a JSONException if the response has no access_token field.
                signInWithSocial(json?.getString("access_token")!!, OK_SOCIAL)
            }

            override fun onError(error: String?) {

            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // VK and OK receive results only when data is non-null, while Facebook's manager receives
        // every result, including null data.
        if (data != null) {
            VKSdk.onActivityResult(requestCode, resultCode, data, vkCallBackManager!!)

            Odnoklassniki.instance.onAuthActivityResult(requestCode, resultCode, data, okCallbackManager!!)
        }

        fbCallBackManager?.onActivityResult(requestCode, resultCode, data)
    }
}
