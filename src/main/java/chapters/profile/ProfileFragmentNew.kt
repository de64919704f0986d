/*
 * Shows the user's profile header and a paged list of notifications in one RecyclerView. When the
 * view is created, it asks the presenter for the profile, builds a TransactionAdapter from it,
 * wires the click callbacks that open detail, help, edit or cash-out screens, and then fetches the
 * first page of notifications. An endless-scroll listener requests later pages, while the
 * isLoading flag blocks overlapping requests until loadMoreDone clears it. A second scroll
 * listener adds up the vertical offset so the toolbar icons switch once the adapter header has
 * scrolled past. Child screens return logout or deleted results through REQUEST_CODE_USER_STATUS,
 * and either result logs the user out.
 */
package chapters.profile

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.FrameLayout
import android.widget.LinearLayout

import base.BaseActivity
import base.BaseFragment

import chapters.home.activity.HomeActivity
import chapters.profile.mvp.ProfileContract
import chapters.profile.mvp.ProfilePresenterImpl

import dialogs.DialogShower

import extensions.CommonExt
import extensions.hide
import extensions.onClick
import extensions.replaceFragmentWithBackStack
import extensions.show

import instruments.SettingsProvider

import java.io.Serializable

import network.ShopperNetApiClient
import network.error_handle.NetworkErrorHandle

import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.impl.NetApiService
import ru.norrevel.shopper.model.Notification
import ru.norrevel.shopper.model.Profile
import ru.norrevel.shopper.utils.NetworkUtil

import rx.android.schedulers.AndroidSchedulers

import ui.EndlessRecyclerOnScrollListener
import ui.adapters.TransactionAdapter
import ui.views.AvenirNextRegularButton
import ui.views.SpaceDecorator

import network.error_handle.ServerErrorResponse

import modules.cashOut.CashOutFragment
import modules.profileEdit.ProfileEditActivity

import ru.norrevel.shopper.activity.DetailCheckActivity
import ru.norrevel.shopper.activity.DetailRefusedCheckActivity
import ru.norrevel.shopper.activity.HelpActivity

import utils.ZendeskUtils

class ProfileFragmentNew : BaseFragment(), ProfileContract.View {

    override fun layoutRes(): Int = R.layout.activity_profile_new

    /**
     * Pages are 1-based.
     */
    private val defaultPage = 1
    /**
     * Set by getNotifications before each request, so the reconnect button retries the most
     * recently requested page.
     */
    private var lastRequestedPage = defaultPage
    private val defaultPerPage = 10

    /**
     * True from the moment a page request starts until the stream completes or errors; onLoadMore
     * skips new requests while it is set.
     */
    private var isLoading = false
    /**
     * Running sum of dy from ScrollListener, reset to 0 whenever the list is rebuilt and compared
     * with the adapter header height.
     */
    private var mScrolledY = 0
    private var notificationsAdapter: TransactionAdapter? = null
    /**
     * Lazy, so the context is read only on first use; context!! throws if the fragment is not
     * attached at that moment.
     */
    private val presenter: ProfileContract.Presenter by lazy { ProfilePresenterImpl(this, SettingsProvider(context!!)) }
    /**
     * Kept as one instance so initRv can remove it before adding it again, which stops dy from
     * being counted twice.
     */
    private val mScrollListener: ScrollListener = ScrollListener()

    /**
     * Both calls read view!!, so they depend on the view already existing here.
     */
    override fun afterCreateView() {
        super.afterCreateView()
        setListeners()
        initRv()
    }

    /**
     * The RecyclerView gets no adapter until the profile callback arrives; a null profile leaves
     * the progress overlay showing.
     */
    fun initRv() {
        val tempView = view!!
        val recyclerView = tempView.findViewById<RecyclerView>(R.id.rvNotifications)
        tempView.findViewById<FrameLayout>(R.id.progress)?.show()
        provideToolbarTheme(false)

        // Starts empty; each fetched page is appended through addNotification.
        val notifications = ArrayList<Notification>()

        presenter.getProfile(object : NetApiService.ServiceCallback<Profile> {
            override fun onResult(profile: Profile?) {
                if (profile != null) {
                    notificationsAdapter = TransactionAdapter(
                        activity,
                        profile.minCashOut,
                        profile.account.available,
                        notifications
                    )
                    // -1 when the reward is not a number
                    notificationsAdapter?.setRewardAmount(profile.reward.toIntOrNull() ?: -1)
                    // Each callback turns a list item click into a dialog, a child screen or a
                    // fragment swap.
                    notificationsAdapter?.setProfileListener(object : TransactionAdapter.ProfileListClickListener {
                        override fun onPromoCodeClick(promoCode: Notification.Description.Promotion.PromoCode) {
                            showPromoCodeDialog(promoCode)
                        }

                        override fun onRejectedCheckClick(notification: Notification?) {
                            val intent = Intent(recyclerView.context, DetailRefusedCheckActivity::class.java)
                            // The cast picks the Serializable overload of putExtra; a null
                            // notification is passed as a null extra.
                            intent.putExtra("extra.notification.item", notification as Serializable?)
                            // Every child screen shares one request code, so onActivityResult
                            // handles their logout results the same way.
                            startActivityForResult(intent, REQUEST_CODE_USER_STATUS)
                        }

                        override fun onNotificationClick(checkId: String) {
                            ZendeskUtils.startFeedbackActivity(recyclerView.context)
                        }

                        override fun onCheckClick(notification: Notification?) {
                            val intent = Intent(activity, DetailCheckActivity::class.java)
                            intent.putExtra("notification.data", notification as Serializable?)
                            startActivityForResult(intent, REQUEST_CODE_USER_STATUS)
                        }

                        override fun onHelpClick() {
                            val intent = Intent(activity, HelpActivity::class.java)
                            startActivityForResult(intent, REQUEST_CODE_USER_STATUS)
                        }

                        override fun onGetMoneyClick() {
                            // Runs only when settings hold a cached profile, but the amounts come
                            // from the profile captured in this callback; the cast throws if the
                            // context is not a HomeActivity.
                            if (App.instance.settingsProvider.profile != null) {
                                val fragment = CashOutFragment.newInstance(profile.minCashOut, profile.account.available)
                                (recyclerView.context as HomeActivity).replaceFragmentWithBackStack(R.id.rlContentContainer, fragment)
                            }
                        }

                        override fun onEditClick() {
                            val intent = Intent(recyclerView.context, ProfileEditActivity::class.java).putExtra(
                                "extra_is_edit_mode",
                                true
                            )
                            startActivityForResult(intent, REQUEST_CODE_USER_STATUS)
                        }
                    })

                    // The fragment may have lost its activity while the profile request was in
                    // flight; in that case the list is not set up.
                    if (activity != null) {
                        mScrolledY = 0
                        val mLayoutManager =  LinearLayoutManager(activity)
                        val onScrollListener = object : EndlessRecyclerOnScrollListener(mLayoutManager) {
                            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                                // If a request is already running, no fetch is made and
                                // decreasePage is called on the listener instead.
                                if (!isLoading) {
                                    isLoading = true
                                    // The flag is raised before the request, and loadMoreStart
                                    // then shows the adapter's footer progress.
                                    getNotifications(page, defaultPerPage)
                                    loadMoreStart()
                                } else {
                                    decreasePage()
                                }
                            }

                        }
                        recyclerView.layoutManager = mLayoutManager
                        recyclerView.adapter = notificationsAdapter
                        val spaceBottom = recyclerView.resources.getDimensionPixelSize(R.dimen.padding12)
                        recyclerView.addItemDecoration(
                            SpaceDecorator(
                                0,
                                0,
                                0,
                                spaceBottom,
                                true
                            )
                        )
                        // Removing first keeps at most one copy of mScrollListener attached if
                        // initRv runs more than once.
                        recyclerView.removeOnScrollListener(mScrollListener)
                        recyclerView.addOnScrollListener(mScrollListener)
                        recyclerView.addOnScrollListener(onScrollListener)
                        view!!.findViewById<FrameLayout>(R.id.progress)?.hide()

                        // Loads page 1 with 10 items; the endless listener passes later page
                        // numbers to onLoadMore.
                        getNotifications(defaultPage, defaultPerPage)
                    }
                }
            }

            override fun onError(error: ServerErrorResponse?) {
                // A user_deleted or user_blocked error name logs the user out; any other error,
                // including a null one, shows its message or falls back to the auth-users label.
                when (error?.error?.name) {
                    "user_deleted", "user_blocked" -> (activity as? BaseActivity)?.logOutAndShowProfileFragment()
                    else -> App.instance.ShowError(activity, error?.error?.message ?: getString(R.string.label_info_for_auth_users))
                }
            }
        })
    }

    /**
     * Sets dark icons first, then recomputes them from the scroll offset once the adapter exists,
     * so the toolbar matches the list position when the fragment returns.
     */
    override fun onStart() {
        super.onStart()
        provideToolbarTheme(true)
        activity?.findViewById<Toolbar>(R.id.toolbar)?.hide()
        if (notificationsAdapter != null) {
            provideToolbarTheme(mScrolledY > notificationsAdapter!!.headerMeasureHeight)
        }

        (activity as HomeActivity).enableTab(2)
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            mScrolledY += dy
            // Reached only after the adapter is attached, so the !! holds. For example, with a
            // 400px header, scrolling 250 then 200 gives 450 > 400 and dark icons; scrolling back
            // up with negative dy lowers the sum again.
            provideToolbarTheme(mScrolledY > notificationsAdapter!!.headerMeasureHeight)
        }
    }

    /**
     * Reaches the adapter through the RecyclerView; the cast throws if any other adapter is set.
     */
    private fun loadMoreStart() {
        (view!!.findViewById<RecyclerView>(R.id.rvNotifications).adapter as TransactionAdapter).showProgress()
    }

    /**
     * Clears the loading guard so the endless listener can request the next page.
     */
    private fun loadMoreDone() {
        isLoading = false
        (view!!.findViewById<RecyclerView>(R.id.rvNotifications).adapter as TransactionAdapter).hideProgress()
    }

    private fun setListeners() {
        // Retries with the same page size after the no-internet panel is shown.
        view!!.findViewById<AvenirNextRegularButton>(R.id.btnReconnect).onClick {
            getNotifications(lastRequestedPage, defaultPerPage)
        }
    }

    /**
     * Does nothing while detached; true asks for dark icons.
     */
    private fun provideToolbarTheme(isDarkIcons: Boolean) {
        if (activity != null) {
            (activity as BaseActivity).showToolbarWithDarkIcons(isDarkIcons)
        }
    }

    fun showPromoCodeDialog(promoCode: Notification.Description.Promotion.PromoCode) {
        DialogShower.showPromoCodeDialog(context!!, promoCode)
    }

    /**
     * Records the page before the request, so a failed page can be retried by the reconnect
     * button.
     */
    fun getNotifications(page: Int, perPage: Int) {
        lastRequestedPage = page
        val token = CommonExt.getSafeToken()
        manageSubscription(ShopperNetApiClient.make.getNotifications(token, page, perPage)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Hides the no-internet panel each time a request is subscribed.
                view!!.findViewById<LinearLayout>(R.id.flNoInternet).hide()
            }
            .doOnCompleted {
                // Completion and error both call loadMoreDone, so isLoading is reset whichever way
                // the stream ends.
                loadMoreDone()
            }
            .doOnError { throwable ->
                loadMoreDone()
                throwable.printStackTrace()
                // Network failures show the panel with the reconnect button; other failures go to
                // the shared handler only while an activity is attached.
                if (NetworkUtil.isNetworkError(throwable)) {
                    view!!.findViewById<LinearLayout>(R.id.flNoInternet).show()
                } else {
                    if (activity != null) {
                        NetworkErrorHandle.handleFailure(activity!!, throwable)
                    }
                }
            }
            .subscribe({ response ->
                ((view!!.findViewById<RecyclerView>(R.id.rvNotifications).adapter as? TransactionAdapter))?.addNotification(response.notifications)
            }) { obj: Throwable -> obj.printStackTrace() }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code combined with a logout or deleted result triggers logout; every
        // other result is ignored.
        if (requestCode == REQUEST_CODE_USER_STATUS
            && (resultCode == RESULT_CODE_LOGOUT || resultCode == RESULT_CODE_DELETED)) {
            (activity as? BaseActivity)?.logOutAndShowProfileFragment()
        }
    }

    /**
     * Presenter error callbacks are left empty here; profile errors are handled in the
     * ServiceCallback's onError instead.
     */
    override fun onError(mess: String?) {}

    override fun onRequestError(throwable: Throwable?) {}

    /**
     * Request and result codes shared with the child screens started from the list callbacks.
     */
    companion object {
        const val REQUEST_CODE_USER_STATUS = 148
        const val RESULT_CODE_DELETED = 686
        const val RESULT_CODE_LOGOUT = 231
    }
}
