package ui.adapters

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ru.norrevel.shopper.R

/**
 * The three pages of the receipt QR scanning help, one per indicator dot.
 */
class QrHelpAdapter : PagerAdapter() {

    private val pages = intArrayOf(R.layout.page_qr_help_1, R.layout.page_qr_help_2, R.layout.page_qr_help_3)

    override fun getCount() = pages.size

    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(pages[position], container, false)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
