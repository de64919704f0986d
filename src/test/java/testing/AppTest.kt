package testing

import android.Manifest
import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import chapters.home.activity.HomeActivity
import chapters.promotions.fragment.PromotionListHolderFragment
import chapters.promotions.fragment.PromotionsListFragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.iid.FirebaseInstanceId
import instruments.SettingsProvider
import instruments.deeplinks.LinksTrackingManager
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadow.api.Shadow
import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Section
import ru.pelraro.libnotify.api.NotificationFactory
import ru.pelraro.notify.core.api.ApplicationModule
import ru.pelraro.notify.core.api.InternalFactory
import ru.pelraro.notify.core.storage.UnsafeInstallation
import stubserver.StandInServer
import ui.adapters.PromotionsGridAdapter
import utils.PushNotificationManager
import java.io.IOException
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base of the job tests: the app run in Robolectric as Android runs it, against the stand-in server.
 *
 * Before each test the stand-in server runs (back at its seed) and the `shopper.server` setting points
 * at it; then Robolectric creates [App] from the manifest (App.onCreate already calls the server).
 * [launch] starts the launcher activity, [follow] builds the activity the app started last, [waitFor]
 * lets the main looper and the app's background threads work until a condition holds. The host is
 * a phone with Google Play services, which Robolectric has not: their answers to the app are given
 * here ([ShadowAdvertisingIdClient], [ShadowFirebaseInstanceId]).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = [AppTest.ShadowAdvertisingIdClient::class, AppTest.ShadowFirebaseInstanceId::class])
abstract class AppTest {

    val server: StandInServer get() = StandInServer.instance()

    /** The App of this test; the first use creates it (Robolectric, from the manifest). */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    val settings: SettingsProvider get() = app.settingsProvider

    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun startServerThenApp() {
        StandInServer.start()
        server.reset()
        // One class loader serves every test, while each test gets a new App: what a new process
        // starts afresh is put back here (the push manager's and the push library's once-per-process
        // set-up, the deep-link store that holds the first App's preferences).
        newPushProcess()
        ShadowFirebaseInstanceId.token = ShadowFirebaseInstanceId.FIRST_TOKEN
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        app
        LinksTrackingManager.run { getAllPromotionLinkKeys().clear(); clearUserFromDeepLinkLastParams(); clearUserInvitedById() }
    }

    @After
    fun closeActivities() {
        controllers.reversed().forEach { runCatching { it.close() } }
        idle()
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Builds the activity of [intent] through its whole start (create, start, resume, visible); the
     * one below is paused and then stopped, or destroyed if it is finishing, as Android does.
     * [caller], the activity that started it for a result, is its calling activity, as Android sets it.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent, caller: Activity? = null): T {
        val type = Class.forName(intent.component!!.className) as Class<T>
        val below = controllers.lastOrNull { !it.get().isDestroyed }?.pause()
        val controller = Robolectric.buildActivity(type, intent)
        caller?.let { shadowOf(controller.get()).setCallingActivity(it.componentName) }
        controller.setup()
        below?.stop()?.apply { if (get().isFinishing) destroy() }
        controllers += controller
        idle()
        return controller.get()
    }

    /** The intent of the activity the app started last (from any activity or the App), or a failure. */
    fun nextStarted(): Intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("The app started no activity")

    /** Starts the activity the app asked for last (for a result of [caller]), as Android would. */
    fun <T : Activity> follow(caller: Activity? = null): T = start(nextStarted(), caller)

    /**
     * Back to [caller] once [child] has finished: caller restarted, given child's result (as child set
     * it) and resumed, child destroyed, as Android does.
     */
    fun deliverResult(caller: Activity, child: Activity) {
        val result = shadowOf(child)
        val childController = controllers.first { it.get() === child }.pause()
        val callerController = controllers.first { it.get() === caller }.restart()
        shadowOf(caller).receiveResult(child.intent, result.resultCode, result.resultIntent)
        callerController.resume()
        childController.stop().destroy()
        idle()
    }

    /** Grants runtime permissions (granted as if the user had allowed them before). */
    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Signs [user] in as the sign-in screens do: a token from the server, stored in the settings. */
    fun signIn(user: String = "ivan@example.com") {
        settings.saveToken(server.signIn(user))
    }

    /**
     * A returning user's start: tutorial seen, coarse location granted, so the splash leads to Home;
     * returns Home, once the catalogue from the server is shown unless [untilCatalogue] is false.
     */
    fun startHome(untilCatalogue: Boolean = true): HomeActivity {
        settings.setTutorialViewed()
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        launch()
        val home = follow<HomeActivity>()
        if (untilCatalogue) waitFor("the catalogue") { promotionsShown(home) > 0 }
        return home
    }

    /** [user] signed in, Home started and its Profile tab tapped; returns Home. */
    fun profileTab(user: String = "ivan@example.com"): HomeActivity {
        signIn(user)
        val home = startHome()
        tapTab(home, 2)
        return home
    }

    /** Takes the network away (no active network); returns what gives it back. */
    fun offline(): () -> Unit {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        return { shadowOf(manager).setActiveNetworkInfo(network) }
    }

    /** Taps a bottom tab of Home (0 promotions, 1 scan, 2 profile). */
    fun tapTab(home: HomeActivity, index: Int) = tap(home.findViewById(arrayOf(R.id.tab1, R.id.tab2, R.id.tab3)[index]))

    fun tap(view: View?) {
        assertNotNull("no such view", view)
        view!!.performClick()
        idle()
    }

    /** A finger's tap where [view] is on screen, delivered through the window as a user's is. */
    fun touch(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { touch(view.rootView, it, x, y) }
        idle()
    }

    /** One touch event ([action]) at [x], [y] of [view]. */
    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    fun text(activity: Activity, id: Int): String = text(activity.window.decorView, id)

    fun text(fragment: Fragment, id: Int): String = text(fragment.view!!, id)

    fun text(root: View, id: Int): String = root.findViewById<TextView>(id)!!.text.toString()

    /** Texts of the text views under [root] (those with [ids], if any given), in layout order. */
    fun texts(root: View, vararg ids: Int): List<String> =
            views(root).filterIsInstance<TextView>().filter { ids.isEmpty() || it.id in ids }.map { it.text.toString() }

    fun texts(activity: Activity, vararg ids: Int): List<String> = texts(activity.window.decorView, *ids)

    /** The row at [position] of [list], scrolled into view and laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The fragment shown in Home's content area. */
    fun content(activity: FragmentActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.rlContentContainer)

    /** Home's catalogue: its section tabs and their pages. */
    fun holder(home: HomeActivity) = content(home) as PromotionListHolderFragment

    /** The catalogue's page of section [id]. */
    fun page(home: HomeActivity, id: String) = holder(home).childFragmentManager.fragments.filterIsInstance<PromotionsListFragment>()
            .first { (it.arguments!!.getSerializable(PromotionsListFragment.SECTION) as Section).id == id }

    fun rows(home: HomeActivity, id: String) = page(home, id).view!!.findViewById<RecyclerView>(R.id.rvPromotions)!!

    /** The promotions list of section [id], once loaded. */
    fun list(home: HomeActivity, id: String = "~all"): RecyclerView {
        waitFor("the list of $id") { runCatching { rows(home, id).adapter }.getOrNull() != null }
        return rows(home, id)
    }

    /** Taps the banner [index] of the catalogue's "All" page, paging the carousel to it. */
    fun tapBanner(home: HomeActivity, index: Int) {
        list(home).scrollToPosition(0)
        // the page reloads on each start (after Back too) and then lays out a new adapter
        waitFor("the banners") {
            page(home, "~all").view!!.findViewById<View>(R.id.progress)!!.visibility != View.VISIBLE && list(home).findViewHolderForAdapterPosition(0) != null
        }
        val pager = list(home).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ViewPager>(R.id.vpPagerBanners)!!
        pager.currentItem = pager.adapter!!.count / 2 + index
        idle()
        tap(views(pager).first { (it as? TextView)?.text == bannerTexts[index] }.parent as View)
    }

    /** Promotions listed on the promotion pages shown in [activity]. */
    fun promotionsShown(activity: Activity): Int =
            views(activity.window.decorView).filterIsInstance<RecyclerView>()
                    .mapNotNull { it.adapter as? PromotionsGridAdapter<*> }
                    .sumOf { it.dataSet.size }

    /** Lets due main-looper work run (the looper is PAUSED: it runs only when asked to). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper, its clock kept in step with real time, while the app's io threads and
     * OkHttp talk to the server, until [condition] holds; fails after [timeoutMs]. The default is
     * generous for slow machines (it costs nothing when the condition holds).
     */
    fun waitFor(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        if (!runUntil(timeoutMs, condition)) fail("Timed out waiting for $what")
    }

    /** As [waitFor], but after [timeoutMs] it just returns false. */
    fun runUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** The app started again, as in a new process: a new App on the same data, created and set up. */
    fun restartApp(): App {
        newPushProcess()
        val restarted = Instrumentation.newApplication(App::class.java, app.baseContext) as App
        restarted.onCreate()
        return restarted
    }

    /** Play services' advertising id service on a phone: this device's id, "limit ad tracking" off. */
    @Implements(AdvertisingIdClient::class)
    class ShadowAdvertisingIdClient {
        companion object {
            const val ID = "5b1c8c5e-3f0a-4d8e-9a57-2f4c1b7d9e01"

            @JvmStatic
            @Implementation
            fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info = AdvertisingIdClient.Info(ID, false)
        }
    }

    /** Firebase's instance id service on a phone with Play services: the push token it holds. */
    @Implements(FirebaseInstanceId::class)
    class ShadowFirebaseInstanceId {
        @Implementation
        fun getToken(authorizedEntity: String, scope: String): String = token ?: throw IOException("SERVICE_NOT_AVAILABLE")

        @Implementation
        fun deleteInstanceId() {
            token = null
        }

        companion object {
            const val FIRST_TOKEN = "fcm-token-1"

            /** Firebase's token of this installation, none after deleteInstanceId; [FIRST_TOKEN] at each test's start. */
            var token: String? = FIRST_TOKEN

            @JvmStatic
            @Implementation
            fun getInstance(): FirebaseInstanceId = Shadow.newInstanceOf(FirebaseInstanceId::class.java)
        }
    }

    companion object {
        /** The seed's mobile_catalog banners: invitation, promotion 1, promotion set [1, 2], section "Напитки". */
        val bannerTexts = listOf("Пригласите друга и получите 100 ₽", "Кешбэк 10% на молочные продукты",
                "Лучшие акции недели", "Акции на напитки")

        fun views(root: View): List<View> =
                listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

        /**
         * The push manager and the push library as a new process finds them: not set up, no core
         * (the last one's threads end), no cached instance id or debug settings of an earlier App.
         */
        private fun newPushProcess() {
            (field(PushNotificationManager::class.java, "isInitialized").get(PushNotificationManager.INSTANCE) as AtomicBoolean).set(false)
            (field(NotificationFactory::class.java, "initialized").get(null) as AtomicBoolean).set(false)
            field(NotificationFactory::class.java, "component").set(null, null)
            Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name.startsWith("libnotify") }.forEach { it.quit() }
            field(InternalFactory::class.java, "core").set(null, null)
            field(InternalFactory::class.java, "bootstrapped").set(null, false)
            (field(InternalFactory::class.java, "initializers").get(null) as MutableList<*>).clear()
            field(UnsafeInstallation::class.java, "id").set(null, null)
            field(ApplicationModule::class.java, "debugSettings").set(InternalFactory.getAppModule(), null)
        }

        private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    }
}
