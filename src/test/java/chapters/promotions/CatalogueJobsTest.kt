/*
 * Exercises Home's catalogue and the screens it leads to: city picker, search, favourites, banner
 * sets and single promotion. Each test checks what is shown, which activity is started, and what
 * the server's cart, profile and banner-click log hold afterwards. Small helpers read the
 * toolbar's title and cart badge, list the promotion ids an adapter holds, and find a promotion's
 * row by its id. Activities started for a result are taken with follow and answered with
 * deliverResult, so the caller's reaction is checked in the same test. frames and swipeAndRemove
 * move the main looper forward in 16 ms steps and draw each step, so that animations and swipe
 * decorations advance.
 */
package chapters.promotions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import bratelio.SearchCityActivity
import bratelio.SearchPromosActivity
import bratelio.mvp.model.City
import chapters.home.activity.HomeActivity
import chapters.promotions.fragment.PromotionListHolderFragment
import chapters.promotions.fragment.SinglePromotionFragment
import chapters.promotions.mvp.presenter.PromoListPresenterImpl
import modules.authorization.AuthorizationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.CustomWebActivity
import ru.norrevel.shopper.activity.FavoritesActivity
import ru.norrevel.shopper.activity.InviteFriendsActivity
import ru.norrevel.shopper.fragments.DetailPromotionsFragment
import ru.norrevel.shopper.model.Promotion
import testing.AppTest
import ui.adapters.PromotionsGridAdapter
import java.time.Duration

/** Browse, search and keep promotions, from Home's catalogue against the stand-in server. */
class CatalogueJobsTest : AppTest() {

    /**
     * Email of the user that the no-argument signIn() signs in, as the cart checks that follow
     * signIn() show. It is used to read that user's cart and profile on the server.
     */
    private val ivan = "ivan@example.com"

    /**
     * Both find helpers throw when the view is missing, so a wrong id fails at the lookup instead
     * of later.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!
    private fun toolbar(home: HomeActivity) = home.find<Toolbar>(R.id.toolbar)
    private fun title(home: HomeActivity) = toolbar(home).find<TextView>(R.id.tvTitle).text.toString()
    /**
     * The cart item's action view, which holds the counter badge and receives the tap.
     */
    private fun cart(home: HomeActivity) = toolbar(home).menu.findItem(R.id.cart).actionView!!
    private fun badge(home: HomeActivity) = cart(home).find<TextView>(R.id.tv_counter).text.toString()
    private fun list(fragment: Fragment) = fragment.view!!.find<RecyclerView>(R.id.recyclerView)
    /**
     * as? only checks the adapter class, not its type argument. A missing adapter or one of
     * another class gives an empty list, so ids() reads as "no promotions" instead of throwing.
     */
    @Suppress("UNCHECKED_CAST")
    private fun shown(rv: RecyclerView) = (rv.adapter as? PromotionsGridAdapter<Promotion>)?.dataSet ?: mutableListOf()
    private fun ids(rv: RecyclerView) = shown(rv).map { it.id }
    /**
     * first throws when id is not among the shown promotions.
     */
    private fun inCart(rv: RecyclerView, id: String) = shown(rv).first { it.id == id }.inCart
    private fun started(): String = nextStarted().component!!.className
    /**
     * Runs the toolbar's search action as if it had been picked from the menu.
     */
    private fun searchFrom(home: HomeActivity) = toolbar(home).menu.performIdentifierAction(R.id.mToolbarSearch, 0)

    /** The row of promotion [id] in [rv], scrolled into view. */
    private fun row(rv: RecyclerView, id: String): View {
        // Adapter positions put the banner row first whenever there are banners. With banners, the
        // promotion at data index 2 is at row position 3.
        val adapter = rv.adapter as PromotionsGridAdapter<*>
        return row(rv, adapter.dataSet.indexOfFirst { it.id == id } + if (adapter.bannersDataSet.isEmpty()) 0 else 1)
    }

    /**
     * Taps the favourite icon on the row of promotion id, which adds the promotion to the cart or
     * removes it.
     */
    private fun favourite(rv: RecyclerView, id: String) = tap(row(rv, id).find(R.id.ivFavorite))

    /** Lets time pass frame by frame, each frame drawn (view animations and item decorations run in draw). */
    private fun frames(activity: Activity, ms: Long) {
        // One 480x960 bitmap serves as the canvas for every frame.
        val canvas = Canvas(Bitmap.createBitmap(480, 960, Bitmap.Config.ARGB_8888))
        // 400 ms gives 25 frames of 16 ms, and any remainder under 16 ms is dropped.
        repeat((ms / 16).toInt()) {
            // Moves the main looper clock forward 16 ms, running whatever is due by then, before
            // the frame is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            activity.window.decorView.draw(canvas)
        }
    }

    /** Swipes the first row of the favourites to the left and taps the Remove area it uncovers. */
    private fun swipeAndRemove(activity: Activity, rv: RecyclerView) {
        // The swipe runs along the vertical middle of the first child row.
        val item = rv.getChildAt(0)
        val y = item.top + item.height / 2f
        touch(rv, MotionEvent.ACTION_DOWN, rv.width - 2f, y)
        // Starts 2 px from the right edge and moves left in 40 px steps to half a width past the
        // left edge. For a 480 px list that is 460, 420 and so on down to -240, so the row travels
        // one and a half widths.
        for (x in rv.width - 20 downTo -rv.width / 2 step 40) touch(rv, MotionEvent.ACTION_MOVE, x.toFloat(), y)
        touch(rv, MotionEvent.ACTION_UP, -rv.width / 2f, y)
        // 400 ms of drawn frames let the row settle in its swiped-open place before the second
        // tap.
        frames(activity, 400)
        // the right end of the row's width, which the shifted row no longer covers
        touch(rv, MotionEvent.ACTION_DOWN, item.measuredWidth - 10f, y)
        touch(rv, MotionEvent.ACTION_UP, item.measuredWidth - 10f, y)
        // Runs what the tap on the Remove area posted.
        idle()
    }

    /**
     * Searches every view under the decor for the snackbar's action button, and returns null once
     * the snackbar is gone.
     */
    private fun snackbarAction(activity: Activity) = views(activity.window.decorView).firstOrNull { it.id == android.support.design.R.id.snackbar_action }

    private fun type(field: EditText, text: String) {
        // setText fires the field's text watchers. idle then runs whatever they posted.
        field.setText(text)
        idle()
    }

    @Test
    fun catalogueShowsCityTabsAndBadgeAndOpensCitySearchAndFavourites() {
        signIn()
        val home = startHome()
        // Without a location fix or a stored city, the title is the default city, the same one
        // cityFallsBack ends on.
        assertEquals("Москва", title(home))
        val tabs = holder(home).view!!.find<TabLayout>(R.id.tlTabs)
        // Tab titles come in server order after the leading "all" tab.
        assertEquals(listOf("Все", "Продукты", "Напитки", "Доставка", "Аптеки"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // ivan's cart: promotion 2 active, promotion 1 waiting
        waitFor("the badge") { badge(home) == "1" }

        // Tapping the title opens the city picker and passes the current city's name.
        tap(toolbar(home).find<View>(R.id.tvTitle))
        val city = nextStarted()
        assertEquals(SearchCityActivity::class.java.name, city.component!!.className)
        assertEquals("Москва", city.getStringExtra(SearchCityActivity.EXTRA_CITY_NAME))
        searchFrom(home)
        assertEquals(SearchPromosActivity::class.java.name, started())
        tap(cart(home))
        assertEquals(FavoritesActivity::class.java.name, started())
    }

    @Test
    fun catalogueTakesTheClosestCityWhenLocationIsGranted() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // Home is started without waiting for the catalogue, and only its screen is awaited before
        // a fix is fed.
        val home = startHome(untilCatalogue = false)
        waitFor("the catalogue screen") { content(home) is PromotionListHolderFragment }
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix goes through the shadow LocationManager as a GPS location stamped with the
        // current time. The city closest to it becomes both the title and the stored city 2.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.95; longitude = 30.31; time = System.currentTimeMillis()
        })
        waitFor("the closest city") { title(home) == "Санкт-Петербург" }
        assertEquals("2", settings.restoreCity()!!.id)
        waitFor("the catalogue") { promotionsShown(home) > 0 }
    }

    @Test
    fun cityFallsBackToStoredThenProfileThenDefault() {
        signIn("maria@example.com")
        val home = startHome()
        waitFor("maria's profile") { settings.profile != null }
        // A presenter built directly on the holder exposes defineCityWithoutCoords, the choice
        // made when there is no location.
        val presenter = PromoListPresenterImpl(holder(home))
        settings.storeCity(null)
        // With no stored city, the signed-in profile's city is used.
        assertEquals("Санкт-Петербург", presenter.defineCityWithoutCoords().title)
        // A stored city wins over the profile's city.
        settings.storeCity(City().apply { id = "3"; title = "Казань" })
        assertEquals("Казань", presenter.defineCityWithoutCoords().title)
        settings.storeCity(null)
        settings.setProfile(null)
        // With neither a stored city nor a profile, the default city is used. Clearing the token
        // as well still gives the default, id 1.
        assertEquals("Москва", presenter.defineCityWithoutCoords().title)
        settings.saveToken(null)
        assertEquals("1", presenter.defineCityWithoutCoords().id)
    }

    @Test
    fun shutdownNoticeReplacesTheSections() {
        // Status 0 with a message makes the holder show the notice in place of the section tabs.
        server.setStatus(0, "Сервис закрыт до весны")
        val home = startHome(untilCatalogue = false)
        waitFor("the notice") { holder(home).view?.findViewById<View>(R.id.layout_shutdownRoot)?.visibility == View.VISIBLE }
        assertEquals("Сервис закрыт до весны", holder(home).view!!.find<TextView>(R.id.textView_shutdownText).text.toString())
        assertEquals(View.GONE, holder(home).view!!.find<View>(R.id.tlTabs).visibility)
    }

    @Test
    fun sectionListPagesExpandsAndKeepsFavourites() {
        signIn()
        val home = startHome()
        val rv = list(home)
        val adapter = rv.adapter as PromotionsGridAdapter<*>
        // The first page holds six promotions and four banners.
        assertEquals(listOf("1", "2", "3", "4", "5", "7"), ids(rv))
        assertEquals(4, adapter.bannersDataSet.size)

        // Scrolling far past the end puts a progress row second to last while the next page loads,
        // and it goes away when that page arrives.
        rv.scrollBy(0, 20000)
        assertEquals(PromotionsGridAdapter.PROGRESS_TYPE, adapter.getItemViewType(adapter.itemCount - 2))
        waitFor("the next page") { adapter.getItemViewType(adapter.itemCount - 2) != PromotionsGridAdapter.PROGRESS_TYPE }
        // The next page adds no ids, so the count stays at six.
        assertEquals(6, ids(rv).size)

        // The log is cleared so that only the tracking event from the expand is looked for.
        ShadowLog.clear()
        tap(row(rv, "1"))
        frames(home, 500)
        // Promotion 1 is at data index 0, which is adapter position 1 behind the banner row, and
        // that position is now expanded.
        assertEquals(1, adapter.expandedPosition)
        assertTrue(ShadowLog.getLogsForTag("MyTracker.").any { it.msg.startsWith("promotion_seen") })

        // Adding 3 makes it "active" in the server cart and raises the badge from 1 to 2. Tapping
        // again removes it and the badge returns to 1.
        favourite(rv, "3")
        waitFor("the promotion added") { inCart(rv, "3") }
        assertEquals("active", server.cart(ivan).getAsJsonObject("3").get("state").asString)
        assertEquals("2", badge(home))
        favourite(rv, "3")
        waitFor("the promotion removed") { !inCart(rv, "3") }
        assertFalse(server.cart(ivan).has("3"))
        assertEquals("1", badge(home))
    }

    @Test
    fun bannersGoWhereTheirTargetSays() {
        signIn()
        val home = startHome()
        // Banner 0 leads to the invite screen, banner 1 to a one-promotion set, banner 2 to a
        // two-promotion set, and banner 3 to the third section page.
        tapBanner(home, 0)
        assertEquals(InviteFriendsActivity::class.java.name, started())
        tapBanner(home, 1)
        assertEquals(listOf("1"), ids(list(content(home) as DetailPromotionsFragment)))
        // Back returns from the set to the catalogue before the next banner is tapped.
        home.onBackPressed()
        idle()
        tapBanner(home, 2)
        assertEquals(listOf("1", "2"), ids(list(content(home) as DetailPromotionsFragment)))
        home.onBackPressed()
        idle()
        tapBanner(home, 3)
        assertEquals(2, holder(home).view!!.find<ViewPager>(R.id.vpPagerPromos).currentItem)
        // Clicks reach the server asynchronously, and the log holds banner ids 1 to 4 in the order
        // they were tapped.
        waitFor("the clicks sent") { server.bannerClicks().size == 4 }
        assertEquals(listOf("1", "2", "3", "4"), server.bannerClicks())
    }

    @Test
    fun signedOutCatalogueLeadsToSignIn() {
        val home = startHome()
        // Signed out, the badge is empty, and the cart, favourite and banner taps each start
        // sign-in.
        assertEquals("", badge(home))
        tap(cart(home))
        assertEquals(AuthorizationActivity::class.java.name, started())
        favourite(list(home), "3")
        assertEquals(AuthorizationActivity::class.java.name, started())
        tapBanner(home, 0)
        assertEquals(AuthorizationActivity::class.java.name, started())
    }

    @Test
    fun sectionListShowsNoInternetAndReconnectReloads() {
        val home = startHome()
        // offline returns a function that brings the connection back.
        val online = offline()
        // Switching to the delivery page makes it load while there is no connection.
        holder(home).view!!.find<ViewPager>(R.id.vpPagerPromos).currentItem = 3
        idle()
        val delivery = page(home, "3").view!!
        waitFor("the no-internet view") { delivery.find<View>(R.id.flNoInternet).visibility == View.VISIBLE }
        online()
        // Reconnect reloads the section. Its one promotion, 3, shows and the no-internet view
        // hides.
        tap(delivery.find(R.id.btnReconnect))
        waitFor("the section's promotions") { ids(rows(home, "3")) == listOf("3") }
        assertEquals(View.GONE, delivery.find<View>(R.id.flNoInternet).visibility)
    }

    @Test
    fun singlePromotionFromADeepLinkShowsDetailsAndKeepsFavourites() {
        signIn("maria@example.com")
        // The promotion id extra opens a SinglePromotionFragment directly, with no catalogue step.
        val home = start<HomeActivity>(Intent(app, HomeActivity::class.java).putExtra(HomeActivity.KEY_PROMOTION_ID, "1"))
        waitFor("the promotion") { (content(home) as? SinglePromotionFragment)?.view?.findViewById<View>(R.id.rlPromoLayout)?.visibility == View.VISIBLE }
        val v = content(home)!!.view!!
        // The favourite counter reads empty rather than 0 when no one holds the promotion, as the
        // removal check below also shows.
        assertEquals(listOf("Кешбэк 10% на молочные продукты", "до 31/12/2030", "Корзинка, Угловой", "10%", ""),
                listOf(R.id.titleTextView, R.id.tv_date, R.id.tvRetailers, R.id.tvPrice, R.id.tvFavCounter).map { text(v, it) })
        // The description is loaded into the WebView as data with a base URL, so the loaded data
        // is searched for the text.
        assertTrue(shadowOf(v.find<WebView>(R.id.webViewDescription)).lastLoadDataWithBaseURL.data.contains("молочные продукты"))

        tap(v.find(R.id.iv_favorite))
        waitFor("the promotion added") { text(v, R.id.tvFavCounter) == "1" }
        assertTrue(server.cart("maria@example.com").has("1"))
        tap(v.find(R.id.iv_favorite))
        waitFor("the promotion removed") { text(v, R.id.tvFavCounter) == "" }
        assertFalse(server.cart("maria@example.com").has("1"))

        // Rules open the promotion's PDF address in CustomWebActivity under the url_to_open extra.
        tap(v.find(R.id.tv_rules))
        val web = nextStarted()
        assertEquals(CustomWebActivity::class.java.name, web.component!!.className)
        assertEquals("https://service.example/docs/promotions/1.pdf", web.getStringExtra("url_to_open"))
        tap(v.find(R.id.ivFavoritesLayout))
        assertEquals(FavoritesActivity::class.java.name, started())
    }

    @Test
    fun promotionSetKeepsFavouritesAndTakesBackTheRemovedOnes() {
        signIn()
        val home = startHome()
        // Banner 2 opens the two-promotion set, where 2 is already in the user's cart, so the
        // counter starts at 1.
        tapBanner(home, 2)
        val set = content(home) as DetailPromotionsFragment
        val rv = list(set)
        val counter = set.view!!.find<TextView>(R.id.tvFavCounter)
        waitFor("the counter") { counter.text.toString() == "1" }
        favourite(rv, "2")
        waitFor("the promotion removed") { counter.text.toString() == "" }
        assertFalse(inCart(rv, "2"))
        favourite(rv, "2")
        waitFor("the promotion added") { counter.text.toString() == "1" }
        assertTrue(inCart(rv, "2"))

        // The counter opens favourites. Removing 2 there and going back hands Home the removed
        // set, and the set's list then shows 2 as out of the cart.
        tap(counter)
        val favourites = follow<FavoritesActivity>()
        val favouriteList = favourites.find<RecyclerView>(R.id.rvFavorites)
        waitFor("the favourites") { ids(favouriteList) == listOf("2") }
        swipeAndRemove(favourites, favouriteList)
        waitFor("the removal") { snackbarAction(favourites) != null }
        favourites.onBackPressed()
        deliverResult(home, favourites)
        assertFalse(inCart(rv, "2"))
    }

    @Test
    fun searchFindsAfterThePauseRemembersTheQueryAndKeepsFavourites() {
        signIn()
        // The last query is stored before search opens, so that it is repeated on open.
        settings.lastPromoSearchQuery = "кофе"
        val home = startHome()
        searchFrom(home)
        val search = follow<SearchPromosActivity>()
        val rv = search.find<RecyclerView>(R.id.rvPromos)
        val field = search.find<EditText>(R.id.edtSearchPr)
        // the first search repeats the last query and says so
        waitFor("the last query's results") { ids(rv) == listOf("2", "7") }
        assertEquals(View.VISIBLE, search.find<View>(R.id.tv_last_search).visibility)
        // The field stays empty, and only the results and the label reflect the last query.
        assertEquals("", field.text.toString())

        favourite(rv, "2")
        waitFor("the promotion removed") { !inCart(rv, "2") }
        assertFalse(server.cart(ivan).has("2"))

        // Two quick edits leave the old results showing straight after. Only after the pause does
        // the last text alone search, showing 1, and it becomes the stored query.
        type(field, "кофе с")
        type(field, "молоч")
        assertEquals(listOf("2", "7"), ids(rv))
        waitFor("the results after the pause") { ids(rv) == listOf("1") }
        assertEquals("молоч", settings.lastPromoSearchQuery)
        assertEquals(View.GONE, search.find<View>(R.id.tv_last_search).visibility)
        // A blank query clears the list instead of searching.
        type(field, " ")
        waitFor("the list cleared") { ids(rv).isEmpty() }
    }

    @Test
    fun cityPickerFiltersAndReturnsThePickedCity() {
        signIn()
        val home = startHome()
        tap(toolbar(home).find<View>(R.id.tvTitle))
        val picker = follow<SearchCityActivity>()
        val rv = picker.find<RecyclerView>(R.id.rvCities)
        // The picker lists five cities. "zzz" matches none and shows the empty view, while the
        // next query matches one.
        waitFor("the cities") { rv.adapter?.itemCount == 5 }
        type(picker.find(R.id.edtSearch), "zzz")
        waitFor("the empty view") { picker.find<View>(R.id.empty_view).visibility == View.VISIBLE }
        type(picker.find(R.id.edtSearch), "зань")
        waitFor("the filtered list") { rv.adapter!!.itemCount == 1 && rv.visibility == View.VISIBLE }
        idle()
        // Picking the city finishes the picker. Its result sets the title, stored city 3, the
        // "~all" page's promotions and the city in the server profile.
        tap(rv.findViewHolderForAdapterPosition(0)!!.itemView)
        assertTrue(picker.isFinishing)
        deliverResult(home, picker)
        assertEquals("Казань", title(home))
        assertEquals("3", settings.restoreCity()!!.id)
        // rows can throw while the rebuilt page is not there yet, and that counts as not done.
        waitFor("Казань's promotions") { runCatching { ids(rows(home, "~all")) }.getOrNull() == listOf("1", "2", "4", "7") }
        waitFor("the profile's city") { server.profile(ivan).getAsJsonObject("city")?.get("id")?.asString == "3" }
    }

    @Test
    fun favouritesRemoveUndoRestoreAndReturnTheRemoved() {
        signIn()
        val home = startHome()
        tap(cart(home))
        val favourites = follow<FavoritesActivity>()
        val rv = favourites.find<RecyclerView>(R.id.rvFavorites)
        waitFor("the favourites") { ids(rv) == listOf("2") }

        // A swipe removal deletes the promotion on the server at once and shows an undo snackbar.
        // Undo adds 2 back to both the list and the server.
        swipeAndRemove(favourites, rv)
        waitFor("the removal") { snackbarAction(favourites) != null }
        assertFalse(server.cart(ivan).has("2"))
        assertEquals(0, ids(rv).size)
        tap(snackbarAction(favourites))
        waitFor("the undo") { ids(rv) == listOf("2") && snackbarAction(favourites) == null }
        assertTrue(server.cart(ivan).has("2"))

        // With the user blocked, removal fails, so the row comes back and a dialog shows.
        server.setUserState(ivan, "blocked")
        swipeAndRemove(favourites, rv)
        waitFor("the row restored") { ids(rv) == listOf("2") }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        server.setUserState(ivan, "active")

        swipeAndRemove(favourites, rv)
        waitFor("the removal") { snackbarAction(favourites) != null }
        // Back returns the removed promotions as a Set under REMOVED_DATA in the result intent.
        favourites.onBackPressed()
        @Suppress("UNCHECKED_CAST")
        val removed = shadowOf(favourites).resultIntent.getSerializableExtra(FavoritesActivity.REMOVED_DATA) as Set<Promotion>
        assertEquals(listOf("2"), removed.map { it.id })
    }
}
