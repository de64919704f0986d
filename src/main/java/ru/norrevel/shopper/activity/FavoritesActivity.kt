/*
 * Shows the user's active cart promotions in a swipeable list and lets a swipe remove one on the
 * server, with undo from a snackbar. fetchData loads the promotions, keeps unique active ones and
 * builds the RecyclerView, whose SwipeController sends swipes to onRemove. onRemove drops the row
 * at once and calls removeFromCart. On success the refreshed promotion goes into removedItemsSet
 * and a snackbar offers undo through addPromoTCart; on failure the row is reinserted.
 * removedItemsSet is the state shared by these calls, and onBackPressed hands it back to the
 * caller under REMOVED_DATA.
 */
package ru.norrevel.shopper.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.helper.ItemTouchHelper

import base.BaseActivity

import extensions.getToken
import extensions.onClick

import kotlinx.android.synthetic.main.activity_favorites.*

import network.ShopperNetApiClient

import ru.norrevel.shopper.R
import ru.norrevel.shopper.helpers.SwipeController
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Promotion

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import ui.adapters.FavoritesAdapter
import ui.adapters.PromotionsGridAdapter

class FavoritesActivity : BaseActivity(), SwipeController.IOnRemoveListener, PromotionsGridAdapter.IOnExpandListener {

    companion object {
        /**
         * Extra key under which onBackPressed returns the removed promotions; the caller must read
         * the result with the same key.
         */
        val REMOVED_DATA = "removedData"
    }

    /**
     * Holds promotions removed in this session. Undo takes them out again, and that match relies
     * on Promotion's equals and hashCode.
     */
    private val removedItemsSet = HashSet<Promotion>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        manageUIFlags()
        initToolbar()
        fetchData()
    }

    override fun onStart() {
        super.onStart()
        showToolbarWithDarkIcons(true)
    }

    private fun initToolbar() {
        main_container.setPadding(0, getStatusBarHeight(), 0, 0)
        tv_toolbar_title.text = getString(R.string.label_favorites)
        iv_back.onClick { onBackPressed() }
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Every back press, including the toolbar arrow, returns RESULT_OK with the set, even when
        // the set is empty.
        intent.putExtra(REMOVED_DATA, removedItemsSet)
        setResult(Activity.RESULT_OK, intent)
        finish()

    }

    private fun initRecyclerView(data: MutableList<Promotion>) {
        val adapter = FavoritesAdapter(this, data)
        adapter.setListener(this);
        rvFavorites.layoutManager = LinearLayoutManager(applicationContext)
        rvFavorites.adapter = adapter
        // The activity is passed as SwipeController's IOnRemoveListener, so swipes on rvFavorites
        // reach onRemove.
        val handler = SwipeController(this, this)
        val itemTouchHelper = ItemTouchHelper(handler)
        itemTouchHelper.attachToRecyclerView(rvFavorites)
    }

    override fun onRemove(position: Int) {
        // A position of -1 means no adapter position, and it is ignored so that data[position]
        // below cannot be indexed out of range.
        if (position == -1) {
            return
        }
        val adapter = rvFavorites.adapter as FavoritesAdapter
        // The promotion is read before removeItem while it is still at this position. The row
        // disappears at once, and removeFromCart puts it back if the server call fails.
        removeFromCart(position, adapter.data[position])
        adapter.removeItem(position)
    }

    override fun onItemExpanded(position: Int) {
        App.trackEvent(R.string.mytracker_analytic_promotion_seen)
    }

    private fun fetchData() {
        val subscription = ShopperNetApiClient.getCartPromotions(App.instance.settingsProvider.token!!)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted { hideProgress() }
                .doOnError { hideProgress() }
                .subscribe(
                        {
                            // Unsuccessful HTTP responses leave the list unset without a message;
                            // only thrown errors reach the error handler below.
                            if (it.isSuccessful) {
                                val data = it.body()?.promotions!!
                                // Unique promotions (by id) that are still active
                                val actionList: MutableList<Promotion> = data
                                        .distinctBy { it.id }
                                        .toMutableList()
                                        .filter { it.involvement.state == Promotion.InvolvementState.active }
                                        .toMutableList()
                                // For example, ids [5, 5, 7] with 7 inactive give one row: the
                                // first promotion 5, kept only if that first copy is active.
                                this.initRecyclerView(actionList)
                            }
                        },
                        { _ -> this.showMessage("Не удалось загрузить акции.") }
                )
        manageSubscription(subscription)
    }

    private fun showRemovalSnackBar(position: Int, promo: Promotion) {
        val removed = Snackbar.make(main_container,
                "Акция ${promo.title} удалена.",
                Snackbar.LENGTH_LONG)
        // Undo passes the original position, so the promotion returns to the row it was swiped
        // from.
        removed.setAction(R.string.action_cancel) {
            addPromoTCart(position, promo)
        }
        removed.show()
    }

    private fun addPromoTCart(position: Int, promo: Promotion) {
        val subscription = ShopperNetApiClient
                .putActionsPerform(getToken() ?: "", promo)
                .observeOn(Schedulers.io())
                .flatMap { ShopperNetApiClient.getPromotion(getToken() ?: "", promo.id) }
                .map { it.promotion }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // promo is the same instance that removeFromCart added to the set, so
                            // this removal matches it and the caller will not see an undone
                            // promotion as removed.
                            removedItemsSet.remove(promo)
                            val adapter = rvFavorites.adapter as FavoritesAdapter
                            adapter.insertItem(position, it!!)
                        },
                        { _ -> }
                )
        manageSubscription(subscription)
    }


    private fun removeFromCart(position: Int, promo: Promotion) {
        val subscription = ShopperNetApiClient
                .deletePromotionInCart(getToken() ?: "", promo)
                .observeOn(Schedulers.io())
                .flatMap { ShopperNetApiClient.getPromotion(getToken() ?: "", promo.id) }
                .map { it.promotion }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // The refetched promotion, not the swiped one, is given to the
                            // snackbar and stored, so undo and the returned set both use the
                            // server's copy.
                            showRemovalSnackBar(position, it!!)
                            removedItemsSet.add(it)
                        },
                        { _ ->
                            val adapter = rvFavorites.adapter as FavoritesAdapter
                            // On failure the original object goes back at its old position,
                            // undoing the removal onRemove already made in the adapter.
                            adapter.insertItem(position, promo)
                            this.showMessage(getString(R.string.msg_promo_not_deleted))
                        }
                )
        manageSubscription(subscription)
    }

}
