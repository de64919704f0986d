/*
 * Android screen that searches promotions as the user types and lets a signed-in user add a
 * promotion to the cart or remove it. Search text is debounced, passed through a first-run step
 * that swaps in the stored last query, and handed to filterBy, which asks the presenter for
 * matches; results come back through onDataReady. Cart actions send the change, fetch that one
 * promotion again and swap it into the adapter via refreshItem. isFirstRun is shared by getQuery
 * and getFilterBy, and initUi must run after setContentView because it reads synthetic view
 * references.
 */
package bratelio

import bratelio.mvp.presenters.SearchPromosPresenter
import bratelio.mvp.presenters.SearchPromosPresenterImpl
import bratelio.mvp.view.SearchPromoView

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.view.View

import base.BaseActivity

import com.jakewharton.rxbinding.widget.RxTextView

import extensions.getToken
import extensions.hide
import extensions.log
import extensions.show

import instruments.UserTypeManager

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_search_promotion.*

import modules.authorization.AuthorizationActivity

import network.ShopperNetApiClient
import network.error_handle.handleFailure

import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Promotion

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import ui.adapters.PromotionsGridAdapter

class SearchPromosActivity : BaseActivity(), SearchPromoView, PromotionsGridAdapter.IOnFavoriteClickListener {

    /**
     * An empty lambda, so clicks on a concrete item have no effect on this screen.
     */
    override val onConcreteItemClick: (Promotion) -> Unit = {}

    /**
     * Lazy, so the presenter is built on the first non-blank search that reaches filterBy.
     */
    private val presenter: SearchPromosPresenter by lazy { SearchPromosPresenterImpl(this) }
    private var promoAdapter: PromotionsGridAdapter<Promotion>? = null
    /**
     * getQuery reads this first and getFilterBy then clears it, so both methods see true for the
     * first emission of the text stream only.
     */
    private var isFirstRun = true

    companion object {

        @JvmStatic
        fun launch(context: Context): Unit {
            context.startActivity(Intent(context, SearchPromosActivity::class.java))
        }

    }

    /**
     * SNAP_TO_START makes the item that was just expanded scroll to the top of the list rather
     * than only into view.
     */
    private val smoothScroller: LinearSmoothScroller by lazy {
        object : LinearSmoothScroller(this) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()
        setContentView(R.layout.activity_search_promotion)
        initUi()
        setListeners()
    }

    private fun setListeners() {
        btn_cancel_pr.setOnClickListener({ onBackPressed() })
    }

    override fun onStart() {
        super.onStart()
        showToolbarWithDarkIcons(true)
    }

    override fun requestPromotionItem(promotionId: String) {
        // A missing token is sent as an empty string, and a response with no promotions maps to
        // null, which refreshItem then ignores.
        val requestCall: Observable<Promotion?> = ShopperNetApiClient.getPromotionsByIds(getToken() ?: "", promotionId)
                .map { it -> it.promotions }
                .map { it -> it.firstOrNull() }
                .doOnNext { log("promo -> $it") }
                .doOnSubscribe { showProgress() }
                .doOnTerminate { hideProgress() }
        val sub = requestCall.subscribe({ it -> refreshItem(it) }, {
            err -> this@SearchPromosActivity.onRequestError(err)
        })
        manageSubscription(sub)
    }

    private fun textChangesAction() {
        // Only text that stays unchanged for 350 ms passes: typing "pizza" quickly yields one
        // search for "pizza", not five. The first emission carries the field's starting text,
        // which the first-run logic replaces with the stored query.
        val sub = RxTextView.textChanges(edtSearchPr)
                .debounce(350, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext { Observable.just("") }
                .onBackpressureLatest()
                .flatMap { it -> Observable.just(getQuery(it.toString())) }
                .subscribe({ it: CharSequence -> filterBy(getFilterBy(it.toString())) }, { it: Throwable -> it.printStackTrace() })
        manageSub(sub)
    }

    private fun getQuery(target: String): String {
        if (!isFirstRun) return target
        return App.instance.settingsProvider.lastPromoSearchQuery
    }

    /**
     * On the first call this returns the stored query and shows the last-search label if that
     * query is non-blank, without writing the query into the field. Later calls hide the label and
     * save each new query, including an empty one.
     */
    private fun getFilterBy(target: String): String {
        if (!isFirstRun) {
            tv_last_search.hide()
            App.instance.settingsProvider.lastPromoSearchQuery = target
            return target
        }
        isFirstRun = false
        val lastQuery = App.instance.settingsProvider.lastPromoSearchQuery
        if (!lastQuery.isBlank()) {
            tv_last_search.show()
        }
        return lastQuery
    }


    private fun initUi() {
        promoAdapter = PromotionsGridAdapter(context = this, dataSet = mutableListOf(), bannersDataSet = mutableListOf())
        rvPromos.layoutManager = LinearLayoutManager(this)
        rvPromos.adapter = promoAdapter
        rvPromos.setHasFixedSize(false)
        // Expanding a card scrolls it to the top through smoothScroller and records an analytics
        // event each time.
        promoAdapter?.expandListener = object : PromotionsGridAdapter.IOnExpandListener {
            override fun onItemExpanded(position: Int) {
                smoothScroller.targetPosition = position
                rvPromos.layoutManager?.startSmoothScroll(smoothScroller)
                App.trackEvent(R.string.mytracker_analytic_promotion_seen)
            }
        }
        promoAdapter?.onFavoriteCLickLiistener = this
        textChangesAction()
    }


    override fun onDataReady(list: MutableList<Promotion>) {
        if (list.isEmpty()) {
            showEmptyView()
        } else {
            hideEmptyView()
            promoAdapter?.updateData(list)
        }
    }

    /**
     * A blank constraint, such as "   ", clears the list instead of sending a query.
     */
    override fun filterBy(constraint: String) {
        if (!constraint.isBlank())
            presenter.getPromosByQuery(constraint)
        else promoAdapter?.clearList()
    }

    override fun onRequestError(throwable: Throwable?) {
        this@SearchPromosActivity.handleFailure(throwable)
    }

    private fun showEmptyView() {
        empty_view.visibility = View.VISIBLE
        rvPromos.visibility = View.GONE
    }

    private fun hideEmptyView() {
        empty_view.visibility = View.GONE
        rvPromos.visibility = View.VISIBLE
    }

    override fun onPromotionClick(promo: Promotion) {
        // A guest is sent to the authorization screen. A signed-in user toggles the cart state
        // based on the promotion's current inCart flag.
        if (UserTypeManager.isUserSigned()) {
            if (promo.inCart) removeFromCart(promo)
            else addPromoTCart(promo)
        } else {
            launchRegistrationScreen()
        }
    }

    private fun removeFromCart(promotion: Promotion) {
        // After the delete, the promotion is fetched again by id, so the item shows the server's
        // updated state. Errors are swallowed, so a failed toggle leaves the item unchanged.
        val cartObservable: Observable<Promotion?> = ShopperNetApiClient.run {
            deletePromotionInCart(getToken() ?: "", promotion)
                    .observeOn(AndroidSchedulers.mainThread())
                    .observeOn(Schedulers.io())
                    .flatMap { getPromotion(getToken() ?: "", promotion.id) }
                    .map { it -> it.promotion }
                    .observeOn(AndroidSchedulers.mainThread())
        }
        val sub = cartObservable.subscribe(
                { it -> refreshItem(it) },
                {
                    // ignore
                }
        )
        manageSubscription(sub)
    }

    private fun addPromoTCart(promotion: Promotion) {
        // Mirrors removeFromCart, but with the add call before the re-fetch by id.
        val cartObservable: Observable<Promotion?> = ShopperNetApiClient.run {
            putActionsPerform(getToken() ?: "", promotion)
                    .observeOn(AndroidSchedulers.mainThread())
                    .observeOn(Schedulers.io())
                    .flatMap { getPromotion(getToken() ?: "", promotion.id) }
                    .map { it -> it.promotion }
                    .observeOn(AndroidSchedulers.mainThread())
        }
        val sub = cartObservable.subscribe(
                { it -> refreshItem(it) },
                {
                    // ignore
                }
        )
        manageSubscription(sub)
    }

    private fun launchRegistrationScreen() {
        startActivity(Intent(this@SearchPromosActivity, AuthorizationActivity::class.java))
    }

    /**
     * Items are matched by title, not id, and only the first match is replaced. A null promotion
     * or a null title never matches, so the list is left unchanged.
     */
    override fun refreshItem(promotion: Promotion?) {
        val dataSet = promoAdapter?.dataSet!!

        for (index in dataSet.indices) {
            if (dataSet[index].title?.equals(promotion?.title) == true) {
                dataSet[index] = promotion!!
                promoAdapter?.notifyItemChanged(index)
                break
            }
        }
    }


}
