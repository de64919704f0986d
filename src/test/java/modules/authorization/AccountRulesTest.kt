/*
 * Checks the account input rules and the routing after sign-in by driving real screens under
 * Robolectric. Each test starts an activity through the AppTest helpers and acts on it with the
 * form helpers (type, typePhone, tap). It then reads which error views are shown, or what the fake
 * server recorded (SMS requests, stored profiles). The routing test instead reads the next started
 * intent or the activity's own result, and it toggles the notification permission in settings
 * between runs.
 */
package modules.authorization

import android.app.Activity
import android.content.Intent
import android.view.View
import chapters.home.activity.HomeActivity
import instruments.enums.PerformNext
import modules.profileEdit.ProfileEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.NotificationExplainingActivity
import ru.norrevel.shopper.activity.SignInActivity
import testing.AppTest

/** The rules the account jobs rest on, each on the screen that applies it. */
class AccountRulesTest : AppTest() {

    @Test
    fun thePhoneIsFormattedAndSentAsElevenDigitsOnlyWhenComplete() {
        val auth = start<AuthorizationActivity>(Intent(app, AuthorizationActivity::class.java))
        // Nine digits after the "+7 " prefix are formatted as they arrive, which leaves the number
        // one digit short, so the first tap must be refused.
        typePhone(auth, "916123456")
        assertEquals("+7 (916) 123-456", text(auth, R.id.inputPhoneNumber))
        tap(auth.findViewById(R.id.buttonNext))
        // While the number is incomplete, tapping next shows the "enter number" error and sends no
        // SMS.
        assertEquals(app.getString(R.string.registration_enter_number), text(auth, R.id.tvErrorPhone))
        typePhone(auth, "7")
        assertEquals("+7 (916) 123-4567", text(auth, R.id.inputPhoneNumber))
        // Typing the tenth digit hides the error without another tap.
        assertFalse(auth.findViewById<View>(R.id.tvErrorPhone)!!.isShown)
        tap(auth.findViewById(R.id.buttonNext))
        // The SMS request is asynchronous, so the test polls the fake server. Only the part before
        // any colon is compared: "7" plus the ten digits, with no "+", spaces or brackets.
        waitFor("the code") { server.sms().isNotEmpty() }
        assertEquals(listOf("79161234567"), server.sms().map { it.substringBefore(":") })
    }

    @Test
    fun signInNeedsAnEmailAddressAndSixCharacterPassword() {
        val signIn = start<SignInActivity>(Intent(app, SignInActivity::class.java))
        // One attempt fills both fields, taps sign-in and returns (email error shown, password
        // error shown), so each case below reads as a pair.
        fun attempt(email: String, password: String): Pair<Boolean, Boolean> {
            type(signIn, R.id.etEmail, email)
            type(signIn, R.id.etPassword, password)
            tap(signIn.findViewById(R.id.buttonSignIn))
            return signIn.findViewById<View>(R.id.tvEmailError)!!.isShown to signIn.findViewById<View>(R.id.tvPasswordError)!!.isShown
        }
        // An address with no dot after the domain is rejected while a nine-character password
        // passes. "secre" has five characters and fails only the password check.
        assertEquals(true to false, attempt("ivan@example", "secret123"))
        assertEquals(false to true, attempt("ivan@example.com", "secre"))
        assertEquals(true to true, attempt("", ""))
        // Rejected input must not reach the server: within 500 ms neither the server's error nor
        // the screen closing may appear.
        assertFalse(runUntil(500) { signIn.findViewById<View>(R.id.tvErrorCode)!!.isShown || signIn.isFinishing })
        // Six characters is enough, while five is not, so the password minimum lies between them.
        assertEquals(false to false, attempt("ivan@example.com", "secret"))
        // The valid attempt does reach the server, and the test waits for its answer in the
        // code-error view.
        waitFor("the server's answer") { signIn.findViewById<View>(R.id.tvErrorCode)!!.isShown }
    }

    @Test
    fun profileEditShowsEveryMissingFieldAndSavesNothing() {
        signIn("79165550004")
        val edit = start<ProfileEditActivity>(Intent(app, ProfileEditActivity::class.java).putExtra("extra_is_edit_mode", true))
        // The editor fills itself from the fake server asynchronously, so the fields are
        // overwritten only after the first name has loaded.
        waitFor("the form") { text(edit, R.id.etFirstName) == "Ольга" }
        // A lone space counts as a missing first name. The gender and birth-date errors appear
        // although the test never touches those fields.
        type(edit, R.id.etFirstName, " ")
        type(edit, R.id.etLastName, "")
        type(edit, R.id.etEmail, "olga@example")
        tap(edit.findViewById(R.id.btnSave))
        listOf(R.id.tvNameError, R.id.tvSurnameError, R.id.tvEmailError, R.id.tvGenderError, R.id.tvDobError)
                .forEach { assertTrue(edit.findViewById<View>(it)!!.isShown) }
        // The phone is the only checked field left without an error.
        assertFalse(edit.findViewById<View>(R.id.tvPhoneError)!!.isShown)
        // The editor stays open and the stored last name is unchanged, so nothing was saved.
        assertFalse(runUntil(500) { edit.isFinishing })
        assertEquals("Новикова", server.profile("79165550004")["last_name"].asString)
    }

    @Test
    fun afterSignInTheExplainerComesFirstThenTheStepTheCallerAskedFor() {
        // Starts the authorization screen with an optional PERFORM_NEXT id and calls
        // onSignInSuccess directly, skipping phone and code entry. It then idles the looper so the
        // resulting navigation actually happens.
        fun signedIn(performNext: Int?): Activity {
            val intent = Intent(app, AuthorizationActivity::class.java)
            performNext?.let { intent.putExtra(AuthorizationActivity.PERFORM_NEXT, it) }
            return start<AuthorizationActivity>(intent).apply { onSignInSuccess(); idle() }
        }
        signedIn(PerformNext.PROFILE.id)
        // While settings have no notification permission recorded, success opens the notification
        // explainer first, even though a step was asked for.
        assertEquals(NotificationExplainingActivity::class.java.name, nextStarted().component!!.className)

        // Once the permission is recorded, FIRST_START and MAIN_SCREEN both open Home as a new
        // task that clears the back stack.
        settings.setNotificationPermissionProvided(true)
        for (next in listOf(PerformNext.FIRST_START.id, PerformNext.MAIN_SCREEN.id)) {
            signedIn(next)
            val home = nextStarted()
            assertEquals(HomeActivity::class.java.name, home.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
        }
        // PROFILE, SCAN_QR and no step at all only finish with RESULT_OK, which hands control back
        // to whoever started the screen.
        for (next in listOf(PerformNext.PROFILE.id, PerformNext.SCAN_QR.id, null)) {
            val auth = signedIn(next)
            assertTrue(auth.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        }
    }
}
