/*
 * Runs each account flow through the app's real screens from home: phone sign-up, e-mail and
 * social sign-in, password recovery, profile and history, editing, logout and invites. Each flow
 * is checked against the settings and the requests the server recorded. Screens do not start each
 * other here. follow takes the next activity a caller started, and deliverResult hands a finished
 * screen's result back to its caller. Because of that, each step finishes one screen before the
 * next begins. The After hook signs out of the VK, Facebook and OK SDKs, whose tokens survive
 * between tests.
 */
package modules.authorization

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import chapters.home.activity.HomeActivity
import chapters.profile.ProfileFragmentNew
import chapters.qr_codes.QrScannerActivity
import com.facebook.FacebookActivity
import com.facebook.login.LoginManager
import com.vk.sdk.VKSdk
import com.vk.sdk.VKServiceActivity
import instruments.deeplinks.LinkParams
import modules.authorization.confirmSms.ConfirmSmsFragment
import modules.profileEdit.ProfileEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.CustomWebActivity
import ru.norrevel.shopper.activity.DetailCheckActivity
import ru.norrevel.shopper.activity.DetailRefusedCheckActivity
import ru.norrevel.shopper.activity.ForgotPasswordActivity
import ru.norrevel.shopper.activity.HowItWorksActivity
import ru.norrevel.shopper.activity.InviteFriendsActivity
import ru.norrevel.shopper.activity.NotificationExplainingActivity
import ru.norrevel.shopper.activity.SignInActivity
import ru.norrevel.shopper.fragments.ProfileNotAuthorizedFragment
import ru.norrevel.shopper.model.Notification
import ru.ok.android.sdk.Odnoklassniki
import ru.ok.android.sdk.OkAuthActivity
import testing.AppTest

/** The account jobs, each from the app's start against the stand-in server. */
class AccountJobsTest : AppTest() {

    /** The social SDKs keep their tokens in statics, which outlive the test's App: signed out, as the app's logout does. */
    @After
    fun signOutOfTheSocialSdks() {
        VKSdk.logout()
        LoginManager.getInstance().logOut()
        Odnoklassniki.instance.clearTokens()
    }

    @Test
    fun signUpByPhoneFromTheScanTab() {
        // Stored deep-link parameters and an inviter, user "1", are set before sign-up. They later
        // lead to one click-tracking call and an invitation notice for the inviter.
        settings.trackingLinks.setUserFromDeepLinkLastParams(LinkParams("2", "1", null))
        settings.trackingLinks.setUserInvitedById("1")
        val home = startHome()
        // Tab 1 is the scan tab, which needs an account, so it opens the authorization screen.
        tapTab(home, 1)
        val auth = follow<AuthorizationActivity>(home)
        // Ten digits are typed; the server keys codes by the number with a leading 7.
        typePhone(auth, "9031112233")
        tap(auth.findViewById(R.id.buttonNext))
        waitFor("the code screen") { auth.supportFragmentManager.findFragmentById(R.id.contentFrame) is ConfirmSmsFragment }
        tap(auth.findViewById(R.id.resendPassword))
        // The resend counts as a second SMS and shows the sent-again notice.
        waitFor("the code sent again") { server.sms().size == 2 && auth.findViewById<View>(R.id.llNotification)!!.isShown }
        tap(auth.findViewById(R.id.labelAgreement))
        assertEquals(CustomWebActivity::class.java.name, nextStarted().component!!.className)
        tap(auth.findViewById(R.id.problemSignIn))
        assertEquals(CustomWebActivity::class.java.name, nextStarted().component!!.className)

        val code = server.lastSmsCode("79031112233")!!
        // Any code but the real one is picked: a real "0000" gets "1111", any other real code gets
        // "0000".
        typePin(auth, if (code == "0000") "1111" else "0000")
        waitFor("the wrong-code error") { auth.findViewById<TextView>(R.id.tvErrorCode)!!.isShown }
        assertEquals("Неверный код из SMS", text(auth, R.id.tvErrorCode))
        assertNull(settings.token)

        // the code is taken but the profile fails: still signed out, the inviter kept for a new code
        server.failNext("/api/v2/profile", 500)
        typePin(auth, code)
        // The code is accepted but the profile request fails once, so the error text shows and no
        // token is stored.
        waitFor("the profile error") { text(auth, R.id.tvErrorCode) == "Сервер временно недоступен" }
        assertNull(settings.token)
        assertEquals("1", settings.trackingLinks.getInvitedByUserId())
        // The inviter is still stored, and a fresh code makes the third SMS.
        tap(auth.findViewById(R.id.resendPassword))
        waitFor("a new code") { server.sms().size == 3 }

        typePin(auth, server.lastSmsCode("79031112233")!!)
        waitFor("the notification explainer") { peekStarted() == NotificationExplainingActivity::class.java.name }
        assertEquals("79031112233", settings.profile!!.phone)
        val userId = settings.profile!!.id
        // The device call, the push user and the click tracking all follow the sign-in
        // asynchronously, so they are awaited together.
        waitFor("the device data, the push user, the deep-link click") {
            server.devices().size == 1 && settings.libNotifyUserInfo?.id == userId && server.clickTrackings().size == 1
        }
        assertEquals(userId, server.devices()[0]["user_id"].asString)
        assertEquals("1", server.clickTrackings()[0]["promotion_id"].asString)
        assertTrue(server.notifications("ivan@example.com")[0].toString().contains("приглашение"))

        val explainer = follow<NotificationExplainingActivity>(auth)
        // Postponing leaves the permission unset and sends no new device data, so exactly one
        // device call remains.
        tap(explainer.findViewById(R.id.btn_postpone))
        deliverResult(auth, explainer)
        assertFalse(settings.isNotificationPermissionProvided)
        assertTrue(auth.isFinishing)
        // The sign-up started from the scan tab, so home goes on to the QR scanner.
        deliverResult(home, auth)
        assertEquals(QrScannerActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(1, server.devices().size)
    }

    @Test
    fun signInByEmailFromTheSignedOutProfileTab() {
        val home = startHome()
        // Tab 2 with no account shows the signed-out profile with its how-it-works and sign-in
        // buttons.
        tapTab(home, 2)
        tap(home.findViewById(R.id.btn_how_it_works))
        assertEquals(HowItWorksActivity::class.java.name, nextStarted().component!!.className)
        tap(home.findViewById(R.id.btn_sign_in))
        val auth = follow<AuthorizationActivity>(home)
        tap(auth.findViewById(R.id.signIn))
        val signIn = follow<SignInActivity>(auth)

        type(signIn, R.id.etEmail, "ivan@example.com")
        type(signIn, R.id.etPassword, "secret999")
        tap(signIn.findViewById(R.id.buttonSignIn))
        // The wrong password's error text comes from the server, so the test waits for it.
        waitFor("the server's message") { signIn.findViewById<TextView>(R.id.tvErrorCode)!!.isShown }
        assertEquals("Неверный e-mail или пароль", text(signIn, R.id.tvErrorCode))
        type(signIn, R.id.etPassword, "secret123")
        tap(signIn.findViewById(R.id.buttonSignIn))
        // A successful sign-in finishes its own screen, and its result still has to be delivered
        // to the authorization screen.
        waitFor("the sign-in") { signIn.isFinishing }
        assertTrue(settings.token != null)
        deliverResult(auth, signIn)

        val explainer = follow<NotificationExplainingActivity>(auth)
        // Confirming stores the permission and sends device data with allowed 1 for user "1".
        tap(explainer.findViewById(R.id.btn_confirm))
        waitFor("the device data with notifications allowed") {
            server.devices().any { it["push_notifications_allowed"].asInt == 1 && it["user_id"].asString == "1" }
        }
        assertTrue(settings.isNotificationPermissionProvided)
        waitFor("the push user") { settings.libNotifyUserInfo?.id == "1" }
        deliverResult(auth, explainer)
        deliverResult(home, auth)
        // Once both results are delivered, home shows the signed-in profile.
        assertTrue(content(home) is ProfileFragmentNew)
    }

    @Test
    fun socialSignInThroughTheSdks() {
        val (_, auth, vkSignIn) = openSignIn()
        tap(vkSignIn.findViewById(R.id.ivVk))
        val vk = follow<VKServiceActivity>(vkSignIn)
        // the VK sign-in page sends its web view to the blank page with the token of the VK account
        redirect(ShadowDialog.getLatestDialog(), "https://oauth.vk.com/blank.html#access_token=vk-10001&user_id=10001&expires_in=0")
        deliverResult(vkSignIn, vk)
        waitFor("the VK sign-in") { vkSignIn.isFinishing && server.devices().size == 1 }
        // The server maps this VK account to the existing user "1". Each social sign-in adds
        // exactly one device call.
        assertEquals("1", server.devices()[0]["user_id"].asString)

        tap(auth.findViewById(R.id.signIn))
        val okSignIn = follow<SignInActivity>(auth)
        tap(okSignIn.findViewById(R.id.ivOk))
        val ok = follow<OkAuthActivity>(okSignIn)
        // The OK SDK's page sits in its own activity and returns on the app's custom scheme.
        redirect(ok, "okauth://ok1234567890#access_token=ok-20002&session_secret_key=s&expires_in=0")
        deliverResult(okSignIn, ok)
        waitFor("the OK sign-in") { okSignIn.isFinishing && server.devices().size == 2 }
        assertIdentity("odnoklassniki", "ok-20002")

        // The Facebook SDK checks for this permission before its login starts.
        grant(Manifest.permission.INTERNET)
        tap(auth.findViewById(R.id.signIn))
        val fbSignIn = follow<SignInActivity>(auth)
        tap(fbSignIn.findViewById(R.id.ivFb))
        val fb = follow<FacebookActivity>(fbSignIn)
        // the signed request carries {"user_id":"30003"}
        redirect(ShadowDialog.getLatestDialog(), "fbconnect://success#access_token=fb-30003&expires_in=0&signed_request=x.eyJ1c2VyX2lkIjoiMzAwMDMifQ")
        deliverResult(fbSignIn, fb)
        waitFor("the Facebook sign-in") { fbSignIn.isFinishing && server.devices().size == 3 }
        assertIdentity("facebook", "fb-30003")
    }

    @Test
    fun passwordRecovery() {
        val signIn = openSignIn().third
        tap(signIn.findViewById(R.id.tvForgotPassword))
        val forgot = follow<ForgotPasswordActivity>()
        type(forgot, R.id.etEmail, "ivan@example")
        tap(forgot.findViewById(R.id.btnSend))
        // An address without a domain suffix is rejected at once, with no wait and no mail sent.
        assertTrue(forgot.findViewById<View>(R.id.tvEmailError)!!.isShown)
        type(forgot, R.id.etEmail, "ivan@example.com")
        tap(forgot.findViewById(R.id.btnSend))
        waitFor("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The server records each mail with the recipient first, followed by a colon.
        assertTrue(server.mails().single().startsWith("ivan@example.com:"))
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun profileAndHistory() {
        val home = profileTab()
        val history = home.findViewById<RecyclerView>(R.id.rvNotifications)!!
        // The history has eight rows, and row 0 is the header with the balance and the invitation
        // reward.
        waitFor("the history") { history.adapter?.itemCount == 8 }
        assertTrue(text(row(history, 0), R.id.tvMyBalanceAmount).contains("1250"))
        assertEquals("Получайте 100 рублей за каждого приглашённого друга", text(row(history, 0), R.id.invitationRewardTextView))

        tap(row(history, 2).findViewById(R.id.btnViewFillBill))
        val check = follow<DetailCheckActivity>(home)
        // The check screen gets the history entry as a serialized Notification under
        // "notification.data".
        assertEquals("6", (check.intent.getSerializableExtra("notification.data") as Notification).id)
        back(home, check)
        tap(row(history, 2).findViewById(R.id.tvPromoTitle))
        // Tapping the promo title opens a dialog showing the promo code.
        assertEquals("DELIVERY-3F9K", text(ShadowDialog.getLatestDialog().window!!.decorView, R.id.tvPromo))
        ShadowDialog.getLatestDialog().dismiss()
        touch(row(history, 3).findViewById(R.id.btnViewFillBill))
        val refused = follow<DetailRefusedCheckActivity>(home)
        // its one item was not found: no found mark
        assertEquals(listOf(View.GONE), views(refused.window.decorView).filter { it.id == R.id.checkFoundIv }.map { it.visibility })
        back(home, refused)

        // The account is blocked at the server. Leaving the tab and coming back reloads the
        // profile, and that load signs the app out.
        server.setUserState("ivan@example.com", "blocked")
        tapTab(home, 0)
        tapTab(home, 2)
        waitFor("the logout") { content(home) is ProfileNotAuthorizedFragment }
        assertNull(settings.token)
    }

    @Test
    fun editProfileThenLogOut() {
        // A different account is used, one whose e-mail is unconfirmed.
        val home = profileTab("79165550004")
        val history = home.findViewById<RecyclerView>(R.id.rvNotifications)!!
        waitFor("the profile") { history.adapter != null }
        tap(row(history, 0).findViewById(R.id.ivEdit))
        val edit = follow<ProfileEditActivity>()
        waitFor("the unconfirmed e-mail link") { edit.findViewById<View>(R.id.labelEmailUnconfirmed)!!.isShown }
        assertEquals("Ольга", text(edit, R.id.etFirstName))
        val label = edit.findViewById<TextView>(R.id.labelEmailUnconfirmed)!!
        (label.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(label) }
        waitFor("the confirmation e-mail") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvEmailNotConfirmed) != null }
        assertTrue(server.mails().single().startsWith("olga@example.com:"))
        ShadowDialog.getLatestDialog().dismiss()

        type(edit, R.id.etLastName, "Иванова")
        type(edit, R.id.etEmail, "olga.new@example.com")
        tap(edit.findViewById(R.id.btnSave))
        // Saving without gender and birthday only shows both errors; the screen stays open.
        assertTrue(edit.findViewById<View>(R.id.tvGenderError)!!.isShown && edit.findViewById<View>(R.id.tvDobError)!!.isShown)
        tap(edit.findViewById(R.id.etGender))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_gender_female))
        tap(edit.findViewById(R.id.etBirthday))
        // DatePicker months are zero-based: (1996, 1, 2) is 2 February 1996, and the server stores
        // it as "1996-02-02" plus more, hence take(10).
        tap((ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1996, 1, 2) }.getButton(DialogInterface.BUTTON_POSITIVE))
        tap(edit.findViewById(R.id.btnSave))
        waitFor("the saved profile") { edit.isFinishing }
        val saved = server.profile("79165550004")
        assertEquals("Иванова", saved["last_name"].asString)
        assertEquals("female", saved["gender"].asString)
        assertEquals("1996-02-02", saved["date_of_birth"].asString.take(10))
        // The new e-mail is stored as unconfirmed, and the phone stays as it was.
        assertEquals("olga.new@example.com", saved["unconfirmed_email"].asString)
        assertEquals("79165550004", saved["phone"].asString)
        deliverResult(home, edit)

        tap(row(history, 0).findViewById(R.id.ivEdit))
        val again = follow<ProfileEditActivity>()
        tap(again.findViewById(R.id.btn_logout))
        // Logging out needs confirming in a dialog. The result then sends home back to the
        // signed-out profile.
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        deliverResult(home, again)
        assertTrue(content(home) is ProfileNotAuthorizedFragment)
        assertNull(settings.token)
        assertNull(settings.profile)
        assertNull(settings.libNotifyUserInfo)
        // The session is closed at the server with a logout device call for user "4".
        waitFor("the session closed") { server.devices().any { it["action"].asString == "logout" && it["user_id"].asString == "4" } }
    }

    @Test
    fun inviteFriends() {
        signIn()
        val home = startHome()
        // offline returns the function that brings the connection back.
        val online = offline()
        tapBanner(home, 0)
        val invite = follow<InviteFriendsActivity>()
        waitFor("the no-internet view") { invite.findViewById<View>(R.id.flNoInternet)!!.isShown }
        online()
        tap(invite.findViewById(R.id.btnReconnect))
        // The share buttons get their listeners only after the reconnect loads the referral link,
        // which carries the user's id 1.
        waitFor("the share buttons") { invite.findViewById<View>(R.id.Button_Invite_Email)!!.hasOnClickListeners() }
        val link = "https://service.example/?ref_id=1"

        tap(invite.findViewById(R.id.Button_Invite_Email))
        // E-mail sharing opens a chooser wrapping an ACTION_SENDTO intent.
        nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        }
        tap(invite.findViewById(R.id.tvOtherOptions))
        nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        }
        installVk()
        tap(invite.findViewById(R.id.Button_Invite_VK))
        // With the VK app present, the intent goes straight to its package instead of a chooser.
        nextStarted().let {
            assertEquals("com.vkontakte.android", it.`package`)
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        }
        grant(Manifest.permission.INTERNET)
        tap(invite.findViewById(R.id.Button_Invite_Facebook))
        assertEquals(FacebookActivity::class.java.name, nextStarted().component!!.className)
    }

    /** Home's profile tab, Log in, then "sign in" on the phone screen. */
    private fun openSignIn(): Triple<HomeActivity, AuthorizationActivity, SignInActivity> {
        val home = startHome()
        tapTab(home, 2)
        tap(home.findViewById(R.id.btn_log_in))
        val auth = follow<AuthorizationActivity>(home)
        tap(auth.findViewById(R.id.signIn))
        // The third screen's type comes from the declared return type.
        return Triple(home, auth, follow(auth))
    }

    private fun back(caller: Activity, screen: Activity) {
        // Back finishes the screen, and its result is then delivered to the caller, as the system
        // would do.
        screen.onBackPressed()
        deliverResult(caller, screen)
    }

    /** The social account the last device data came from has this identity at the server. */
    private fun assertIdentity(provider: String, uid: String) {
        // The account is found by the user id of the last device call, and its first identity is
        // the one checked.
        val identity = server.profile(server.devices().last()["user_id"].asString)["identities"].asJsonArray[0].asJsonObject
        assertEquals(provider, identity["provider"].asString)
        assertEquals(uid, identity["uid"].asString)
    }

    /** The sign-in page of a social network, shown in the web view of [window], goes to [url]. */
    private fun redirect(window: Any, url: String) {
        // VK and Facebook show their pages in a dialog, while OK uses its own activity.
        val root = if (window is Dialog) window.window!!.decorView else (window as Activity).window.decorView
        val web = views(root).filterIsInstance<WebView>().first()
        // The page's navigation is imitated by calling the web view client's
        // shouldOverrideUrlLoading with the URL.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        idle()
    }

    /** The VK app on the device (a launcher activity in its package). */
    private fun installVk() {
        val component = ComponentName("com.vkontakte.android", "com.vkontakte.android.MainActivity")
        // A launcher activity in that package lets the app find VK installed.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Only peeks, so a later follow still takes the same activity.
     */
    private fun peekStarted(): String? = shadowOf(app).peekNextStartedActivity()?.component?.className
}
