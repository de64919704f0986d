/*
 * Shows one section's promotions in a RecyclerView and lets a presenter fetch pages of them.
 * onStart and the reconnect button request page one. onDataReady then builds the adapter, adding
 * an optional section banner, and an endless scroll listener asks for later pages. The isLoading
 * flag blocks overlapping page requests until loadingDone clears it. Banner clicks are routed by
 * target type to the invite screen, a detail fragment or a section switch in the holder fragment.
 * Cart changes update a row through refreshItem, and request errors lead to logout, a message or
 * the no-internet layout.
 */
package chapters.promotions.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller

import base.BaseActivity
import base.BaseFragment

import chapters.promotions.mvp.presenter.SectionPromotionsListPresenter
import chapters.promotions.mvp.presenter.SectionPromotionsListPresenterImpl
import chapters.promotions.mvp.view.SectionPomotionsListMvpView

import com.google.gson.Gson

import extensions.CommonExt
import extensions.hide
import extensions.hideAnim
import extensions.isAllNotEmpty
import extensions.replaceFragmentWithBackStack
import extensions.show
import extensions.showAnim

import instruments.SettingsProvider
import instruments.UserTypeManager
import instruments.enums.InternalTargetSlug
import instruments.enums.TargetTypeEnum

import java.net.UnknownHostException

import kotlinx.android.synthetic.main.fragment_promotions_list.*

import modules.authorization.AuthorizationActivity

import network.error_handle.NetworkErrorHandle

import org.json.JSONObject

import retrofit2.HttpException

import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.InviteFriendsActivity
import ru.norrevel.shopper.fragments.DetailPromotionsFragment
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Banner
import ru.norrevel.shopper.model.InternalTarget
import ru.norrevel.shopper.model.Promotion
import ru.norrevel.shopper.model.PromotionSet
import ru.norrevel.shopper.model.Section
import ru.norrevel.shopper.utils.NoConnectivityException

import ui.EndlessRecyclerOnScrollListener
import ui.adapters.PromotionsGridAdapter

/**
 * The adapter is handed this fragment as its banner-click listener and through setListener in
 * setupUi, so all list callbacks arrive here.
 */
class PromotionsListFragment : BaseFragment(), SectionPomotionsListMvpView, PromotionsGridAdapter.IOnBannerClick,
        PromotionsGridAdapter.IOnExpandListener {

    /**
     * Built lazily because context!! only works after the fragment is attached; onStart is the
     * first place that touches it.
     */
    private val presenter: SectionPromotionsListPresenter by lazy { SectionPromotionsListPresenterImpl(this,
            SettingsProvider(context!!)) }
    /**
     * Null until the first onDataReady; each later onDataReady replaces it with a new adapter.
     */
    private var promosAdapter: PromotionsGridAdapter<Promotion>? = null
    /**
     * Set when a next-page request starts and cleared only in loadingDone, which addPromotions and
     * setupUi also call.
     */
    private var isLoading = false
    private val section by lazy { getSectionFromArgs() }
    private val defaultPage = 1
    /**
     * The same page size goes with the first request and with every next-page request; for
     * example, page 2 asks for items 501 to 1000 at this size.
     */
    private val defaultPromosPerPage = 500

    // Scrolls an expanded item so that it snaps to the top of the list
    private val smoothScroller by lazy {
        object : LinearSmoothScroller(context) {override fun getVerticalSnapPreference(): Int    = SNAP_TO_START
        }
    }

    companion object {
        /**
         * Bundle key that newInstance writes the Section under and getSectionFromArgs reads it
         * back from.
         */
        val SECTION = "2"

        @JvmStatic
        fun newInstance(section: Section): PromotionsListFragment {
            val bundle = Bundle()
            bundle.putSerializable(SECTION, section)
            val fragment = PromotionsListFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun afterCreateView() {
        super.afterCreateView()
        setListeners()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so coming back to this fragment from the back stack fetches
        // page one again.
        presenter.getData(CommonExt.getToken(), section.id, defaultPage, defaultPromosPerPage)
    }

    private fun setListeners() {
        btnReconnect.setOnClickListener {
            presenter.getData(CommonExt.getToken(), section.id, defaultPage, defaultPromosPerPage)
        }
    }

    private fun getSectionFromArgs(): Section {
        // The cast is to a non-null Section, so a null from missing arguments throws here instead
        // of returning null.
        return arguments?.getSerializable(SECTION) as Section
    }

    override fun onDataReady(listData: List<Promotion>, bannersListData: List<Banner>) {
        // The cast lets setupUi append the synthetic section banner to the banner list it was
        // given.
        setupUi(listData as MutableList<Promotion>, bannersListData as MutableList<Banner>)
    }

    override fun layoutRes(): Int = R.layout.fragment_promotions_list

    /**
     * Finds the fragment hosted in rlContentContainer, casts it to the holder and bumps its
     * counter up when the promotion is now in the cart and down otherwise.
     */
    private fun updateCounterValue(increase: Boolean) {
        (activity?.supportFragmentManager
                ?.findFragmentById(R.id.rlContentContainer) as
                PromotionListHolderFragment).run {
            if (increase) {
                increaseFavoritesCounter()
            } else {
                decreaseFavoritesCounter()
            }
        }
    }

    override fun onBannerClicked(banner: Banner) {
        // Banners with no target are ignored, and so is the synthetic banner made in setupUi.
        if (banner.target == null || banner.id == "section_banner") return

        // The target map is turned into a JSON string so Gson can read it into the typed model
        // that fits each target type.
        val target = JSONObject(banner.target as Map<*, *>).toString()
        banner.target_type.apply {
            when (this) {
                TargetTypeEnum.INTERNAL_TARGET -> {
                    val internalTarget = Gson().fromJson(target, InternalTarget::class.java)
                    // Only the invitation slug does anything. Signed users open the invite screen,
                    // and everyone else goes to authorization.
                    if (internalTarget.slug == InternalTargetSlug.INVITATION) {
                        if (UserTypeManager.isUserSigned())
                            startActivity(Intent(context, InviteFriendsActivity::class.java))
                        else
                            launchRegistrationScreen()
                    }
                }
                TargetTypeEnum.PROMOTION -> {
                    val bannerPromotion = Gson().fromJson(target, Promotion::class.java)
                    // Matches only against promotions already loaded into the adapter; if none has
                    // the id, no screen opens.
                    val promotionForActivation = promosAdapter!!.getDataSet().find {
                        it.id == bannerPromotion.id
                    }
                    promotionForActivation?.let {
                        startDetailPromotionFragment(banner.mobileTextApp, mutableListOf(it))
                    }
                }
                TargetTypeEnum.SECTION -> {
                    // The section is picked by its title, and the parent holder does the
                    // switching.
                    val sectionTitle = JSONObject(target).getString("title")
                    (parentFragment as PromotionListHolderFragment).selectSectionWithTitle(sectionTitle)
                }
                TargetTypeEnum.PROMOTION_SET -> {
                    val promotions = arrayListOf<Promotion>()
                    val set = Gson().fromJson(target, PromotionSet::class.java)
                    // The result follows adapter order, not the order of set.ids, and the break
                    // stops a promotion being added twice. For example, ids [7, 3] with an adapter
                    // holding 3 then 7 gives [3, 7].
                    promosAdapter!!.getDataSet().forEach {
                        val arrayIds = set.ids
                        for (i in arrayIds!!.indices) {
                            if (it.id?.toInt() == arrayIds[i]) {
                                promotions.add(it)
                                break
                            }
                        }
                    }

                    startDetailPromotionFragment(banner.mobileTextApp, promotions)
                }
                else -> {}
            }
        }
        // Reached for every banner that passes the first check, whether or not a screen was
        // opened.
        presenter.onBannerClick(banner.id)
    }

    private fun startDetailPromotionFragment(screenTitle: String,
                                             promotionList: List<Promotion>) {
        (activity as BaseActivity).replaceFragmentWithBackStack(R.id.rlContentContainer,
                DetailPromotionsFragment.newInstance(screenTitle, promotionList))
    }

    /**
     * Replaces the first loaded promotion whose title equals the given one, then redraws its row
     * and updates the holder's counter.
     */
    override fun refreshItem(promotion: Promotion?) {
        promosAdapter?.getDataSet()!!.run {
            var i = 0
            val len = this.size
            while (i < len) {
                if (promosAdapter?.getDataSet()?.get(i)?.title?.equals(promotion?.title) == true) {
                    promosAdapter?.getDataSet()!![i] = promotion!!
                    // Banners occupy the first adapter row when present
                    val isBaners = if (promosAdapter?.bannersDataSet!!.isNotEmpty()) 1 else 0
                    // Row positions are shifted by one when a banner row exists; a match at i = 2
                    // with banners present redraws row 3.
                    promosAdapter?.notifyItemChanged(i + isBaners)
                    updateCounterValue(promotion.getInCart())
                    break
                }
                i++
            }
        }
    }

    private fun manageEmptyCollectionMessage(isEmpty: Boolean) {
        if (isEmpty) {
            tvNoItems.showAnim()
        } else {
            tvNoItems.hideAnim()
        }
    }

    override fun launchRegistrationScreen() {
        startActivity(Intent(context, AuthorizationActivity::class.java))
    }

    override fun onRequestError(throwable: Throwable?) {
        when (throwable) {
            is HttpException -> {
                val errorBody = (throwable as HttpException).response().errorBody()
                val errResponse = NetworkErrorHandle.convertToApiError(errorBody)

                // These two error names log the user out; any other HTTP error shows the server
                // message.
                if (errResponse?.error?.name == "user_deleted" ||
                        errResponse?.error?.name == "user_blocked") {
                    (activity as? BaseActivity)?.logOutAndShowProfileFragment()
                } else {
                    var message = errResponse?.error?.message
                    if (message == null)
                        // Falls back to a local string when the error body carries no message.
                        message = getString(R.string.label_info_for_auth_users)
                    App.instance.ShowError(activity, message)
                }
            }
            is NoConnectivityException, is UnknownHostException -> {
                // Connectivity failures show the no-internet layout rather than an error message.
                flNoInternet.show()
            }
            else -> {
                // Any other throwable, including null, goes to the shared failure handler, but
                // only while an activity is attached.
                activity?.run { NetworkErrorHandle.handleFailure(this, throwable) }
            }
        }
    }

    override fun loadingMoreDone() {
        rvPromotions.run {
            (adapter as PromotionsGridAdapter<Promotion>).hideProgress()
        }
    }

    override fun loadingMoreStart() {
        rvPromotions.run {
            (adapter as PromotionsGridAdapter<Promotion>).showProgress()
        }
    }

    override fun loadingData() {
        progress.show()
    }

    override fun loadingDone() {
        // Clearing the flag here lets the next scroll to the end request another page.
        isLoading = false
        progress.hide()
    }

    override fun addBanners(banners: List<Banner>) {
        CommonExt.log("add banners", "PromotionsListFragment")
    }

    /**
     * Appends to the current adapter instead of rebuilding it, and ends the loading state first.
     */
    override fun addPromotions(promotions: List<Promotion>) {
        CommonExt.log("add promotions", "PromotionsListFragment")
        loadingDone()

        rvPromotions.run {
            (adapter as PromotionsGridAdapter<Promotion>).addItems(promotions)
        }
    }

    override fun showNoInternetLayout() {
        flNoInternet.show()
    }

    override fun hideNoInternetLayout() {
        flNoInternet.hide()
    }


    /**
     * Rebuilds the adapter and scroll listener from scratch each time, so any earlier rows are
     * replaced rather than added to.
     */
    private fun setupUi(listData: MutableList<Promotion>, bannersListData: MutableList<Banner> = mutableListOf()) {
        loadingDone()
        // The "~all" section never gets a section banner; other sections get one only when both
        // the image URL and the mobile text are non-empty.
        if (section.id != "~all") {
            val bannerList = Banner()
            bannerList.id = "section_banner"
            bannerList.image_url = section.getImages()?.getAppImageUrl()
            bannerList.mobileTextApp = section.getMobileText()

            if (isAllNotEmpty(bannerList.image_url, bannerList.mobileTextApp))
                bannersListData.add(bannerList)
        }
        promosAdapter = PromotionsGridAdapter(activity!!, listData, bannersListData)
        promosAdapter?.onBannerClickListener = this
        val linearLayoutManager = LinearLayoutManager(activity)
        val scrollListener = object : EndlessRecyclerOnScrollListener(linearLayoutManager) {

            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Only one next-page request runs at a time. Pages reached while one is pending
                // are not requested, and decreasePage is called on the listener instead.
                if (!isLoading) {
                    isLoading = true
                    presenter.getMorePromotions(CommonExt.getToken(), section.id, page, defaultPromosPerPage)
                    CommonExt.log("page = $page", "load more promos")
                } else {
                    decreasePage()
                }
            }
        }

        rvPromotions.apply {
            // The scroll listener and the layout manager share linearLayoutManager, which the
            // listener was built with.
            addOnScrollListener(scrollListener)
            layoutManager = linearLayoutManager
            adapter = promosAdapter
        }
        promosAdapter?.setListener(this@PromotionsListFragment)
        promosAdapter?.onFavoriteCLickLiistener = object : PromotionsGridAdapter.IOnFavoriteClickListener {
            override fun onPromotionClick(promo: Promotion) {
                // Cart and favorite toggling is left entirely to the presenter.
                presenter.applyActionWithCart(promo)
            }
        }

        // Only the promotions decide whether the empty message shows; banners alone still count as
        // empty.
        manageEmptyCollectionMessage(listData.isEmpty())

    }

    override fun onItemExpanded(position: Int) {
        // One scroller is reused, so its target is reset on each expand; with SNAP_TO_START the
        // expanded row ends up at the top.
        smoothScroller.targetPosition = position
        rvPromotions.layoutManager?.startSmoothScroll(smoothScroller)
        App.trackEvent(R.string.mytracker_analytic_promotion_seen)
    }

}
