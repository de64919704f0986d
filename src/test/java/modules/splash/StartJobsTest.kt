/*
 * Follows the app from launch: Application setup and device registration, then the splash's choice
 * among the tutorial, the location explainer and Home, then each of those screens' own exits. The
 * splash routes on two inputs, whether the tutorial is marked viewed in settings and whether
 * coarse location is granted. The tests change those between launches and read the next started
 * intent to see where the app went.
 */
package modules.splash

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.support.v4.view.ViewPager
import android.view.View
import chapters.home.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.HowItWorksActivity
import ru.norrevel.shopper.activity.LocationExplainingActivity
import ru.norrevel.shopper.impl.App
import testing.AppTest
import ui.views.PagerIndicatorView

/** Start-up, splash routing, the tutorial and the location explainer, from the launcher on. */
class StartJobsTest : AppTest() {

    @Test
    fun startUpSetsTheAppUpAndSendsTheSignedInDeviceToTheServer() {
        // The test Application is the one App.instance holds, and the default notification channel
        // already exists at startup.
        assertEquals(app, App.instance)
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel("ru.norrevel.shopper.DEFAULT_NOTIFICATION_CHANNEL"))
        signIn("ivan@example.com")
        // A restart builds a new Application. With a saved session, startup posts a "register"
        // action carrying the device id, the advertising id from the shadow client and the
        // server's user id.
        val restarted = restartApp()
        assertEquals(restarted, App.instance)
        waitFor("POST devices") { server.devices().isNotEmpty() }
        val device = server.devices()[0]
        assertEquals("register", device["action"].asString)
        assertEquals("0123456789abcdef", device["device_id"].asString)
        assertEquals(ShadowAdvertisingIdClient.ID, device["advertising_id"].asString)
        assertEquals(server.profile("ivan@example.com")["id"].asString, device["user_id"].asString)
    }

    @Test
    fun splashLeadsOnByTutorialAndLocationAndCloses() {
        // With nothing set, the tutorial comes first. Once it is viewed the explainer comes next,
        // and once coarse location is granted the splash goes to Home.
        assertSplashLeadsTo(HowItWorksActivity::class.java)
        settings.setTutorialViewed()
        assertSplashLeadsTo(LocationExplainingActivity::class.java)
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertSplashLeadsTo(HomeActivity::class.java)
    }

    /**
     * getBooleanExtra defaults to true here, so the check passes only if the splash explicitly
     * sends SHOULD_JUST_CLOSE_ACTIVITY as false.
     */
    private fun assertSplashLeadsTo(next: Class<out Activity>) {
        val splash = launch()
        val intent = nextStarted()
        assertEquals(next.name, intent.component!!.className)
        assertFalse(intent.getBooleanExtra(HowItWorksActivity.SHOULD_JUST_CLOSE_ACTIVITY, true))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun tutorialPagesThenSkipOrStartStoreItViewedAndLeadOn() {
        launch()
        val fromSplash = nextStarted()
        val tutorial = start<HowItWorksActivity>(fromSplash)
        val pager = tutorial.findViewById<ViewPager>(R.id.howItWorksViewPager)!!
        // The tutorial has three pages, and Start stays hidden until the last page.
        assertEquals(3, pager.adapter!!.count)
        assertTrue(tutorial.findViewById<View>(R.id.pagerIndicator) is PagerIndicatorView)
        assertEquals(View.GONE, tutorial.findViewById<View>(R.id.btnStart)!!.visibility)
        // Skip marks the tutorial viewed. Location is not granted yet, so it leads to the
        // explainer and closes the tutorial.
        tap(tutorial.findViewById(R.id.btnSkip))
        assertTrue(settings.isTutorialViewed())
        assertEquals(LocationExplainingActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(tutorial.isFinishing)

        // With the permission granted, the same intent is started again, and moving to page index
        // 2 reveals Start, which now leads to Home.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        val again = start<HowItWorksActivity>(fromSplash)
        again.findViewById<ViewPager>(R.id.howItWorksViewPager)!!.currentItem = 2
        idle()
        val startButton = again.findViewById<View>(R.id.btnStart)!!
        assertEquals(View.VISIBLE, startButton.visibility)
        tap(startButton)
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun locationExplainerLeadsHomeOnBothGrantsOrOnNotNow() {
        settings.setTutorialViewed()
        launch()
        val fromSplash = nextStarted()
        val explainer = start<LocationExplainingActivity>(fromSplash)
        // Confirm asks for coarse and fine location together. The test grants both and delivers
        // the result to the activity itself.
        tap(explainer.findViewById(R.id.btnConfirm))
        val asked = shadowOf(explainer).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                asked.requestedPermissions.toList())
        grant(*asked.requestedPermissions)
        val granted = PackageManager.PERMISSION_GRANTED
        explainer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(granted, granted))
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(explainer.isFinishing)

        // "Not now" also leads Home and closes the explainer.
        val notNow = start<LocationExplainingActivity>(fromSplash)
        tap(notNow.findViewById(R.id.btnNotNow))
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(notNow.isFinishing)
    }
}
