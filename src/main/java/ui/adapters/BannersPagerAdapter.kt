/*
 * Pager adapter that shows a repeating carousel of banners by exposing a very large page count and
 * mapping each page onto the banner list with a modulo. Each page loads its image through
 * BannerImageTarget, shows the banner text and reports clicks to onBannerClickListener.
 */
package ui.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.makeramen.roundedimageview.RoundedImageView

import extensions.onClick

import instruments.glide.GlideApp

import ru.norrevel.shopper.R
import ru.norrevel.shopper.model.Banner

import ui.views.AvenirNextDemiBoldTextView

class BannersPagerAdapter(context: Context, banners: List<Banner>) : PagerAdapter() {
    
    var onBannerClickListener: PromotionsGridAdapter.IOnBannerClick? = null
    
    var context: Context = context
    var banners: List<Banner> = banners
    // Middle of the page range, so the carousel can be scrolled in both directions
    val startPosition: Int = 16383
    
    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (this.banners.isEmpty()) {
            // With no banners the placeholder is never added to the container, and destroyItem
            // skips it because it is not a View.
            return Object()
        }
        // Kotlin's % keeps the sign of the dividend, so with 3 banners page 16382 gives -1,
        // corrected to 2, while page 16383 maps to banner 0.
        val pos = (position - startPosition) % banners.size
        val newPosition = if (pos < 0) pos + banners.size else pos
        val view = LayoutInflater.from(context).inflate(R.layout.item_banner, container, false)
        val banner = this.banners[newPosition]
        // Banners missing an image URL or text still get an added page, but it stays empty and
        // does not respond to clicks.
        if (banner.image_url != null && banner.mobileTextApp != null) {
            GlideApp.with(view.context).asBitmap()
                    .load(banner.image_url)
                    .into(BannerImageTarget(view.findViewById<RoundedImageView>(R.id.imgBanner)))

            val bannerTextView = view.findViewById<AvenirNextDemiBoldTextView>(R.id.bannerTextView)
            bannerTextView.text = banner.mobileTextApp
            view.onClick {
                onBannerClickListener?.onBannerClicked(banner)
            }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (`object` as? View)?.let { container.removeView(it) }
    }

    override fun getCount() = 32767

    /**
     * Each page takes 90% of the pager width, so part of the next banner stays visible.
     */
    override fun getPageWidth(position: Int) = 0.9F
}
