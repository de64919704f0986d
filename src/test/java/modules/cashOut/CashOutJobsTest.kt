/*
 * Drives the cash-out flows that start from Home's profile tab under Robolectric. These cover the
 * menu with balance and commissions, the phone and VK Pay forms, SMS confirmation, profile
 * completion and the VK Pay info page. Every navigation helper reads the shared lateinit home, so
 * openCashOut, openForm or a direct assignment must come first. shown waits until Home's content
 * is the requested fragment and no progress overlay is visible, because each screen loads its data
 * asynchronously. Outcomes are checked against what the fake server recorded: SMS codes, cash-outs
 * and the balances in profiles.
 */
package modules.cashOut

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import chapters.home.activity.HomeActivity
import chapters.profile.ProfileFragmentNew
import com.vk.sdk.VKSdk
import com.vk.sdk.VKServiceActivity
import modules.cashOut.cashOutMobile.CashOutMobileFragment
import modules.cashOut.smsConfirmation.SmsConfirmationFragment
import modules.profileEdit.ProfileEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.norrevel.shopper.R
import ru.norrevel.shopper.fragments.AboutVKPayFragment
import ru.norrevel.shopper.fragments.VKPayAuthorizationFragment
import ru.norrevel.shopper.fragments.VKPayFragment
import ru.norrevel.shopper.views.PinView
import testing.AppTest

/** Home -> Profile -> get money -> to a phone / to VK Pay / what is VK Pay. */
class CashOutJobsTest : AppTest() {

    /**
     * Assigned by openCashOut, or directly in the offline test. Any helper that runs before that
     * throws.
     */
    private lateinit var home: HomeActivity

    /**
     * Opens the profile tab for the user, waits until the header has inflated the get-money link,
     * taps it, and returns the menu once its loading has finished.
     */
    private fun openCashOut(user: String = "ivan@example.com"): CashOutFragment {
        home = profileTab(user)
        waitFor("the profile header") { home.findViewById<View>(R.id.tvGetMoney) != null }
        tap(home.findViewById(R.id.tvGetMoney))
        return shown()
    }

    /**
     * Looks the entry up inside the cash-out menu that is currently shown, so the menu must be on
     * screen or the wait fails.
     */
    private fun open(id: Int) = tap(shown<CashOutFragment>().view!!.findViewById(id))

    /** The cash-out menu of [user], then its entry [id]: the form it shows. */
    private inline fun <reified T : Fragment> openForm(id: Int, user: String = "ivan@example.com"): T {
        openCashOut(user)
        open(id)
        return shown()
    }

    /**
     * The reified type lets the wait test the fragment's class. Requiring no overlay keeps a form
     * from being filled while its data is still loading.
     */
    private inline fun <reified T : Fragment> shown(): T {
        waitFor(T::class.java.simpleName) { content(home) is T && !busy() }
        return content(home) as T
    }

    /** A progress overlay shows: the host's, or VK Pay's while its presenter loads the profile (it drops a send meanwhile). */
    private fun busy() = views(home.window.decorView).any { (it.id == R.id.progress_bar_container || it.id == R.id.elementLoading_layout) && it.visibility == View.VISIBLE }

    /**
     * Sets the text directly, without focus, then idles so the fragment's text listeners run
     * before the next step.
     */
    private fun Fragment.type(id: Int, s: String) {
        view!!.findViewById<EditText>(id)!!.setText(s)
        idle()
    }

    private fun Fragment.click(id: Int) = tap(view!!.findViewById(id))

    /** Types [code] into the emptied PIN boxes (a full PIN is sent) and waits for the answer: the success dialog or the error. */
    private fun SmsConfirmationFragment.enter(code: String) {
        // Collects every EditText under the PinView in view order. The code needs at least one
        // character per box, or substring throws. Clearing first keeps a rejected code from mixing
        // with the new one.
        val boxes = views(view!!.findViewById<PinView>(R.id.pin_view)!!).filterIsInstance<EditText>()
        boxes.forEach { it.setText("") }
        boxes.forEachIndexed { i, e -> e.setText(code.substring(i, i + 1)) }
        // The wait ends on either outcome: a showing dialog means the code was accepted, and the
        // error view means it was rejected.
        waitFor("the code's answer") { !busy() && (ShadowDialog.getLatestDialog()?.isShowing == true || view!!.findViewById<View>(R.id.tvErrorCode)!!.isShown) }
    }

    /**
     * Reads account.available from the fake server's stored profile, the value that a confirmed
     * cash-out lowers.
     */
    private fun available(user: String) = server.profile(user).getAsJsonObject("account")["available"].asDouble

    /** The profile editor the cash-out opened for [requestCode]: saved as it is, its result handed back. */
    private fun completeProfile(requestCode: Int) {
        // The fragment starts the editor for a result through its host, so the request is found on
        // Home's shadow.
        waitFor("the profile editor") { shadowOf(home).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(home).nextStartedActivityForResult
        assertEquals(ProfileEditActivity::class.java.name, intent.intent.component!!.className)
        // When a support Fragment starts an activity for a result, the host packs the fragment's
        // index into the upper 16 bits. Only the lower 16 therefore equal the fragment's own
        // request code.
        assertEquals(requestCode, intent.requestCode and 0xffff)
        // Runs the editor from that very intent and saves the loaded profile unchanged. It then
        // feeds the editor's result back to Home, so the fragment's onActivityResult carries the
        // cash-out on.
        val edit = start<ProfileEditActivity>(intent.intent)
        waitFor("the profile to edit") { edit.findViewById<TextView>(R.id.etFirstName)?.text?.isNotEmpty() == true }
        tap(edit.findViewById(R.id.btnSave))
        waitFor("the profile saved") { edit.isFinishing }
        shadowOf(home).receiveResult(intent.intent, shadowOf(edit).resultCode, null)
        idle()
    }

    @Test
    fun menuShowsTheBalanceAndTheServersCommissions() {
        val menu = openCashOut()
        // Both the balance and the minimum come from the fake server's data for this user.
        assertEquals("Баланс: 1250 ₽", text(menu, R.id.tvBalance))
        assertEquals("Минимальная сумма вывода 100 ₽", text(menu, R.id.tvMinCashOut))
        open(R.id.llCashOutToMobile)
        // "Пополнение мобильного (авто)": 5 %; "VK Pay": 0 %
        assertEquals("Комиссия 5 %", text(shown<CashOutMobileFragment>(), R.id.tvCommision))
        // Back returns from each form to the menu, and the final shown confirms that the menu is
        // on top again.
        home.onBackPressed()
        open(R.id.llCashOutToVKPay)
        assertEquals("Комиссия 0 %", text(shown<VKPayFragment>(), R.id.textView_commission))
        home.onBackPressed()
        shown<CashOutFragment>()
    }

    @Test
    fun menuWithoutNetworkShowsNoInternetUntilReconnected() {
        home = profileTab()
        waitFor("the profile header") { home.findViewById<View>(R.id.tvGetMoney) != null }
        // offline cuts the network and returns a function that restores it, so the menu loads
        // without a connection.
        val online = offline()
        tap(home.findViewById(R.id.tvGetMoney))
        val menu = shown<CashOutFragment>()
        val noInternet = menu.view!!.findViewById<View>(R.id.flNoInternet)!!
        assertEquals(View.VISIBLE, noInternet.visibility)
        online()
        // Reconnect reloads the request types. Once no overlay is showing, the no-internet panel
        // is gone and the commissions are available again.
        menu.click(R.id.btnReconnect)
        waitFor("the request types") { !busy() }
        assertEquals(View.GONE, noInternet.visibility)
        open(R.id.llCashOutToMobile)
        assertEquals("Комиссия 5 %", text(shown<CashOutMobileFragment>(), R.id.tvCommision))
    }

    @Test
    fun cashOutToAPhoneIsConfirmedBySmsAndResendWorks() {
        val mobile = openForm<CashOutMobileFragment>(R.id.llCashOutToMobile)
        // The phone is typed with its prefix and a space. The cash-out records it as
        // "+79161234567", while the SMS goes to "79161234567".
        mobile.type(R.id.phoneNumberInput, "+7 9161234567")
        mobile.type(R.id.etAmount, "200")
        mobile.click(R.id.btnGetMoney)
        val sms = shown<SmsConfirmationFragment>()
        val first = server.lastSmsCode("79161234567")
        // Enters a code that surely differs from the one sent: 2222 if the sent code is 1111,
        // otherwise 1111.
        sms.enter(if (first == "1111") "2222" else "1111")
        assertEquals("Неверный код подтверждения", text(sms, R.id.tvErrorCode))
        // Resending issues a second SMS, so the server then holds two, and the newest code is the
        // one entered.
        sms.click(R.id.resendPassword)
        waitFor("the code sent again") { home.findViewById<TextView>(R.id.tvNotificationDescription)!!.text == "Код отправлен повторно" }
        assertEquals(2, server.sms().size)
        sms.enter(server.lastSmsCode("79161234567"))
        // single requires exactly one cash-out, which shows the wrong code created none.
        val cashOut = server.cashOuts().single()
        assertEquals("mobile_phone 200 +79161234567", "${cashOut["type"].asString} ${cashOut["amount"]} ${cashOut["requisites"].asString}")
        // 1250 less the 200 withdrawn leaves 1050.
        assertEquals(1050.0, available("ivan@example.com"), 0.0)
        waitFor("the success dialog") { ShadowDialog.getLatestDialog() != null }
        // Closing the success dialog leaves the cash-out flow and returns Home to its profile tab.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_close)!!.performClick()
        waitFor("the profile tab") { content(home) is ProfileFragmentNew }
    }

    @Test
    fun phoneAndAmountAreValidatedBeforeAnySms() {
        val mobile = openForm<CashOutMobileFragment>(R.id.llCashOutToMobile)
        // "+7 91612" is too short, so the phone error stays while only the amount changes between
        // taps.
        mobile.type(R.id.phoneNumberInput, "+7 91612")
        // The empty amount asks for a sum, 99 is below the 100 minimum, and 1251 exceeds the 1250
        // balance.
        val errors = listOf("", "99", "1251").map {
            mobile.type(R.id.etAmount, it)
            mobile.click(R.id.btnGetMoney)
            text(mobile, R.id.tvErrorAmount)
        }
        assertEquals(listOf("Укажите сумму", "Сумма должна быть не меньше 100 ₽", "Недостаточно средств"), errors)
        assertEquals("Неверный номер телефона", text(mobile, R.id.tvErrorPhone))
        assertTrue(server.sms().isEmpty())
    }

    @Test
    fun anUnconfirmedPhoneIsConfirmedThroughProfileEditingAndTheSmsScreen() {
        // For this user, sending opens the profile editor with the phone-confirmation request code
        // before any SMS. The code then goes to the phone being confirmed, and the test finally
        // checks the confirmed flag and the balance of 200 on the server.
        val mobile = openForm<CashOutMobileFragment>(R.id.llCashOutToMobile, "maria@example.com")
        mobile.type(R.id.phoneNumberInput, "+7 9169876543")
        mobile.type(R.id.etAmount, "100")
        mobile.click(R.id.btnGetMoney)
        completeProfile(CashOutMobileFragment.REQUEST_EDIT_WITH_PHONE_CONFIRMATION)
        shown<SmsConfirmationFragment>().enter(server.lastSmsCode("79169876543"))
        assertTrue(server.profile("maria@example.com")["phone_confirmed"].asBoolean)
        assertEquals(200.0, available("maria@example.com"), 0.0)
    }

    @Test
    fun cashOutToVkPaySendsTheIdAndAmountEntered() {
        // VK Pay sends its code to the user's own phone, not to the VK id. The requisites are the
        // typed id, and 1250 less 300 leaves 950.
        val vk = openForm<VKPayFragment>(R.id.llCashOutToVKPay)
        vk.type(R.id.textEdit_userId, "12345")
        vk.type(R.id.textEdit_amount, "300")
        vk.click(R.id.button_send)
        shown<SmsConfirmationFragment>().enter(server.lastSmsCode("79161234567"))
        val cashOut = server.cashOuts().single()
        assertEquals("vk_pay 300 12345", "${cashOut["type"].asString} ${cashOut["amount"]} ${cashOut["requisites"].asString}")
        assertEquals(950.0, available("ivan@example.com"), 0.0)
    }

    @Test
    fun vkPayFieldsAreValidatedBeforeAnySms() {
        val vk = openForm<VKPayFragment>(R.id.llCashOutToVKPay)
        // Each case is an (id, amount) pair, and the result joins the id error and the amount
        // error with " / ". An empty id gets the digits-only error just as "12a" does. A valid id
        // "1" with an empty amount gets "Неверное значение".
        val shown = listOf("12a" to "99", "" to "1251", "1" to "").map { (id, amount) ->
            vk.type(R.id.textEdit_userId, id)
            vk.type(R.id.textEdit_amount, amount)
            vk.click(R.id.button_send)
            text(vk, R.id.textView_userIdError) + " / " + text(vk, R.id.textView_amountError)
        }
        assertEquals(listOf("Допустимы только цифры / Сумма должна быть не меньше 100 ₽",
                "Допустимы только цифры / Недостаточно средств", " / Неверное значение"), shown)
        assertTrue(server.sms().isEmpty())
    }

    @Test
    fun anIncompleteProfileIsEditedBeforeTheVkPaySms() {
        val vk = openForm<VKPayFragment>(R.id.llCashOutToVKPay, "maria@example.com")
        vk.type(R.id.textEdit_userId, "777")
        vk.type(R.id.textEdit_amount, "150")
        vk.click(R.id.button_send)
        // After the editor is saved, the SMS screen follows and the id typed before the editor
        // still reaches the cash-out.
        completeProfile(129)
        shown<SmsConfirmationFragment>().enter(server.lastSmsCode("79169876543"))
        assertEquals("777", server.cashOuts().single()["requisites"].asString)
    }

    @Test
    fun theVkIdIsTakenFromAVkLogin() {
        val vk = openForm<VKPayFragment>(R.id.llCashOutToVKPay)
        vk.click(R.id.textView_currentVkId)
        // Tapping the current id opens an authorization dialog fragment, and its confirm button
        // starts the VK SDK's login activity.
        val dialog = home.supportFragmentManager.fragments.filterIsInstance<VKPayAuthorizationFragment>().single()
        assertEquals("Войти во ВКонтакте", text(dialog, R.id.button_confirm))
        dialog.click(R.id.button_confirm)
        val login = follow<VKServiceActivity>()
        // what the VK app answers after the user signed in there
        val answer = Intent().putExtra("access_token", "vk-token").putExtra("user_id", "4242").putExtra("expires_in", "0")
        try {
            // Delivering the login result with the token and user id 4242 lets the SDK finish
            // signing in, and the form then shows that id. Logging out in finally keeps the VK
            // session from carrying into later tests.
            shadowOf(login).callOnActivityResult(VKServiceActivity.VKServiceType.Authorization.outerCode, Activity.RESULT_OK, answer)
            idle()
            assertEquals("4242", text(vk, R.id.textEdit_userId))
        } finally {
            VKSdk.logout()
        }
    }

    @Test
    fun whatIsVkPayShowsItsLinkAndBackReturns() {
        val about = openForm<AboutVKPayFragment>(R.id.textView_whatIsVK)
        val page = about.view!!.findViewById<TextView>(R.id.textView_vkpay_link)!!
        // The page text holds exactly one URL span, and LinkMovementMethod is what makes it
        // clickable.
        assertEquals(listOf("https://vk.com/vkpay"), (page.text as Spanned).getSpans(0, page.text.length, URLSpan::class.java).map { it.url })
        assertTrue(page.movementMethod is LinkMovementMethod)
        // The back icon returns to the cash-out menu.
        about.click(R.id.iv_back)
        shown<CashOutFragment>()
    }
}
