/*
 * Adapter that lays out a scrolling list: an optional banner row at the top, then one card per
 * promotion, then an optional progress row while loading, then a spacer row at the end. The row
 * count and each row's view type come from two things: whether isLoading is set and whether
 * bannersDataSet has any items. Promotion holders turn their adapter position back into a dataSet
 * index by subtracting one when a banner row is present. Tapping a card animates its details panel
 * open or shut and rotates its arrow. expandedPosition holds the open card so a rebind keeps it
 * open. Callers change content through addItems, addBanners, updateData, clearList, showProgress
 * and hideProgress, and all of them refresh the whole list with notifyDataSetChanged; addItems
 * does this only for a non-empty list.
 */
package ui.adapters

import android.animation.ValueAnimator
import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutCompat
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView

import extensions.bindView
import extensions.getCompatDrawable
import extensions.hide
import extensions.loadWithGlide
import extensions.onClick
import extensions.show

import java.text.SimpleDateFormat
import java.util.Locale

import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.CustomWebActivity
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Banner
import ru.norrevel.shopper.model.Promotion
import ru.norrevel.shopper.utils.getDp

import ui.views.AvenirNextDemiBoldTextView

/**
 * P is bound to Promotion, so the holders can read promotion fields from dataSet directly. The
 * JvmName on the dataSet getter moves the generated getter to another JVM name, so the explicit
 * getDataSet function below can exist without a clashing signature.
 */
open class PromotionsGridAdapter<P : Promotion>(
        val context: Context,
        @get:JvmName("dataSetValue") val dataSet: MutableList<P>,
        val bannersDataSet: MutableList<Banner> = mutableListOf()
) : BaseRefreshableAdapter<P>(dataSet) {
    /**
     * The four values are the view types returned by getItemViewType and matched in
     * onCreateViewHolder. animationDuration times both the height animation and the arrow
     * rotation.
     */
    companion object {
        val BANNER_TYPE = 1
        val PROMOTION_TYPE = 2
        val SPACE_TYPE = 3
        val PROGRESS_TYPE = 4
        val animationDuration = 350L
    }

    private var bannerViewHolder: BannerViewHolder? = null
    /**
     * When true, getItemCount and getItemViewType add one progress row just before the trailing
     * spacer.
     */
    private var isLoading: Boolean = false
    /**
     * Formats a promotion's expired_at date for the "until" line on each card.
     */
    var simpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    /**
     * Treats two promotions as the same item when their ids are equal.
     */
    override val howToFindItemInSet: (P, P) -> Boolean = ::HowToFindItemInSet
    var expandListener: IOnExpandListener? = null
    /**
     * Holds the adapter position of the open card, or -1 when none is open. expand sets it only
     * when its animation ends, and collapse resets it to -1 when its animation ends.
     */
    var expandedPosition = -1

    /**
     * Point at the views of the last tapped card. A card tap, a rules tap or expand sets them, and
     * collapse clears them.
     */
    var lastExpandedView: View? = null
    var lastExpandedArrow: ImageView? = null

    /**
     * onBannerClickListener is handed to the banner pager adapter when a banner holder is created.
     * Setting it later does not reach a pager that already exists.
     */
    var onBannerClickListener: IOnBannerClick? = null
    var onFavoriteCLickLiistener: IOnFavoriteClickListener? = null

    /**
     * The getter form that callers write.
     */
    fun getDataSet(): MutableList<P> = dataSet

    /**
     * Holders work out their own data index from adapterPosition instead of using the position
     * argument.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AbstractViewHolder<*>).bind()
    }

    /**
     * Any view type other than the banner, promotion or progress constant, including SPACE_TYPE,
     * gets a 16dp blank Space.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            BANNER_TYPE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_banners_pager, parent, false)
                BannerViewHolder(view)
            }
            PROMOTION_TYPE -> {
                // The promotion card first tries the WebView layout. If inflating it throws any
                // exception, it falls back to the TextView layout, which renders the description
                // with Html.fromHtml.
                try {
                    val view = LayoutInflater.from(context).inflate(R.layout.item_promotion_constraint_webview, parent, false)
                    PromotionWebViewViewHolder(view)
                } catch (e: Exception) {
                    val view = LayoutInflater.from(context).inflate(R.layout.item_promotion_constraint_textview, parent, false)
                    PromotionTextViewViewHolder(view)
                }
            }
            PROGRESS_TYPE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.recycler_view_progress_item, parent, false)
                ProgressViewHolder(view)
            }
            else -> {
                val view: View = Space(context)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 16.getDp())
                SpaceViewHolder(view)
            }
        }
    }

    /**
     * Two promotions are the same item when their ids match.
     */
    private fun HowToFindItemInSet(itemToFind: P, possibleTarget: P): Boolean = itemToFind.id == possibleTarget.id

    /**
     * An empty list is ignored and no refresh is triggered.
     */
    fun addItems(list: List<P>) {
        if (list.size > 0) {
            dataSet.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * BannerViewHolder sets up its pager or single banner only in its init block. A banner row
     * that already exists keeps that setup after this refresh.
     */
    fun addBanners(list: List<Banner>) {
        bannersDataSet.addAll(list)
        notifyDataSetChanged()
    }

    fun setListener(listener: IOnExpandListener?) {
        this.expandListener = listener
    }

    fun showProgress() {
        isLoading = true
        notifyDataSetChanged()
    }

    fun hideProgress() {
        isLoading = false
        notifyDataSetChanged()
    }

    /**
     * The count is the promotions plus one spacer, plus one for a banner row, plus one for a
     * progress row. For example, 5 promotions with banners while loading gives 8 rows: banner at
     * 0, promotions at 1 to 5, progress at 6, spacer at 7.
     */
    override fun getItemCount(): Int {
        return if (isLoading)
            if (bannersDataSet.any()) dataSet.size + 3
            else dataSet.size + 2
        else if (bannersDataSet.any()) dataSet.size + 2
        else dataSet.size + 1
    }


    /**
     * Row types are decided by position counted from the end. In the loading example with 8 rows,
     * itemCount minus 2 is 6, so positions below 6 are promotions, 6 is progress and 7 is the
     * spacer. The banner check runs first, so position 0 is never taken as a promotion when
     * banners exist.
     */
    override fun getItemViewType(position: Int): Int {
        if (isLoading) {
            return when {
                bannersDataSet.any() && position == 0 -> BANNER_TYPE
                position < itemCount - 2 -> PROMOTION_TYPE
                position == itemCount - 2 -> PROGRESS_TYPE
                else -> SPACE_TYPE
            }
        } else
            return when {
                bannersDataSet.any() && position == 0 -> BANNER_TYPE
                // Without loading, every row except the last is a promotion, unless it is the
                // banner row at 0. For example, 5 promotions with banners gives 7 rows, with the
                // spacer at 6.
                position != itemCount - 1 -> PROMOTION_TYPE
                else -> SPACE_TYPE
            }
    }

    /**
     * Replaces all promotions. bannersDataSet is not touched.
     */
    fun updateData(list: List<P>) {
        dataSet.clear()
        dataSet.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Removes promotions only. The banner row and spacer remain, so itemCount drops to 1 or 2 when
     * not loading.
     */
    fun clearList() {
        dataSet.clear()
        notifyDataSetChanged()
    }

    inner class SpaceViewHolder(view: View) : AbstractViewHolder<Any>(view) {
        override fun bind(position: Int?) {
        }
    }

    inner class ProgressViewHolder(view: View) : AbstractViewHolder<P>(view) {
        override fun bind(position: Int?) {
        }
    }

    /**
     * Everything happens in init, so the banner content is fixed once per created holder. bind is
     * deliberately empty.
     */
    inner class BannerViewHolder(view: View) : AbstractViewHolder<P>(view) {
        private val vpPagerBanners: ViewPager by bindView(R.id.vpPagerBanners)
        private val sectionsSingleBanner: RelativeLayout by bindView(R.id.sectionsSingleBanner)

        override fun bind(position: Int?) {
        }

        init {
            // A single banner whose id is "section_banner" is shown as a static image with a label
            // instead of a pager. This happens only when both image_url and mobileTextApp are
            // non-null; otherwise neither view's visibility is changed.
            if (bannersDataSet.size == 1 && bannersDataSet[0].id == "section_banner") {
                val sectionBanner = bannersDataSet[0]
                if (sectionBanner.image_url != null && sectionBanner.mobileTextApp != null) {
                    vpPagerBanners.visibility = View.GONE
                    val imgBanner = sectionsSingleBanner.findViewById<View>(R.id.imgBanner) as RoundedImageView
                    imgBanner.loadWithGlide(sectionBanner.image_url)
                    val bannerLabel = sectionsSingleBanner.findViewById<View>(R.id.bannerTextView) as AvenirNextDemiBoldTextView
                    bannerLabel.text = sectionBanner.mobileTextApp
                    sectionsSingleBanner.visibility = View.VISIBLE
                }
            } else {
                // Any other banner set goes into a pager that starts at the position the pager
                // adapter reports.
                val adapter = BannersPagerAdapter(context, bannersDataSet)
                adapter.onBannerClickListener = onBannerClickListener
                vpPagerBanners.adapter = adapter
                vpPagerBanners.currentItem = adapter.startPosition
            }
        }

    }

    /**
     * Shared card logic for both description renderers. Subclasses call super.bind and then fill
     * in the description.
     */
    abstract inner class PromotionViewHolder(view: View) : AbstractViewHolder<P>(view) {
        private val tvTitle: TextView by bindView(R.id.tvTitle)
        private val imgPromo: ImageView by bindView(R.id.imgPromo)
        private val tvPrice: TextView by bindView(R.id.tvPrice)
        private val tvCashbackTitle: TextView by bindView(R.id.tvCashbackTitle)
        private val tvRetailers: TextView by bindView(R.id.tvRetailers)
        internal val llDetails: LinearLayoutCompat by bindView(R.id.llDetails)
        private val tvDate: TextView by bindView(R.id.tvDate)
        private val tvRules: TextView by bindView(R.id.tvRules)
        internal val ivArrow: ImageView by bindView(R.id.ivArrow)
        internal val ivFavorite: ImageView by bindView(R.id.ivFavorite)
        private val imgStateStatus: ImageView by bindView(R.id.imgStateStatus)
        private val maxRepTv: TextView by bindView(R.id.tvRepetitions)

        override fun bind(position: Int?) {
            // Maps the row back to the data index. With banners present, adapterPosition 3 reads
            // dataSet[2].
            val promo = dataSet[if (bannersDataSet.any()) adapterPosition - 1 else adapterPosition]

            tvTitle.text = promo.title
            tvDate.text = context.getString(R.string.formatted_until, simpleDateFormat.format(promo.expired_at))
            tvRetailers.text = promo.getRetailersText()
            maxRepTv.text = App.getRepetitionsString(promo.getMaxRepetition())
            setPrice(promo)
            setRules(promo)
            loadImage(promo)
            showLabelsIfNeeded(promo)

            // The listener captures adapterPosition as it is at bind time and later reports it to
            // expand.
            initCLickListening(adapterPosition, promo.title)
            initFavoriteListener(promo)

            if (expandedPosition == -1) llDetails.visibility = View.GONE
            // Recycled holders must reset visibility, so only the card at expandedPosition shows
            // its details. Every other card is forced shut.
            if (expandedPosition == adapterPosition) {
                llDetails.visibility = View.VISIBLE
            } else {
                llDetails.visibility = View.GONE
            }
            // A filled heart shows when the promotion reports getInCart as true; otherwise an
            // outlined heart shows.
            val favoriteDrawable = if (promo.getInCart()) R.drawable.ic_favorite else R.drawable.ic_favorite_bordered
            ivFavorite.setImageResource(favoriteDrawable)
        }

        /**
         * Uses the preview URL when it is non-null and non-empty, and falls back to image_url
         * otherwise.
         */
        private fun loadImage(promo: Promotion) {
            val imageLink = if (promo.getPreviewUrl()?.isNotEmpty() == true) promo.getPreviewUrl()
            else promo.image_url
            imgPromo.loadWithGlide(imageLink)
        }

        /**
         * With no rules document, the listener is removed and the link hidden, so a recycled
         * holder cannot open an earlier promotion's rules. Otherwise a tap opens the rules link in
         * CustomWebActivity.
         */
        private fun setRules(promo: Promotion) {
            val rulesDoc = promo.getRulesDoc()
            if (rulesDoc.isNullOrEmpty()) {
                tvRules.setOnClickListener(null)
                tvRules.hide()
            } else {
                tvRules.onClick {
                    lastExpandedArrow = ivArrow
                    lastExpandedView = holderView
                    startRulesActivity(promo.getRulesDoc()
                            ?: "")
                }
                tvRules.show()
            }
        }

        /**
         * Promotions without codes show a cashback percent when it is above 0, for example 10
         * formatted into price_sum_with_percent. Otherwise they show the maximum reward text.
         * Promotions with codes hide the cashback title and show the codes description instead.
         */
        private fun setPrice(promo: Promotion) {
            if (!promo.isWithCodes()) {
                tvCashbackTitle.visibility = View.VISIBLE
                tvPrice.text = if (promo.getCashBackPercent() > 0) getString(R.string.price_sum_with_percent, promo.getCashBackPercent().toString()) else getString(R.string.price_sum_with_rub, promo.getMaximumRewardText())
            } else {
                tvCashbackTitle.visibility = View.GONE
                tvPrice.text = promo.getWithCodesDescription(holderView.resources)
            }
        }

        private fun setMaxRepetition(promo: Promotion) {
            val maxRep = "${promo.getMaxRepetition()} ${getString(R.string.count_times)}"
            val maxRepetition = if (promo.getMaxRepetition() % 10 == 2 || promo.getMaxRepetition() % 10 == 3 || promo.getMaxRepetition() % 10 == 4) {
                "${promo.getMaxRepetition()} ${getString(R.string.count_times_a)}"
            } else {
                maxRep
            }
            maxRepTv.text = maxRepetition
        }

        /**
         * Only one label is shown, chosen in the order new, processing, closed. A promotion that
         * is both recent and closed shows the new label. The label is hidden otherwise, so
         * recycled holders drop stale labels.
         */
        private fun showLabelsIfNeeded(promo: Promotion) {
            if (promo.recent || promo.isInProcessing() || promo.isPromotionClosed()) {
                imgStateStatus.show()
                val imgResource = when {
                    promo.recent -> context.getCompatDrawable(R.drawable.status_new)
                    promo.isInProcessing() -> context.getCompatDrawable(R.drawable.status_processing)
                    promo.isPromotionClosed() -> context.getCompatDrawable(R.drawable.ic_label_finished)
                    else -> null
                }
                if (imgResource != null) imgStateStatus.setImageDrawable(imgResource)
            } else {
                imgStateStatus.hide()
            }
        }

        /**
         * The toggle depends on the details panel's current visibility, not on expandedPosition.
         */
        private fun initCLickListening(position: Int, promoTitle: String) {
            holderView.onClick {
                lastExpandedArrow = ivArrow
                lastExpandedView = llDetails

                if (llDetails.visibility == View.VISIBLE) {
                    collapse(llDetails, ivArrow)

                } else {
                    expand(llDetails, ivArrow, position)
                }
            }
        }

        /**
         * Forwards the promotion to the favorite listener. With no listener set, a tap does
         * nothing.
         */
        private fun initFavoriteListener(promo: Promotion) {
            ivFavorite.setOnClickListener {
                onFavoriteCLickLiistener?.onPromotionClick(promo)
            }
        }

    }

    inner class PromotionTextViewViewHolder(view: View) : PromotionViewHolder(view) {
        private val textViewDescription: TextView by bindView(R.id.textViewDescription)

        override fun bind(position: Int?) {
            super.bind(position)
            initTextView(dataSet[if (bannersDataSet.any()) adapterPosition - 1 else adapterPosition])
        }

        /**
         * Wraps the description in the same markup the WebView holder uses, and Html.fromHtml
         * turns it into styled text.
         */
        private fun initTextView(promo: Promotion) {
            val style = "<font color=\"#3b3f4c\">${promo.description}</font>"
            val summary = "<html><head><link href=\"webcss.css\" rel=\"stylesheet\" type=\"text/css\" />" +
                    "</head><body><span class=\"phon\">" + style + "</span></body></html>"

            val spannedText: Spanned = Html.fromHtml(summary)
            textViewDescription.text = spannedText
        }
    }

    inner class PromotionWebViewViewHolder(view: View) : PromotionViewHolder(view) {
        private val webViewDescription: WebView by bindView(R.id.webViewDescription)

        override fun bind(position: Int?) {
            super.bind(position)
            initWebView(dataSet[if (bannersDataSet.any()) adapterPosition - 1 else adapterPosition])
        }

        /**
         * The base URL points at the app's assets folder, so the relative webcss.css link in the
         * markup loads from there.
         */
        private fun initWebView(promo: Promotion) {
            val settings = webViewDescription.settings
            settings.defaultFontSize = 12
            val style = "<font color=\"#3b3f4c\">${promo.description}</font>"
            val summary = "<html><head><link href=\"webcss.css\" rel=\"stylesheet\" type=\"text/css\" />" +
                    "</head><body><span class=\"phon\">" + style + "</span></body></html>"
            webViewDescription.isVerticalScrollBarEnabled = false
            webViewDescription.loadDataWithBaseURL("file:///android_asset/", summary, "text/html; charset=UTF-8", null, null)
        }
    }

    /**
     * Opens the rules link in CustomWebActivity, titled with label_rules_underline.
     */
    private fun startRulesActivity(link: String) {
        CustomWebActivity.launchWithUrl(context, link, context.getString(R.string.label_rules_underline))
    }

    /**
     * Measures the panel at the parent's exact width with an unspecified height to get its natural
     * height. It then grows the panel from 1 pixel to that height. For a 300px target at
     * interpolatedTime 0.5, the height is 150. The v.parent cast requires the panel's parent to be
     * a View.
     */
    fun expand(v: View, arrow: ImageView, position: Int) {
        lastExpandedArrow = arrow
        lastExpandedView = v

        v.measure(View.MeasureSpec.makeMeasureSpec((v.parent as View).width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val targetHeight = v.measuredHeight

        v.layoutParams.height = 1
        v.visibility = View.VISIBLE
        var isExpanded = false
        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // At the end the height switches to WRAP_CONTENT, so the panel can resize later if
                // its content changes.
                v.layoutParams.height = if (interpolatedTime == 1f)
                    ViewGroup.LayoutParams.WRAP_CONTENT
                else
                    (targetHeight * interpolatedTime).toInt()
                v.requestLayout()
                // The isExpanded flag makes the state update and listener call happen once, even
                // if the last frame is applied more than once.
                if (interpolatedTime == 1f && !isExpanded) {
                    isExpanded = true
                    expandedPosition = position
                    expandListener?.onItemExpanded(position)
                }

            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        a.duration = animationDuration
        // Rotates the arrow from 0 to -180 degrees over the same duration as the height change.
        val animator = ValueAnimator.ofFloat(0f, -180f)
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = animationDuration
        // rotates the arrow along with the expansion
        animator.addUpdateListener { arrow.rotation = it.animatedValue as Float }
        v.startAnimation(a)
        animator.start()
    }

    /**
     * Shrinks the panel linearly from its last measured height. For example, 300px at
     * interpolatedTime 0.25 becomes 300 - 75 = 225. On the final frame the panel becomes GONE and
     * expandedPosition is reset to -1.
     */
    fun collapse(v: View, arrow: ImageView) {
        lastExpandedArrow = null
        lastExpandedView = null
        val initialHeight = v.measuredHeight
        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                if (interpolatedTime == 1f) {
                    v.visibility = View.GONE
                    expandedPosition = -1
                } else {
                    v.layoutParams.height = initialHeight - (initialHeight
                            * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        a.duration = animationDuration
        // Turns the arrow back from -180 to 0 degrees.
        val animator = ValueAnimator.ofFloat(-180f, 0f)
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = animationDuration
        // rotates the arrow back along with the collapse
        animator.addUpdateListener { arrow.rotation = it.animatedValue as Float }
        v.startAnimation(a)
        animator.start()
    }

    /**
     * Called with the card's adapter position once the expand animation finishes.
     */
    interface IOnExpandListener {
        fun onItemExpanded(position: Int)
    }

    interface IOnBannerClick {
        fun onBannerClicked(banner: Banner)
    }

    /**
     * Receives the promotion whose heart icon was tapped.
     */
    interface IOnFavoriteClickListener {
        fun onPromotionClick(promo: Promotion)
    }
}
