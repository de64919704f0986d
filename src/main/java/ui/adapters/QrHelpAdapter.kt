/*
 * Feeds a ViewPager with help pages. Each page inflates layout_qr_help_page, sets its description
 * from the string for that position and is itself the key object the pager keeps.
 */
package ui.adapters

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ru.norrevel.shopper.R

/**
 * The three steps of the receipt QR scanning help, one page per indicator dot.
 */
class QrHelpAdapter : PagerAdapter() {

    private val pageTexts = intArrayOf(R.string.label_qr_help_1, R.string.label_qr_help_2, R.string.label_qr_help_3)

    override fun getCount() = pageTexts.size

    /**
     * instantiateItem returns the page view as its key, so a view belongs to a key only when both
     * are the same object.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.layout_qr_help_page, container, false)
        view.findViewById<TextView>(R.id.tvDescription)?.setText(pageTexts[position])
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
