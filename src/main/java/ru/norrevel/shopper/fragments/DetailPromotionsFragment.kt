/*
 * Shows a titled list of promotions passed in through the fragment arguments, with its own toolbar
 * and a counter of the user's active cart promotions. afterCreateView reads the arguments, builds
 * the list and toolbar, and wires the counter click, while onStart reloads the counter from the
 * server. When the adapter reports a favorite click, the promotion is added to or removed from the
 * cart, then fetched again, swapped into the adapter by title, and the counter moves by one.
 * Signed-out users are sent to the authorization screen instead.
 */
package ru.norrevel.shopper.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import base.BaseActivity
import base.BaseFragment

import chapters.home.activity.HomeActivity

import extensions.getToken
import extensions.hide
import extensions.logd
import extensions.onClick

import instruments.UserTypeManager

import modules.authorization.AuthorizationActivity

import network.ShopperNetApiClient

import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.FavoritesActivity
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Promotion

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import ui.adapters.PromotionsGridAdapter
import ui.views.AvenirNexRegularTextView
import ui.views.AvenirNextMediumTextView

class DetailPromotionsFragment : BaseFragment(), PromotionsGridAdapter.IOnFavoriteClickListener {
    override fun layoutRes(): Int = R.layout.fragment_detail_promotions

    /**
     * Count shown in tvFavCounter; it is set from the server in onStart and then moved by one
     * locally after each cart change, not reloaded.
     */
    private var favoritesCount = 0

    private lateinit var screenTitle: String
    private lateinit var promotions: MutableList<Promotion>
    private lateinit var promosAdapter: PromotionsGridAdapter<Promotion>

    override fun afterCreateView() {
        super.afterCreateView()
        // Must run before initToolbar, which reads the lateinit screenTitle set here and would
        // throw if it were unset.
        getDataFromBundle()
        initToolbar()
        setListeners()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the counter is fresh after returning from other screens.
        getFavoritesCount()
        logd("onStart")
    }

    private fun setListeners() {
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvFavCounter).onClick {
            if (UserTypeManager.isUserSigned()) {
                // REQUEST_REMOVING lets onActivityResult pick up the promotions removed in
                // FavoritesActivity.
                startActivityForResult(Intent(context, FavoritesActivity::class.java), REQUEST_REMOVING)
            } else {
                launchRegistrationScreen()
            }

        }
    }

    private fun getFavoritesCount() {
        // No stored token means no request, and the counter keeps its current value.
        if (!App.instance.settingsProvider.token.isNullOrEmpty()) {

            manageSubscription(ShopperNetApiClient.getCartPromotions(App.instance.settingsProvider.token!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted { hideProgress() }
                    .subscribe({ promotions ->
                        if (promotions.isSuccessful) {
                            // Deduplicates by id, then keeps only active involvements; for
                            // example, ids 5, 5 and 7 with 7 inactive give 1. Unsuccessful
                            // responses and errors leave the counter untouched.
                            favoritesCount = promotions.body()?.promotions?.distinctBy { it.id }!!.toMutableList()
                                    .filter { it.involvement.state == Promotion.InvolvementState.active }.toMutableList().size
                            updateFavoriteCounter()
                        }
                    }, {}))
        }
    }

    private fun updateFavoriteCounter() {
        // Zero or less shows empty text rather than "0".
        view!!.findViewById<AvenirNexRegularTextView>(R.id.tvFavCounter).text = if (favoritesCount > 0) "$favoritesCount" else ""
    }

    private fun increaseCounter() {
        favoritesCount++
        updateFavoriteCounter()
    }

    private fun decreaseCounter() {
        favoritesCount--
        updateFavoriteCounter()
    }


    private fun getDataFromBundle() {

        if (arguments != null) {

            // The title is required; a missing title throws here.
            screenTitle = (arguments?.getString(ARG_SCREEN_TITLE)!!)

            // newInstance omits the list when it is empty, so no key means empty: only the empty
            // label shows and no adapter is created.
            if (arguments!!.containsKey(ARG_PROMOTION_ARRAY)) {
                promotions = arguments?.getSerializable(ARG_PROMOTION_ARRAY) as MutableList<Promotion>

                initRecyclerView()

            } else {
                view!!.findViewById<AvenirNexRegularTextView>(R.id.tvEmptyList).visibility = View.VISIBLE
            }
        }
    }

    private fun initToolbar() {
        // The cast assumes the host is HomeActivity; its own toolbar is hidden in favour of this
        // layout's toolbar.
        val toolbar = (activity as HomeActivity).findViewById<Toolbar>(R.id.toolbar)
        toolbar.hide()
        val toolbarHolder = view!!.findViewById<FrameLayout>(R.id.toolbarHolder)

        // Top padding equal to the status bar height keeps the local toolbar below the status bar.
        toolbarHolder.setPadding(0, (activity as BaseActivity).statusBarHeight, 0, 0)

        val ivBack = view!!.findViewById<ImageView>(R.id.ivBack)
        ivBack.onClick { activity?.onBackPressed() }

        val tvToolbarTitle = view!!.findViewById<AvenirNextMediumTextView>(R.id.tvToolbarTitle)
        tvToolbarTitle.text = screenTitle
    }

    private fun initRecyclerView() {
        promosAdapter = PromotionsGridAdapter(context!!, promotions, mutableListOf())
        promosAdapter.onFavoriteCLickLiistener = this@DetailPromotionsFragment
        val mLayoutManager = LinearLayoutManager(view!!.findViewById<RecyclerView>(R.id.recyclerView).context)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = promosAdapter
        expandIfSingleItem()
    }

    /**
     * Toggles cart membership based on the promotion's current inCart flag.
     */
    override fun onPromotionClick(promo: Promotion) {
        if (UserTypeManager.isUserSigned()) {
            if (promo.inCart) {
                removeFromCart(promo)
            } else {
                addPromoTCart(promo)
            }
        } else {
            launchRegistrationScreen()
        }
    }

    private fun removeFromCart(promotion: Promotion) {
        // Deletes, fetches the promotion by id on the io scheduler, then returns to the main
        // thread to decrement and replace the row. A missing token is sent as an empty string, and
        // errors are ignored, so nothing changes on failure.
        manageSubscription(ShopperNetApiClient.deletePromotionInCart(getToken()
                ?: "", promotion)
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap { ShopperNetApiClient.getPromotion(getToken() ?: "", promotion.id) }
                .map { response -> response.promotion }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    decreaseCounter()
                    refreshItem(it)
                }, { }))
    }

    /**
     * Mirrors removeFromCart: it performs the action, refetches the promotion, then refreshes the
     * row and increments the counter.
     */
    private fun addPromoTCart(promotion: Promotion) {
        manageSubscription(ShopperNetApiClient.putActionsPerform(getToken()
                ?: "", promotion).observeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap { ShopperNetApiClient.getPromotion(getToken() ?: "", promotion.id) }
                .map { response -> response.promotion }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    refreshItem(it)
                    increaseCounter()
                }, { }))
    }

    private fun launchRegistrationScreen() {
        startActivity(Intent(context, AuthorizationActivity::class.java))
    }


    companion object {
        val TAG = "DetailPromotionsFragment"

        private const val ARG_SCREEN_TITLE = "screen_title"
        private const val REQUEST_REMOVING = 1287

        // key for serializable arg
        private const val ARG_PROMOTION_ARRAY = "promotion_array"

        /**
         * The list is stored only when it is non-empty, and the cast requires the passed list to
         * be Serializable at runtime.
         */
        fun newInstance(screenTitle: String, promotionList: List<Promotion>): Fragment {
            val args = Bundle()
            args.putString(ARG_SCREEN_TITLE, screenTitle)
            if (promotionList.isNotEmpty()) {
                args.putSerializable(ARG_PROMOTION_ARRAY, promotionList as java.io.Serializable)
            }
            val fragment = DetailPromotionsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    fun expandIfSingleItem() {
        val itemCount = view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount
        // Acts only when the adapter reports exactly two items, expanding row 0 and logging the
        // seen event. Because refreshItem calls this as well, the event can be logged again after
        // each refresh.
        if (itemCount == 2) {
            promosAdapter.expandedPosition = 0
            promosAdapter.notifyItemChanged(0)
            App.trackEvent(R.string.mytracker_analytic_promotion_seen)
        }
    }

    /**
     * Matches rows by title, not id, and replaces only the first match. A null promotion, or no
     * adapter when the list was empty, is ignored.
     */
    private fun refreshItem(promotion: Promotion?) {
        if (promotion != null && ::promosAdapter.isInitialized) {
            for (i in 0 until promosAdapter.dataSet.size) {
                if (promosAdapter.dataSet[i].title?.equals(promotion.title) == true) {
                    promosAdapter.dataSet[i] = promotion
                    promosAdapter.notifyItemChanged(i)
                    expandIfSingleItem()
                    break
                }
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The extra is cast to a HashSet of promotions, and each entry refreshes its matching row
        // by title.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_REMOVING) {
            (data?.getSerializableExtra(FavoritesActivity.REMOVED_DATA) as HashSet<Promotion>).forEach {
                refreshItem(it)
            }
        }
    }
}
