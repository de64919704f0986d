package modules.splash

import android.Manifest
import chapters.home.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.norrevel.shopper.activity.HowItWorksActivity
import testing.AppTest

class StartJobsTest : AppTest() {

    @Test
    fun splashLeadsAFirstStartToTheTutorial() {
        val splash = launch()
        assertEquals(HowItWorksActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun homeShowsTheCatalogue() {
        val home = startHome()
        assertTrue(promotionsShown(home) > 0)
    }
}
