/*
 * Drives HomeActivity through AppTest's helpers and checks which screen, started activity or
 * dialog each step leads to. Tests change the server or the settings first, such as the offered
 * version or the launch count, and then start Home with openHome or startHome. The version and
 * rate-us dialogs are only looked for after that start. openHome marks the tutorial as seen and
 * grants coarse location before it starts Home, then waits until Home shows content.
 * waitForVersionDialog and rateDialog find the two dialogs, and both the update and rate buttons
 * are expected to open the store page in market.
 */
package chapters.home.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.widget.TextView
import chapters.profile.ProfileFragmentNew
import chapters.promotions.fragment.PromotionListHolderFragment
import chapters.promotions.fragment.SinglePromotionFragment
import chapters.qr_codes.QrScannerActivity
import com.my.tracker.MyTrackerAttribution
import dialogs.RateUsDialogFrag
import instruments.enums.PerformNext
import modules.authorization.AuthorizationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.norrevel.shopper.R
import ru.norrevel.shopper.fragments.ProfileNotAuthorizedFragment
import testing.AppTest

/** Home's tabs, deep links, version check and rate-us prompt, against the stand-in server. */
class HomeJobsTest : AppTest() {

    /**
     * The store page that both the update button and the rate button are expected to open.
     */
    private val market = "market://details?id=ru.norrevel.shopper"

    @Test
    fun tabsShowCatalogueScannerOrSignInAndProfileAndBackCloses() {
        val home = startHome()
        assertTrue(content(home) is PromotionListHolderFragment)
        // The Scan tab while signed out starts sign-in for a result instead of the scanner.
        // SCAN_QR is both its request code and its PERFORM_NEXT extra.
        tapTab(home, 1)
        val signInFirst = shadowOf(home).nextStartedActivityForResult
        assertEquals(AuthorizationActivity::class.java.name, signInFirst.intent.component!!.className)
        assertEquals(PerformNext.SCAN_QR.id, signInFirst.requestCode)
        assertEquals(PerformNext.SCAN_QR.id, signInFirst.intent.getIntExtra(AuthorizationActivity.PERFORM_NEXT, 0))
        // The Profile tab while signed out shows the not-authorized fragment in place of the
        // profile.
        tapTab(home, 2)
        assertTrue(content(home) is ProfileNotAuthorizedFragment)

        // Signing in does not restart Home. The same taps now open the scanner with RESULT_QR and
        // show the signed-in profile.
        signIn()
        tapTab(home, 1)
        val scanner = shadowOf(home).nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, scanner.intent.component!!.className)
        assertEquals(HomeActivity.RESULT_QR, scanner.requestCode)
        tapTab(home, 2)
        assertTrue(content(home) is ProfileFragmentNew)
        tapTab(home, 0)
        assertTrue(content(home) is PromotionListHolderFragment)
        // Back on the catalogue tab finishes Home rather than returning to an earlier tab.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun deepLinksOpenThePromotionOrTheSectionAndKeepTheBanner() {
        // The promotion id is in the path and the banner id is in the query. Home opens the single
        // promotion and stores both ids, and the section id stays null.
        val promotion = openHome(Intent().setData(Uri.parse("https://service.example/promotions/3?banner=2")))
        waitFor("promotion 3") { promotionTitle(promotion) == "Промокод на бесплатную доставку" }
        val stored = settings.trackingLinks.getUserFromDeepLinkLastParams()!!
        assertEquals(listOf("2", "3", null), listOf(stored.bannerId, stored.promotionId, stored.sectionId))
        // Back from the deep-linked promotion shows the catalogue inside the same activity, so
        // Home must not be finishing.
        promotion.onBackPressed()
        idle()
        assertTrue(content(promotion) is PromotionListHolderFragment)
        assertFalse(promotion.isFinishing)

        // KEY_CATALOG_ID given as an extra picks the section page, so id 2 ends up as pager item
        // 2.
        val section = openHome(Intent().putExtra(HomeActivity.KEY_CATALOG_ID, "2"))
        waitFor("section 2 chosen") { section.findViewById<ViewPager>(R.id.vpPagerPromos)?.currentItem == 2 }
        assertTrue(content(section) is PromotionListHolderFragment)
    }

    @Test
    fun attributionDeepLinkOpensHomeWithItsIdsAndKeepsTheInviter() {
        // The attribution callback starts Home itself, passing the link's ids as extras with
        // CLEAR_TASK set, and stores ref_id as the inviter before Home runs.
        app.onReceiveAttribution(MyTrackerAttribution("https://service.example/promotions/5?banner=4&ref_id=77"))
        val intent = nextStarted()
        assertEquals("5", intent.getStringExtra(HomeActivity.KEY_PROMOTION_ID))
        assertEquals("4", intent.getStringExtra(HomeActivity.KEY_BANNER_ID))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("77", settings.trackingLinks.getInvitedByUserId())
        // Starting the captured intent shows that its extras alone are enough to open promotion 5.
        val home = start<HomeActivity>(intent)
        waitFor("promotion 5") { promotionTitle(home) == "Кешбэк 5% в аптеках" }
    }

    @Test
    fun attributionLinkIdsAreTheLastSegmentAndFirstInviterStays() {
        // Returns the promotion, catalog and banner extras of the intent the app starts for link,
        // or null when no activity is started.
        fun extrasOf(link: String): List<String?>? {
            app.onReceiveAttribution(MyTrackerAttribution(link))
            val intent = shadowOf(app).nextStartedActivity ?: return null
            return listOf(HomeActivity.KEY_PROMOTION_ID, HomeActivity.KEY_CATALOG_ID, HomeActivity.KEY_BANNER_ID).map { intent.getStringExtra(it) }
        }
        assertEquals(listOf("42", null, null), extrasOf("https://service.example/a/promotions/42"))
        assertEquals(listOf(null, "7", null), extrasOf("https://service.example/catalog/7"))
        // With both catalog and promotions in the path, only the promotion id is set, and the
        // catalog id is dropped.
        assertEquals(listOf("9", null, null), extrasOf("https://service.example/catalog/7/promotions/9"))
        assertEquals(listOf(null, null, "5"), extrasOf("https://service.example/?banner=5"))
        // A link with only ref_id starts no activity. Of the two inviters, 11 and 12, only the
        // first is kept.
        assertNull(extrasOf("https://service.example/invite?ref_id=11"))
        assertNull(extrasOf("https://service.example/invite?ref_id=12"))
        assertEquals("11", settings.trackingLinks.getInvitedByUserId())
    }

    @Test
    fun newerServerVersionOffersUpdateIgnoreAndDismiss() {
        // The offered version is set before Home starts, and that start is when the dialog is
        // expected.
        server.setAppVersion("2.3.0", "Новые акции")
        val home = startHome()
        val dialog = waitForVersionDialog()!!
        assertTrue(dialog.findViewById<TextView>(R.id.tvTitles)!!.text.contains("2.3.0"))
        assertEquals("Новые акции", dialog.findViewById<TextView>(R.id.tvInfo)!!.text.toString())
        // Update opens the store but leaves the dialog up. Only dismiss closes it.
        tap(dialog.findViewById(R.id.btnUpdate))
        assertEquals(market, nextStarted().dataString)
        tap(dialog.findViewById(R.id.btn_dismiss))
        assertFalse(dialog.isShowing)

        // Dismissing stores nothing, so a new Home offers 2.3.0 again. Ignore stores 2.2.6, and
        // after that the next Home shows no dialog even though the server still offers 2.3.0.
        home.finish()
        openHome(Intent())
        tap(waitForVersionDialog()!!.findViewById(R.id.btnIgnore))
        assertEquals("2.2.6", settings.getVersionIgnore())
        openHome(Intent())
        assertNull(waitForVersionDialog(false))
    }

    @Test
    fun versionsAreComparedPartByPartAsNumbers() {
        // Sets the server's version, opens a new Home and reports whether the dialog showed. It
        // dismisses the dialog so that the next call does not see it as still showing.
        fun offered(version: String, expected: Boolean): Boolean {
            server.setAppVersion(version, "")
            openHome(Intent())
            return waitForVersionDialog(expected)?.also { it.dismiss() } != null
        }
        // 2.2.10 is offered, which only holds if parts are compared as numbers: 10 is greater than
        // 6, while as text "10" sorts before "6".
        assertTrue(offered("2.2.10", true))
        assertTrue(offered("3.0.0", true))
        assertFalse(offered("2.2.6", false))
        assertFalse(offered("2.1.9", false))
        assertFalse(offered("2.3", false))
    }

    @Test
    fun tenthLaunchAsksForARatingAndRateOpensTheStoreAndStopsCounting() {
        // Nine stored launches plus the launch openHome makes give the tenth launch.
        repeat(9) { settings.incrementLaunchesCount() }
        val home = openHome(Intent())
        // The prompt cannot be cancelled, so only its buttons close it.
        val rate = rateDialog(home)!!
        assertFalse(rate.isCancelable)
        tap(rate.view!!.findViewById(R.id.btnRate))
        assertEquals(market, nextStarted().dataString)
        assertFalse(rate.dialog?.isShowing == true)
        // Rate turns counting off, and a later launch leaves the stored count unchanged.
        assertFalse(settings.isNeedToTrackLaunchesCount)
        val count = settings.getLaunchesCount()
        openHome(Intent())
        assertEquals(count, settings.getLaunchesCount())
    }

    @Test
    fun ratePromptComesOnStoredMultiplesOfTenUntilNoThanks() {
        repeat(9) { settings.incrementLaunchesCount() }
        val tenth = rateDialog(openHome(Intent()))!!
        // Later closes the prompt but keeps counting.
        tap(tenth.view!!.findViewById(R.id.btnLater))
        assertFalse(tenth.dialog?.isShowing == true)
        assertTrue(settings.isNeedToTrackLaunchesCount)
        assertEquals(11L, settings.getLaunchesCount())
        // The next launch is not on a multiple of ten, so it shows no prompt.
        assertNull(rateDialog(openHome(Intent())))
        repeat(8) { settings.incrementLaunchesCount() }
        val twentieth = rateDialog(openHome(Intent()))!!
        // No thanks, like Rate, stops counting. Later launches neither show the prompt nor raise
        // the count from 21.
        tap(twentieth.view!!.findViewById(R.id.btnNoThanks))
        assertFalse(settings.isNeedToTrackLaunchesCount)
        assertNull(rateDialog(openHome(Intent())))
        assertEquals(21L, settings.getLaunchesCount())
    }

    /** Home started with [intent]'s data and extras, once it has shown its first content. */
    private fun openHome(intent: Intent): HomeActivity {
        // Marks the tutorial as seen and grants location so that Home goes straight to its
        // content. Only the intent's class is set here, and its data and extras are kept.
        settings.setTutorialViewed()
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        val home = start<HomeActivity>(intent.setClass(app, HomeActivity::class.java))
        waitFor("Home's first content") { content(home) != null }
        return home
    }

    /**
     * Null unless the content is a SinglePromotionFragment whose view and title are present.
     */
    private fun promotionTitle(home: HomeActivity): String? =
            (content(home) as? SinglePromotionFragment)?.view?.findViewById<TextView>(R.id.titleTextView)?.text?.toString()

    /**
     * Looks the prompt up on the framework fragment manager by its class's simple name, and
     * returns null when Home has not added it.
     */
    private fun rateDialog(home: HomeActivity): RateUsDialogFrag? =
            home.fragmentManager.findFragmentByTag(RateUsDialogFrag::class.java.simpleName) as RateUsDialogFrag?

    /**
     * The new-version dialog: waited for when [expected], else null unless it shows within a short
     * while (a dialog that is not to come can only be waited for so long).
     */
    private fun waitForVersionDialog(expected: Boolean = true): Dialog? {
        // The latest dialog counts only while it is showing and has the version title view, which
        // tells it apart from other dialogs such as the rate prompt.
        fun shown(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.tvTitles) != null }
        // When no dialog is expected, this runs for up to 1000 ms instead of failing, then reads
        // the dialog once more.
        if (expected) waitFor("the new-version dialog") { shown() != null } else runUntil(1000) { shown() != null }
        return shown()
    }
}
