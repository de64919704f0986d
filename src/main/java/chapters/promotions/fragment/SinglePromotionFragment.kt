/*
 * Shows one promotion's details, loaded by id through a presenter, and keeps a favorites counter
 * in the fragment's own toolbar. newInstance puts the id in the arguments; onActivityCreated hides
 * the host toolbar, wires the custom one and asks the presenter for the promotion, which comes
 * back through updatePromotion into initPromotion. onStart asks for the favorites count, which
 * arrives in updateFavoriteCounter. The counter and shownInCart are shared by these paths: a later
 * update whose inCart differs from the one shown moves the counter by one. An error naming an
 * empty promotion sends the user back to the promotions list.
 */
package chapters.promotions.fragment

import android.os.Bundle
import android.content.Intent
import android.support.v7.widget.LinearLayoutCompat
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.animation.AccelerateInterpolator

import base.BaseActivity
import base.BaseFragment

import chapters.home.activity.HomeActivity
import chapters.promotions.mvp.SinglePromotionContract
import chapters.promotions.mvp.presenter.SinglePromotionPresenterImpl

import extensions.hide
import extensions.loadWithGlide
import extensions.onClick
import extensions.show

import instruments.SettingsProvider
import instruments.UserTypeManager

import java.text.SimpleDateFormat
import java.util.Locale

import modules.authorization.AuthorizationActivity

import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.CustomWebActivity
import ru.norrevel.shopper.activity.FavoritesActivity
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Promotion

import ui.views.AvenirNexRegularTextView
import ui.views.AvenirNextDemiBoldTextView
import ui.views.AvenirNextMediumTextView

class SinglePromotionFragment : BaseFragment(), SinglePromotionContract.View {

    /**
     * Built on first use, which is in onActivityCreated; context!! throws if it is touched while
     * the fragment is detached.
     */
    private val presenter: SinglePromotionContract.Presenter by lazy {
        SinglePromotionPresenterImpl(this, SettingsProvider(context!!))
    }

    companion object {

        private const val ARG_PROMOTION_ID = "promotion_id"

        /**
         * The id goes into the arguments bundle, which the framework keeps when it recreates the
         * fragment.
         */
        fun newInstance(promoId: String): SinglePromotionFragment {
            val fragment = SinglePromotionFragment()
            val args = Bundle()
            args.putString(ARG_PROMOTION_ID, promoId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun layoutRes(): Int {
        return R.layout.fragment_single_promotion
    }

    /**
     * initToolbar needs the view and a HomeActivity host, so it runs here and not earlier; a
     * missing argument passes a null id to the presenter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        initToolbar()
        presenter.getPromotionById(arguments?.getString(ARG_PROMOTION_ID))
    }

    /**
     * Runs each time the fragment becomes visible, so the count is refreshed, for example after
     * returning from the favorites screen.
     */
    override fun onStart() {
        super.onStart()
        presenter.getFavoritesCount()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_toolbar_main_cart, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Mirrors the number shown in tvFavCounter; shownInCart is null until the first promotion is
     * shown, so that first showing never adjusts the counter.
     */
    private var counter = 0
    private var shownInCart: Boolean? = null
    private fun initToolbar() {
        // The host must be a HomeActivity or the cast throws; its shared toolbar is hidden in
        // favour of this fragment's own.
        val toolbar = (activity as HomeActivity).findViewById<Toolbar>(R.id.toolbar)
        toolbar.hide()
        // Top padding equal to the status bar height keeps the custom toolbar below the status
        // bar.
        requireView().findViewById<FrameLayout>(R.id.toolbarHolder).setPadding(0, (activity as BaseActivity).getStatusBarHeight(), 0, 0)
        requireView().findViewById<ImageView>(R.id.ivBack).onClick { (activity as? HomeActivity)?.showPromotionsFragment() }
        // A count of 3 shows "3"; zero or less shows an empty badge.
        requireView().findViewById<AvenirNexRegularTextView>(R.id.tvFavCounter).setText(if (counter > 0) counter.toString() else "")
        requireView().findViewById<FrameLayout>(R.id.ivFavoritesLayout).onClick { startFavoritesActivity() }
    }

    /**
     * Formats expired_at for the "until" line in initPromotion, using the device's default locale.
     */
    var simpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    /**
     * A null promotion goes to onError("empty promotion"), which matches the check there and
     * presses the back button.
     */
    private fun initPromotion(promo: Promotion?) {
        if (promo != null) {
            requireView().findViewById<RelativeLayout>(R.id.rlPromoLayout)!!.visibility = View.VISIBLE
            requireView().findViewById<AvenirNextMediumTextView>(R.id.tvToolbarTitle)!!.text = promo.title
            // A change of inCart (a toggle) adds or subtracts one; the first showing keeps the
            // server's count. The result goes through updateFavoriteCounter.
            if (shownInCart != null && shownInCart != promo.inCart) updateCounterValue(promo.inCart)
            // Stored after the comparison, so each later update is measured against the state just
            // shown.
            shownInCart = promo.inCart

            requireView().findViewById<LinearLayoutCompat>(R.id.llDetails).visibility = View.VISIBLE

            requireView().findViewById<AvenirNexRegularTextView>(R.id.titleTextView).text = promo.title
            requireView().findViewById<AvenirNexRegularTextView>(R.id.tv_date).text = getString(R.string.formatted_until, simpleDateFormat.format(promo.expired_at))
            requireView().findViewById<AvenirNexRegularTextView>(R.id.tvRetailers).text = promo.getRetailersText()
            requireView().findViewById<AvenirNexRegularTextView>(R.id.maxRepTv).text = App.getRepetitionsString(promo.getMaxRepetition())
            val priceText: CharSequence
            // With codes, the description replaces the price and the cash-back label is hidden;
            // otherwise a percent of 10 gives the percent string with "10", and a percent of 0
            // falls back to the maximum reward in rubles.
            if (promo.isWithCodes) {
                priceText = promo.getWithCodesDescription(resources)
                requireView().findViewById<AvenirNextDemiBoldTextView>(R.id.tvCashBackLabel).visibility = View.GONE
            } else {
                requireView().findViewById<AvenirNextDemiBoldTextView>(R.id.tvCashBackLabel).visibility = View.VISIBLE
                priceText = if (promo.getCashBackPercent() > 0) {
                    getString(R.string.price_sum_with_percent, promo.getCashBackPercent().toString())
                } else {
                    getString(R.string.price_sum_with_rub, promo.getMaximumRewardText())
                }
            }
            requireView().findViewById<AvenirNextMediumTextView>(R.id.tvPrice).text = priceText
            // With no rules URL the listener is removed as well as the view hidden, so a listener
            // left from an earlier promotion cannot fire.
            val s = promo.getRulesDoc()
            if (s.isNullOrEmpty()) {
                requireView().findViewById<AvenirNexRegularTextView>(R.id.tv_rules).setOnClickListener(null)
                requireView().findViewById<AvenirNexRegularTextView>(R.id.tv_rules).hide()
            } else {
                requireView().findViewById<AvenirNexRegularTextView>(R.id.tv_rules).onClick {
                    context?.let { ctx ->
                        CustomWebActivity.launchWithUrl(ctx, s, ctx.getString(R.string.label_rules_underline))
                    }
                }
                requireView().findViewById<AvenirNexRegularTextView>(R.id.tv_rules).show()
            }
            // The preview URL wins only when it is non-null and non-empty; otherwise image_url is
            // used.
            val imageUrl = if (promo.getPreviewUrl() != null && promo.getPreviewUrl().isNotEmpty()) {
                promo.getPreviewUrl()
            } else {
                promo.image_url
            }
            // Plain let, not ?.let, so the description is loaded whatever the image URL is.
            imageUrl.let {
                requireView().findViewById<ImageView>(R.id.imgPromotion).loadWithGlide(it)
                initTextView(promo)
            }
            // The listener is replaced on every update, so it always holds the promotion shown
            // last.
            initFavoriteListener(promo)
            requireView().findViewById<ImageView>(R.id.iv_favorite).setImageResource(
                    if (promo.inCart) R.drawable.ic_favorite else R.drawable.ic_favorite_bordered)
        } else {
            onError("empty promotion")
        }
    }

    /**
     * Only messages containing both "empty" and "promotion" act; null and all other messages are
     * ignored.
     */
    override fun onError(mess: String?) {
        mess?.let {
            if (it.contains("empty") && it.contains("promotion")) {
                requireView().findViewById<ImageView>(R.id.ivBack)?.performClick()
            }
        }
    }

    override fun onRequestError(throwable: Throwable?) {
    }

    /**
     * The analytics event is sent on every call, including a null promotion and repeat updates
     * after a cart toggle.
     */
    override fun updatePromotion(promotion: Promotion?) {
        App.trackEvent(R.string.mytracker_analytic_promotion_seen)
        initPromotion(promotion)
    }

    private fun initTextView(promo: Promotion?) {
        val htmlString = """<html><head><link href="webcss.css" rel="stylesheet" type="text/css" /></head><body><span class="phon">""" +
                "<font color=\"#3b3f4c\">" + promo?.description + "</font>" +
                """</span></body></html>"""
        requireView().findViewById<WebView>(R.id.webViewDescription).settings.defaultFontSize = 12
        requireView().findViewById<WebView>(R.id.webViewDescription).isVerticalScrollBarEnabled = false
        requireView().findViewById<WebView>(R.id.webViewDescription).loadDataWithBaseURL(
                "file:///android_asset/", htmlString, "text/html; charset=UTF-8", null, null)
    }

    /**
     * A click hands the promotion to the presenter first, then shrinks the icon to scale 0 over
     * 125 ms and grows it back over another 125 ms, 250 ms in all.
     */
    private fun initFavoriteListener(promo: Promotion?) {
        val listener: View.OnClickListener = View.OnClickListener {
            presenter.applyActionWithCart(promo!!)
            val shrinkAnimX: ObjectAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_favorite), View.SCALE_X, 0.0f)
            val shrinkAnimY: ObjectAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_favorite), View.SCALE_Y, 0.0f)
            val shrink = AnimatorSet()
            shrink.duration = 125
            shrink.interpolator = AccelerateInterpolator()
            shrink.playTogether(shrinkAnimX, shrinkAnimY)
            shrink.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                // The image is swapped while the icon is at scale 0, so the change is hidden; it
                // takes the opposite of promo.inCart as read at this moment.
                override fun onAnimationEnd(animation: Animator) {
                    requireView().findViewById<ImageView>(R.id.iv_favorite).setImageResource(
                            if (promo != null && promo.inCart) R.drawable.ic_favorite_bordered
                            else R.drawable.ic_favorite)
                    val growAnimX: ObjectAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_favorite), View.SCALE_X, 1.0f)
                    val growAnimY: ObjectAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_favorite), View.SCALE_Y, 1.0f)
                    val grow = AnimatorSet()
                    grow.duration = 125
                    grow.interpolator = AccelerateInterpolator()
                    grow.playTogether(growAnimX, growAnimY)
                    grow.start()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            shrink.start()
        }
        requireView().findViewById<ImageView>(R.id.iv_favorite).setOnClickListener(listener)
    }

    /**
     * Opens the authorization screen when the presenter asks for it.
     */
    override fun launchRegistrationScreen() {
        startActivity(Intent(context, AuthorizationActivity::class.java))
    }

    /**
     * With counter 4 and the promotion leaving the cart, the counter becomes 3 and the badge is
     * redrawn through updateFavoriteCounter.
     */
    private fun updateCounterValue(increase: Boolean) {
        if (increase) {
            counter++
            updateFavoriteCounter(counter)
        } else {
            counter--
            updateFavoriteCounter(counter)
        }
    }

    /**
     * Overwrites the local counter, so a count from the presenter replaces any one-step
     * adjustments made by updateCounterValue.
     */
    override fun updateFavoriteCounter(count: Int) {
        counter = count
        requireView().findViewById<AvenirNexRegularTextView>(R.id.tvFavCounter).setText(if (counter > 0) counter.toString() else "")
    }

    /**
     * Signed-in users open their favorites; everyone else is sent to authorization instead.
     */
    private fun startFavoritesActivity() {
        if (UserTypeManager.isUserSigned()) {
            startActivity(Intent(context, FavoritesActivity::class.java))
        } else {
            startActivity(Intent(context, AuthorizationActivity::class.java))
        }
    }

}
