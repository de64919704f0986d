/*
 * Hosts the promotions screen: a tab pager of promotion sections, a city title in the activity
 * toolbar, and a favorites count badge on the cart menu item. After the activity is created,
 * location permission decides whether the presenter defines the city with a LocationManager or
 * with null. showDefinedCity saves the chosen city and asks the presenter for sections.
 * onSectionsListReady puts an "All" tab in front of them and builds the pager. The badge count and
 * the menu-item visibility live in fields, and onCreateOptionsMenu applies them again after each
 * invalidateOptionsMenu. City picks and filter changes return through onActivityResult under
 * CITY_REQUEST and FILTERS_REQUEST.
 */
package chapters.promotions.fragment

import bratelio.SearchCityActivity
import bratelio.SearchPromosActivity
import bratelio.mvp.model.City

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.method.LinkMovementMethod
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import base.BaseActivity
import base.BaseFragment

import chapters.home.activity.HomeActivity
import chapters.promotions.mvp.model.FilterManager
import chapters.promotions.mvp.model.FiltersManagerInterface
import chapters.promotions.mvp.model.SettingsFilter
import chapters.promotions.mvp.presenter.PromoListPresenter
import chapters.promotions.mvp.presenter.PromoListPresenterImpl
import chapters.promotions.mvp.view.PromotionsView

import com.jakewharton.rxbinding.support.v4.view.RxViewPager

import extensions.getSafeToken
import extensions.hide
import extensions.onClick
import extensions.show

import instruments.UserTypeManager
import instruments.permission.PermissionCallback

import kotlinx.android.synthetic.main.fragment_promotion_list_holder.*

import modules.authorization.AuthorizationActivity

import network.ShopperNetApiClient
import network.error_handle.handleFailure

import retrofit2.Response

import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.FavoritesActivity
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Promotion
import ru.norrevel.shopper.model.Section
import ru.norrevel.shopper.utils.FontCache
import ru.norrevel.shopper.utils.NetworkUtil

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import ui.adapters.SectionsPromoPagerAdapter
import ui.views.AvenirNextMediumTextView

class PromotionListHolderFragment : BaseFragment(), PromotionsView, PermissionCallback {

    /**
     * Created on first use and given this fragment as its view, so presenter calls reach the
     * PromotionsView overrides below.
     */
    private val presenter: PromoListPresenter by lazy { PromoListPresenterImpl(this) }

    /**
     * Count of active favorites shown on the cart badge. Only positive values are drawn, so zero
     * or less leaves the badge empty.
     */
    private var counter = 0
    /**
     * Only written in onFiltersChanged, from the filters screen result.
     */
    private var filterToApply : SettingsFilter? = null
    /**
     * Remembered because onCreateOptionsMenu runs again after every invalidateOptionsMenu and must
     * restore the cart and search items. It stays false until sections first arrive.
     */
    private var isMenuItemsVisible = false
    /**
     * Kept so a later initPager call can drop the old page-selection subscription before it
     * creates a new one.
     */
    private var pagerSubscription: Subscription? = null

    /**
     * Resolved on first access, which onPermissionGranted makes after the activity exists.
     */
    private val manager : LocationManager by lazy { activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    override fun layoutRes() = R.layout.fragment_promotion_list_holder

    companion object {
        val SECTION = "Section"
        val SECTION_ID = "section_id"
        /**
         * Passed to SearchCityActivity.launch4Result and matched again in onActivityResult.
         * FILTERS_REQUEST is matched there too.
         */
        val CITY_REQUEST = 432
        val FILTERS_REQUEST = 4
        /**
         * Stores the whole Section. findPositionIfSectionExist falls back to it only when no
         * SECTION_ID argument is present.
         */
        @JvmStatic fun newInstance(section: Section): PromotionListHolderFragment {
            var b = Bundle()
            b.putSerializable(SECTION, section)
            var f = PromotionListHolderFragment()
            f.arguments = b
            return f
        }

        @JvmStatic
        fun newInstance(sectionId: String) : PromotionListHolderFragment {
            val f = PromotionListHolderFragment()
            val b = Bundle()
            b.putString(SECTION_ID, sectionId)
            f.arguments = b
            return f
        }

    }

    /**
     * Stores the flag for later menu rebuilds and applies it to the current menu at once.
     */
    private fun setMenuItemsVisible(value: Boolean) {
        isMenuItemsVisible = value
        setMenuItemsVisibility(value)
    }

    private fun setMenuItemsVisibility(value: Boolean) {
        // The menu is read from the activity's toolbar. A missing toolbar, menu or item simply
        // leaves visibility unchanged.
        val menu = activity?.findViewById<Toolbar>(R.id.toolbar)?.menu
        menu?.apply {
            findItem(R.id.cart)?.isVisible = value
            findItem(R.id.mToolbarSearch)?.isVisible = value
        }
    }

    private fun getSectionIdFromBundle() : String? {
        return arguments?.getString(SECTION_ID)
    }

    override fun afterCreateView() {
        initToolbar()

        presenter.trackClickByUserFromDeepLink()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onStart() {
        // The host must be a HomeActivity, otherwise this cast throws. Elevation is switched off
        // while the fragment is started and restored in onStop.
        super.onStart()
        (activity as HomeActivity).showToolbarElevation(false)
        // Refreshes the badge each time the fragment becomes visible.
        getFavoritesCount()
    }

    override fun onStop() {
        super.onStop()
        (activity as HomeActivity).showToolbarElevation(true)
    }

    override fun onResume() {
        super.onResume()
        (activity as HomeActivity).enableTab(0)
        // The event fires only while page 0, the "All" tab, is current. If the pager view is gone,
        // currentItem is null and nothing is sent.
        val currentItem = vpPagerPromos?.currentItem
        if (currentItem == 0) {
            App.trackEvent(R.string.mytracker_analytic_promotions_list_loaded)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both location permissions must already be granted. If either is missing, the city is
        // defined without a LocationManager. No permission request is made here.
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.onPermissionGranted()
        } else {
            this.onPermissionDenied()
        }

    }

    override fun showProgress() {
        progress.show()
    }

    override fun hideProgress() {
        progress.hide()
    }


    fun openFirstTab() {
        vpPagerPromos.currentItem = 0
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_toolbar_main_new, menu)


        val cartItem = menu?.findItem(R.id.cart)
        val actionView = cartItem?.actionView
        // Throws if the cart action view has no tv_counter.
        val tvCounter = actionView?.findViewById<TextView>(R.id.tv_counter)!!

        // For example, counter 3 shows "3", and counter 0 shows an empty badge.
        tvCounter.text = if (counter > 0) counter.toString() else ""

        actionView.onClick {
            startFavoritesActivity()
        }

        // Inflating resets the items to their menu-file visibility, so the remembered flag is
        // applied afterwards.
        setMenuItemsVisibility(isMenuItemsVisible)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when {
            // Opening search does not mark the item as handled; the super result is returned
            // either way.
            item?.itemId == R.id.mToolbarSearch -> {onSearchMenuClick()}
        }

        return super.onOptionsItemSelected(item)
    }

    private fun startFavoritesActivity() {
        // Users who are not signed in are sent to authorization instead of favorites.
        if(UserTypeManager.isUserSigned()) {
            startActivity(Intent(context, FavoritesActivity::class.java))
        } else {
            startActivity(Intent(context, AuthorizationActivity::class.java))
        }
    }

    override fun onPermissionGranted() {
        presenter.defineCity(manager)
    }

    override fun onPermissionDenied() {
        presenter.defineCity(null)
    }

    private fun updateFavoriteCounter(countFavorites: Int) {
        counter = countFavorites
        // Invalidating the menu makes onCreateOptionsMenu run again, which draws the new counter
        // value.
        activity?.invalidateOptionsMenu()
    }

    fun increaseFavoritesCounter() {
        // Pre-increment changes the field first, so a counter of 2 becomes 3 and 3 is passed on.
        updateFavoriteCounter(++counter)
    }

    fun decreaseFavoritesCounter() {
        updateFavoriteCounter(--counter)
    }

    private fun getFavoritesCount() {
        // Without a stored token no request is made, and the badge keeps its previous value.
        if (App.instance.settingsProvider.token.isNullOrEmpty()) return
        val subscription: Subscription = ShopperNetApiClient.getCartPromotions(getSafeToken())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted{
                    hideProgress()
                }
                .subscribe({
                    t: Response<Promotion.ApiList> ->
                    if (t.isSuccessful) {
                        // Counts unique promotion ids whose involvement is active. For example,
                        // ids A, A, B with only A active give A, B after distinctBy and 1 after
                        // the filter. Unsuccessful responses and errors leave the counter
                        // unchanged.
                        val length = t.body()?.promotions?.distinctBy { it.id }!!
                                .filter {it.involvement.state == Promotion.InvolvementState.active}.size
                        updateFavoriteCounter(length) }
                }, {
                })
        manageSubscription(subscription)
    }


    private fun initToolbar() {
        (activity as BaseActivity).showToolbarWithDarkIcons(false)
        activity?.findViewById<Toolbar>(R.id.toolbar)?.let {it.show()}
        activity?.findViewById<Toolbar>(R.id.toolbar)?.findViewById<ImageView>(R.id.iv_arrow)?.visibility = View.VISIBLE
        val cv = activity?.findViewById<Toolbar>(R.id.toolbar)?.findViewById<AvenirNextMediumTextView>(R.id.tvTitle)!!
        // Placeholder title until a city is defined. Tapping it opens city search with the current
        // title text.
        cv.text = getString(R.string.try_find_city)

        cv.onClick {
            if(activity != null) {
                // Launching from the fragment routes the result back to this fragment's
                // onActivityResult under CITY_REQUEST.
                SearchCityActivity.launch4Result(this, CITY_REQUEST, cv.text.toString())
            }
        }
    }


    override fun onRequestError(throwable: Throwable?) {
        activity?.handleFailure(throwable)
    }




    override fun onDestroyView() {

        activity?.apply {
            findViewById<Toolbar>(R.id.toolbar)?.findViewById<AvenirNextMediumTextView>(R.id.tvTitle)?.apply {
                // The toolbar belongs to the activity and outlives this view, so the title
                // drawables are cleared here.
                setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }
        }

        super.onDestroyView()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results are ignored, and unknown request codes only reach super.
        if(resultCode == Activity.RESULT_OK){
            when(requestCode) {
                CITY_REQUEST -> {
                    // The safe cast turns a missing or wrong extra into null, and then nothing
                    // happens.
                    val city = data?.getSerializableExtra(SearchCityActivity.CITY_OBJ) as? City
                    city?.apply {showDefinedCity(this)}
                }

                FILTERS_REQUEST ->{
                    onFiltersChanged(data)
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initPager(dataList: List<Section>) {

        if (activity != null) {
            // A new adapter is built on every call, so a filter reload replaces all tabs.
            vpPagerPromos.adapter = SectionsPromoPagerAdapter(dataList, childFragmentManager)
            vpPagerPromos.offscreenPageLimit = 0
            tlTabs.setSelectedTabIndicatorColor(ContextCompat.getColor(context!!, R.color.red))

            tlTabs.setupWithViewPager(vpPagerPromos)

            provideTypefaces(tlTabs)

            // Preselects the section from the arguments. A result of -1 leaves the pager on its
            // current page.
            val position = findPositionIfSectionExist(dataList)
            if (position >=0) {
                vpPagerPromos.currentItem = position
            }

            pagerSubscription?.let { removeSubscription(it) }
            // Each selection sets currentItem to the page just selected. onErrorResumeNext sits
            // after doOnNext, so its single 0 after an error does not move the pager.
            val subscription: Subscription = RxViewPager.pageSelections(vpPagerPromos)
                    .doOnNext { vpPagerPromos.currentItem = it }
                    .onErrorResumeNext { _ -> Observable.just(0) }
                    .subscribe(
                            {},
                            { error -> error.printStackTrace() }
                    )
            pagerSubscription = subscription
            manageSubscription(subscription)
        }

        // Runs even when the activity is gone and the pager is not set up.
        progress.hide()
    }

    fun selectSectionWithTitle(title: String) {
        // Picks the first tab whose title equals the text exactly. With no match the current page
        // stays. The adapter must already be set, which happens in initPager.
        val c = vpPagerPromos.adapter!!.count
        for (i in 0 until c) {
            if (vpPagerPromos.adapter?.getPageTitle(i) == title) {
                vpPagerPromos.currentItem = i
                break
            }
        }
    }

    private fun provideTypefaces(tabLayout: TabLayout) {
        // The TabLayout's first child is the strip that holds the tab views.
        val vg = tabLayout.getChildAt(0) as ViewGroup
        setTypeFace(vg)
    }

    private fun setTypeFace(vg: ViewGroup) {
        val tabsCount = vg.childCount
        // Walks nested ViewGroups recursively, so each TextView inside a tab gets the font and
        // other views are skipped.
        for (j in 0..tabsCount) {
            val vgTab = vg.getChildAt(j)
            when (vgTab) {
                is TextView -> {
                    vgTab.typeface = FontCache.getFontFromCache(context?.assets, "fonts/avenir_next_medium.ttf")
                }
                is ViewGroup -> setTypeFace(vgTab)
            }
        }
    }

    private fun findPositionIfSectionExist(dataList: List<Section>): Int {
        val section_id = getSectionIdFromBundle()
        // SECTION_ID takes precedence over SECTION. indexOfFirst gives -1 when no id matches.
        return if(section_id != null) {dataList.indexOfFirst { it.id == section_id }}
        else {
            var sectionFromBundle = arguments?.getSerializable(SECTION) as? Section
            sectionFromBundle ?: return -1
            return dataList.indexOfFirst { it.id == sectionFromBundle.id }
        }
    }



    override fun onRequestFailure(throwable: Throwable) {
        // Network errors show the no-internet overlay. Any other error goes to the activity's
        // failure handling.
        if(NetworkUtil.isNetworkError(throwable)) {
            flNoInternet.show()
        }else activity?.handleFailure(throwable)
    }


    override fun onSectionsListReady(dataList: List<Section>) {
        tlTabs?.apply { visibility = View.VISIBLE }

        // "All" tab goes first, before the sections from the server
        val fakeSection = Section().apply { this.id = "~all"; this.DrawableID = R.drawable.iconset2_sum; this.title = getString(R.string.sections_all_short) }
        // The "All" tab is at index 0, so positions found later point into this combined list. For
        // example, server list [X, Y] with argument id Y gives position 2.
        val newList = ArrayList<Section>().apply {add(fakeSection) ; addAll(dataList)}
        initPager(newList)
        // Cart and search items appear only after sections have loaded.
        setMenuItemsVisible(true)
    }

    override fun onPlatformShutdown(disclaimer: String) {

        // Shows the shutdown layout with the given disclaimer text.
        layout_shutdownRoot?.apply { visibility = View.VISIBLE }

        textView_shutdownText?.apply {
            text = disclaimer
        }

        textView_checkback?.apply {
            // Makes links in the check-back text clickable.
            setMovementMethod(LinkMovementMethod.getInstance())
        }

    }


    override fun onFiltersChanged(data: Intent?) {
        // A missing extra, or one that is not a SettingsFilter, gives a null filter.
        filterToApply = data?.extras?.getSerializable(FiltersManagerInterface.EXTRA_FILTER) as? SettingsFilter
        progress.show()
        // Clears the no-internet overlay before the reload, so only a new failure shows it again.
        flNoInternet?.let { it.hide() }
        reloadDataWithNewFilter(filterToApply)
    }

    override fun reloadDataWithNewFilter(filter: SettingsFilter?) {
        requestData()
    }

    override fun requestData() {
        presenter.getSections()
    }

    override fun onSearchMenuClick() {
        SearchPromosActivity.launch(activity!!)
    }

    override fun onPickCityClick() {

    }

    override fun showDefinedCity(city: City) {
        // The city is shown and saved before the sections are requested.
        setToolbarAndSaveCityName(city)
        requestData()
    }

    private fun setToolbarAndSaveCityName(city: City){
        activity?.findViewById<Toolbar>(R.id.toolbar)?.findViewById<AvenirNextMediumTextView>(R.id.tvTitle)?.text = city.title
        // Stored in FilterManager, which is reachable outside this fragment, then saved through
        // the presenter.
        FilterManager.currentPickedCity = city
        presenter.saveCityLocallyAndOnServer(city)
    }


}
