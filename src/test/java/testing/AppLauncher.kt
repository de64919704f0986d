package testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import chapters.home.activity.HomeActivity
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.HowItWorksActivity
import ru.norrevel.shopper.activity.LocationExplainingActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app in its host, Robolectric, as Android does (README: the start command): the stand-in
 * server runs and `shopper.server` points at it, App is created from the manifest, the launcher
 * activity starts, and each activity the app then starts is followed in turn. Each screen reached
 * is printed and drawn to target/screens/. Where a screen waits for the user, the launcher taps its
 * way on (the tutorial's Skip, the location explainer's Not now). At Home's catalogue the app runs
 * on, its clock moved on, until the push library's first instance update (due 30 s after the
 * start) has reached the server; it stops there.
 * Not a test: surefire runs it only when named (-Dtest=AppLauncher).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the push library (ru.pelraro) instrumented runs on the app's clock, as on a phone
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = ["ru.pelraro"])
class AppLauncher : AppTest() {

    private val wayOn = mapOf<Class<*>, Int>(HowItWorksActivity::class.java to R.id.btnSkip, LocationExplainingActivity::class.java to R.id.btnNotNow)
    private val folder = File("target/screens").apply { deleteRecursively(); mkdirs() }

    @Test
    fun start() {
        println("stand-in server: ${server.baseUrl()}, App: ${app.javaClass.name}")
        var screen: Activity = launch()
        var count = 1
        while (true) {
            val shown = if (screen is HomeActivity) {
                waitFor("the catalogue") { promotionsShown(screen) > 0 }
                "${content(screen)?.javaClass?.simpleName}, ${promotionsShown(screen)} promotions listed"
            } else {
                runUntil(1500) { shadowOf(app).peekNextStartedActivity() != null || screen.isFinishing }
                screen.title
            }
            println("screen $count: ${screen.javaClass.name} ($shown) -> ${draw(screen, "$count-${screen.javaClass.simpleName}.png")}")
            if (screen is HomeActivity) return waitFor("the push library's first instance update") {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
                server.pushInstances().any { it["body"].asJsonObject["push_token"] != null }
            }
            if (shadowOf(app).peekNextStartedActivity() == null) {
                val button = wayOn[screen.javaClass] ?: return println("${screen.javaClass.simpleName} waits for the user")
                println("  tap ${screen.resources.getResourceEntryName(button)}")
                tap(screen.findViewById(button))
            }
            screen = follow()
            count++
        }
    }

    private fun draw(activity: Activity, name: String): String {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return "not drawn (closed before its first layout)"
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(folder, name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }
}
