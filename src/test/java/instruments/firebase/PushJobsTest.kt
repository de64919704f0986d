/*
 * Drives pushes and the push library's background work through the running app under Robolectric.
 * deliver wraps data pairs in a RemoteMessage and hands it to a freshly created MessagingService,
 * just as Firebase would. Assertions then read the shadow NotificationManager, the settings and
 * the server's recorded calls. mine narrows those calls to this installation's library instance.
 * advanceUntil moves the clock one second per check so the library's timed work can run. A push
 * shows only once settings hold the notification permission, so most tests set that first.
 */
package instruments.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import chapters.home.activity.HomeActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import network.ShopperNetApiClient
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.NotificationExplainingActivity
import ru.norrevel.shopper.fragments.ProfileNotAuthorizedFragment
import ru.norrevel.shopper.model.LibNotifyUserInfo
import ru.pelraro.libnotify.api.NotificationFactory
import ru.pelraro.libnotify.debug.NotifyDebugActivity
import ru.pelraro.libnotify.ui.activities.ImageAndTextActivity
import testing.AppTest
import utils.PushNotificationManager
import java.time.Duration

/**
 * Pushes as Firebase hands them to the app (the host creates [MessagingService] and calls
 * onMessageReceived or onNewToken) and the push library's jobs from the app's start. The library
 * (ru.pelraro) runs on Robolectric's clock, so its waits (30 s before the first instance update,
 * the events upload timeout) pass by moving the clock. Firebase's instance id service holds a push
 * token ([AppTest.ShadowFirebaseInstanceId]).
 */
@Config(instrumentedPackages = ["ru.pelraro"])
class PushJobsTest : AppTest() {

    // ---- pushes as the user meets them ----

    @Test
    fun plainPushShowsItsTextOnTheAppChannelAndOpensTheProfile() {
        val explainer = start<NotificationExplainingActivity>(Intent(app, NotificationExplainingActivity::class.java))
        tap(explainer.findViewById(R.id.btn_confirm))
        // The explainer stores the permission asynchronously, so the test waits for it; a push
        // delivered earlier would show nothing, as the next test shows.
        waitFor("the permission stored") { settings.isNotificationPermissionProvided }
        // A plain push carries its text under "message" and is shown by the app itself on the
        // app's own channel.
        deliver("message" to "Кэшбэк начислен")
        val shown = notifications().single()
        assertEquals(CHANNEL, shown.channelId)
        assertEquals("Кэшбэк начислен", shown.extras.getString(Notification.EXTRA_TEXT))
        shown.contentIntent.send()
        // No one is signed in here, so the notification lands on home's signed-out profile.
        val home = follow<HomeActivity>()
        assertTrue(content(home) is ProfileNotAuthorizedFragment)
    }

    @Test
    fun nothingShowsBeforeTheUserAllowsAndLibraryPushesNeverShowAsPlainOnes() {
        // These two arrive before the permission is granted, so neither shows and p0 never reports
        // a status.
        deliver("message" to "до разрешения")
        deliver("libnotify" to libraryNotification("p0"))
        settings.setNotificationPermissionProvided(true)
        // Carries no "message" key, so nothing is shown for it.
        deliver("text" to "без message")
        // With both keys present the library payload wins, and the plain "message" text is never
        // shown.
        deliver("libnotify" to libraryNotification("p1"), "message" to "не показывать")
        // The library uploads its events on a timer, so the clock must move before PushStatus
        // appears.
        advanceUntil("the library's notification and events") { notifications().isNotEmpty() && events("PushStatus").isNotEmpty() }
        val shown = notifications().single()
        assertNotEquals(CHANNEL, shown.channelId)
        // Only p1, the one push delivered after permission, is reported.
        assertEquals(listOf("p1"), events("PushStatus").map { it["metadata"].asJsonObject["push_id"].asString })
    }

    /** Notification, landing, button reported back. */
    @Test
    fun libraryPushBecomesTheLibraryNotificationAndItsLanding() {
        settings.setNotificationPermissionProvided(true)
        deliver("libnotify" to libraryNotification("p1"))
        // The notification is not there right after deliver returns, so the test polls for it.
        waitFor("the library's notification") { notifications().isNotEmpty() }
        val shown = notifications().single()
        assertNotEquals(CHANNEL, shown.channelId)
        assertEquals("Скидка 10%", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Только сегодня", shown.extras.getString(Notification.EXTRA_TEXT))
        // The toast's big_image_url turns into the notification's big picture.
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE))

        // The content intent opens the toast's "main" landing, which is an activity template.
        shown.contentIntent.send()
        waitFor("the landing") { shadowOf(app).peekNextStartedActivity() != null }
        val landing = follow<ImageAndTextActivity>()
        // The landing fills its texts in after it starts, so the title is waited for before the
        // other views are read.
        waitFor("the landing's texts") { text(landing, R.id.titleTextView) == "Заголовок" }
        assertEquals("Текст акции", text(landing, R.id.richTextView))
        assertEquals("Открыть", text(landing, R.id.button0))
        assertNotNull(landing.findViewById<ImageView>(R.id.imageView)!!.drawable)
        // The button's action posts a PromoOpened event whose value is the push id. Its "dismiss"
        // landing then closes the screen.
        tap(landing.findViewById(R.id.button0))
        advanceUntil("the button's event") { events("PromoOpened").isNotEmpty() }
        assertEquals("p1", events("PromoOpened").single()["value"].asString)
        assertTrue(landing.isFinishing)
    }

    @Test
    fun lockScreenCopyOfALibraryPushShowsOnlyItsPublicTexts() {
        settings.setNotificationPermissionProvided(true)
        // Two versions of the text are set: title, content and big_content for the full
        // notification, and public_title and public_content for the lock screen.
        deliver("libnotify" to """{"type":"notification","metadata":{"push_id":"p2"},"notification":{"toast":{
            "title":"Кэшбэк 300 ₽","content":"Чек №42 принят","big_content":"Чек №42 на 1200 ₽ принят",
            "public_title":"Кэшбэк","public_content":"Новое уведомление","landing":"main"},
            "landing":{"main":{"type":"weblink","weblink":{"url":"https://shop.example/checks/42"}}}}}""")
        waitFor("the library's notification") { notifications().isNotEmpty() }
        val shown = notifications().single()
        assertEquals("Чек №42 на 1200 ₽ принят", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The public version repeats public_content as its big text, so the private big_content
        // never reaches the lock screen.
        val public = shown.publicVersion.extras
        assertEquals(listOf("Кэшбэк", "Новое уведомление", "Новое уведомление"), listOf(Notification.EXTRA_TITLE,
                Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT).map { public.getCharSequence(it).toString() })
    }

    @Test
    fun newTokenIsStoredSentWithTheDeviceAndReachesTheLibraryServer() {
        // The user signs in first, so the device call made with the new token carries a user.
        signIn()
        // The instance id shadow is set to the token the service receives, so anything reading the
        // token from there sees the same value.
        ShadowFirebaseInstanceId.token = "fcm-token-2"
        service().onNewToken("fcm-token-2")
        waitFor("POST devices with the token") { server.devices().any { it["token"].asString == "fcm-token-2" } }
        // The device call carries the library's instance id, which ties the app's device record to
        // this library instance.
        assertEquals(instanceId, server.devices().first { it["token"].asString == "fcm-token-2" }["instance_id"].asString)
        assertEquals("fcm-token-2", settings.getFirebaseToken())
        // Earlier instance updates may lack push_token, hence the null-safe read. The library
        // sends this update only after clock time passes.
        advanceUntil("the library's instance update with the token") { instances().any { it["push_token"]?.asString == "fcm-token-2" } }
    }

    @Test
    fun channelExistsFromStartAndTheAllowedCheckFollowsItsImportance() {
        // The channel already exists at start, before any push, at default importance.
        val channel = notificationManager().getNotificationChannel(CHANNEL)!!
        assertEquals(app.getString(R.string.default_notification_channel_name), channel.name)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        signIn()
        settings.setNotificationPermissionProvided(true)
        restartApp()
        // With the permission given and the channel at default importance, the restart's device
        // call reports allowed as 1.
        waitFor("the device, notifications allowed") { server.devices().any { it["push_notifications_allowed"].asInt == 1 } }
        // Lowering the channel to IMPORTANCE_NONE alone turns the report into 2 at the next start,
        // with the stored permission unchanged.
        notificationManager().getNotificationChannel(CHANNEL)!!.importance = NotificationManager.IMPORTANCE_NONE
        restartApp()
        waitFor("the device, notifications blocked") { server.devices().any { it["push_notifications_allowed"].asInt == 2 } }
    }

    @Test
    fun signInAndOutSetAndEmptyTheLibraryUserAndSignOutLogsTheDeviceOut() {
        signIn()
        PushNotificationManager.INSTANCE.updateLibnotifyUserInfo() // as the sign-in screens do
        // The library sends the user's id as last_user_id and uploads each profile field as an
        // event named after that field.
        advanceUntil("the user and its properties") { events("first_name").isNotEmpty() && "1" in userIds() }
        assertEquals(listOf("Иван", "Петров", "ivan@example.com"),
                listOf("first_name", "last_name", "Email").map { events(it).single()["value"].asString })

        // Signing out posts a device call with action "logout" that still carries the old user id
        // "1".
        startHome().logOutAndShowProfileFragment()
        waitFor("the device logout") { server.devices().any { it["action"].asString == "logout" } }
        assertEquals("1", server.devices().single { it["action"].asString == "logout" }["user_id"].asString)
        // Each field event now appears twice. The second copy has no value, and the last instance
        // update carries an empty user id.
        advanceUntil("the emptied user") { events("first_name").size == 2 && userIds().last() == "" }
        assertTrue(listOf("first_name", "last_name", "Email").all { !events(it)[1].has("value") })
        assertNull(settings.libNotifyUserInfo)
    }

    @Test
    fun userInfoComesFromTheCacheThenTheStoredProfileThenTheFetchedOne() {
        // The first account signs in, so its profile, id "1", is the one a fetch would return.
        signIn("ivan@example.com")
        // A second account's profile is fetched and stored as the saved profile, so the three
        // sources give three different ids.
        settings.profile = ShopperNetApiClient.make.getProfile(server.signIn("maria@example.com")).toBlocking().first().profile
        // The cached library user info, id "7", takes precedence over both profiles.
        settings.saveLibNotifyUserInfo(LibNotifyUserInfo().apply { id = "7" })
        val manager = PushNotificationManager.INSTANCE
        manager.updateLibnotifyUserInfo()
        advanceUntil("the cached user") { "7" in userIds() }

        settings.saveLibNotifyUserInfo(null)
        manager.updateLibnotifyUserInfo()
        // Updates before the one carrying "7" are dropped, so a "2" only counts if it came after
        // the cache was emptied.
        waitFor("the stored profile's user") { userIds().dropWhile { it != "7" }.contains("2") }
        // Taking the id from the stored profile also writes the result back into the cache.
        assertEquals("2", settings.libNotifyUserInfo!!.id)

        settings.saveLibNotifyUserInfo(null)
        // With neither cache nor stored profile left, the manager fetches the profile, which
        // carries id "1".
        settings.profile = null
        manager.updateLibnotifyUserInfo()
        waitFor("the fetched profile's user") { userIds().dropWhile { it != "2" }.contains("1") }
        assertEquals("1", settings.libNotifyUserInfo!!.id)
    }

    // ---- the push library's jobs from the app's start ----

    @Test
    fun appStartStartsTheLibraryAndItsInstanceUpdateReachesTheServer() {
        // The library's first instance update waits on its timer, hence advancing the clock.
        advanceUntil("the instance update") { instances().isNotEmpty() }
        assertEquals(ShadowFirebaseInstanceId.FIRST_TOKEN, instances()[0]["push_token"].asString)
        assertEquals("0123456789abcdef", instances()[0]["system_id"].asString)
    }

    @Test
    fun pingUpdatesTheInstanceAndDirectPushIsBroadcastAndReported() {
        settings.setNotificationPermissionProvided(true)
        // The receiver is registered before any direct push arrives, so the broadcast cannot be
        // missed.
        val direct = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                direct += intent
            }
        }, IntentFilter(NotificationFactory.LIBNOTIFY_DIRECT_PUSH_BROADCAST_ACTION))
        // Waiting for the start's update first makes the ping's update the second one.
        advanceUntil("the start's instance update") { instances().isNotEmpty() }
        deliver("libnotify" to """{"type":"ping","metadata":{"push_id":"g1"}}""")
        waitFor("the ping's instance update") { instances().size >= 2 }
        deliver("libnotify" to """{"type":"direct","metadata":{"push_id":"d1"},"direct":{"content":"{\"promo\":5}"}}""")
        waitFor("the direct push's status") { mine(server.pushStatuses()).isNotEmpty() }
        // A direct push is reported as Delivered, separately from its local broadcast.
        assertEquals("Delivered", mine(server.pushStatuses()).single()["status"].asString)
        // the status is stamped in server time (ms), from the server_time (s) of the instance answer
        assertTrue(Math.abs(mine(server.pushStatuses()).single()["ts"].asLong - System.currentTimeMillis()) < 60000)
        waitFor("the broadcast") { direct.isNotEmpty() }
        // The direct push's content string is passed through as-is under the payload key.
        assertEquals("{\"promo\":5}", direct.single().getStringExtra(NotificationFactory.LIBNOTIFY_DIRECT_PUSH_PAYLOAD_KEY))
    }

    @Test
    fun collectedEventsAreUploadedAndRemovedOnceAccepted() {
        settings.setNotificationPermissionProvided(true)
        launch()
        advanceUntil("the start's events") { events("AppFirstLaunch").isNotEmpty() }
        deliver("libnotify" to """{"type":"direct","metadata":{"push_id":"d2"},"direct":{"content":"x"}}""")
        advanceUntil("the push's events") { events("DirectPushStatus").isNotEmpty() }
        // Exactly one AppFirstLaunch went up, although events were uploaded more than once.
        assertEquals(1, events("AppFirstLaunch").size)
        // The latest upload holds only new events, so events the server has already accepted are
        // not sent again.
        assertFalse(mine(server.pushEvents()).last().toString().contains("AppFirstLaunch"))
    }

    @Test
    fun debugScreenListsItsParametersAndWritesAnEditedOneBack() {
        val debug = start<NotifyDebugActivity>(Intent(app, NotifyDebugActivity::class.java))
        val list = debug.findViewById<ListView>(R.id.settingsView)!!
        // The debug list has 34 rows, and row 3 is the "application" parameter.
        assertEquals(34, list.adapter.count)
        val row = list.adapter.getView(3, null, list)
        assertEquals("application", text(row, R.id.name))
        // Setting the text alone, with no save step, changes the library's debug parameter.
        row.findViewById<EditText>(R.id.value)!!.setText("shopper-debug")
        assertEquals("shopper-debug", NotificationFactory.getDebugParam("application"))
    }

    @Test
    fun debugScreenSharesTheInstancePropertiesFromTheServer() {
        // The server must hold an instance update before it can answer the share's lookup.
        advanceUntil("the instance update") { instances().isNotEmpty() }
        val debug = start<NotifyDebugActivity>(Intent(app, NotifyDebugActivity::class.java))
        val list = debug.findViewById<ListView>(R.id.settingsView)!!
        // Row 0 is set to this installation's instance id before the share is requested.
        list.adapter.getView(0, null, list).findViewById<EditText>(R.id.value)!!.setText(instanceId)
        shadowOf(debug).clickMenuItem(R.id.shareInstanceInfoDump)
        waitFor("the share") { shadowOf(app).peekNextStartedActivity() != null }
        val shared = nextStarted().getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is a header that ends in "): " and a newline, followed by the instance
        // properties as JSON.
        val properties = JsonParser().parse(shared.substringAfter("): \n")).asJsonObject
        assertEquals(ShadowFirebaseInstanceId.FIRST_TOKEN, properties["push_token"].asString)
        // The shared application value must equal the one in the first instance update.
        assertEquals(instances()[0]["application"], properties["application"])
    }

    // ---- helpers ----

    private fun service(): MessagingService = Robolectric.buildService(MessagingService::class.java).create().get()

    /** A push as Firebase delivers it: the sender in "from", the data beside it. */
    private fun deliver(vararg data: Pair<String, String>) {
        // The sender goes under "from" and every data pair becomes a string extra. idle() then
        // lets work started by the push run before the checks.
        service().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "123456789012")
            data.forEach { putString(it.first, it.second) }
        }))
        idle()
    }

    private fun notificationManager() = app.getSystemService(NotificationManager::class.java)!!

    private fun notifications(): List<Notification> = shadowOf(notificationManager()).allNotifications

    /** As [waitFor], moving the clock on a second at a time. */
    private fun advanceUntil(what: String, condition: () -> Boolean) = waitFor(what, 10000) {
        // Each check moves the clock forward one second and then evaluates, so a 30 s wait ends
        // around the 30th check.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        condition()
    }

    /** This installation's library instance (a late call of the last test's library carries another). */
    private val instanceId by lazy { NotificationFactory.get(app).instanceId }

    /** The bodies of the library's calls of this instance, oldest first. */
    private fun mine(calls: List<JsonObject>) = calls.filter { it["instance_id"].asString == instanceId }.map { it["body"].asJsonObject }

    private fun instances() = mine(server.pushInstances())

    /** The user ids of the instance updates. */
    private fun userIds(): List<String> = instances().map { it["last_user_id"].asString }

    /** The uploaded events of that name, oldest first. */
    private fun events(name: String): List<JsonObject> = mine(server.pushEvents())
            .flatMap { it["groups"].asJsonArray }
            .flatMap { it.asJsonObject["events"].asJsonArray.map { e -> e.asJsonObject } }
            .filter { it["name"].asString == name }

    /**
     * The id fills both push_id and the button's PromoOpened value, linking the reported event
     * back to its push. send_events_immediately is set to 1.
     */
    private fun libraryNotification(id: String) = """{"type":"notification","metadata":{"push_id":"$id"},"send_events_immediately":1,
        "notification":{"toast":{"title":"Скидка 10%","content":"Только сегодня","landing":"main",
        "big_image_url":"https://cdn.example/images/promo.png"},
        "landing":{"main":{"type":"activity","activity":{"template":{"title":"Заголовок","content":"Текст акции",
        "image_url":"https://cdn.example/images/landing.png"},
        "buttons":[{"text":"Открыть","landing":"dismiss","actions":[{"type":"event","name":"PromoOpened","value":"$id"}]}]}}}}}"""

    private companion object {
        /**
         * The app's own notification channel. Library notifications use another channel, which the
         * tests check with assertNotEquals.
         */
        const val CHANNEL = "ru.norrevel.shopper.DEFAULT_NOTIFICATION_CHANNEL"
    }
}
