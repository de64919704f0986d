/*
 * A row of three dot images that mirrors which page of a ViewPager is selected. withViewPager
 * registers this view as the pager's page-change listener. onPageSelected then turns off the
 * previously lit dot and lights the new one. lastSelctedIndex is the only state, and it starts at
 * 0 to match the dot drawn on in init.
 */
package ui.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import ru.norrevel.shopper.R

class PagerIndicatorView @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {
    private var lastSelctedIndex = 0

    companion object {
        private var indicatorSize = 25
    }

    init {

        for (i in 0..2) {
            val view = ImageView(context)
            val icon = if (i == 0) R.drawable.page_on else R.drawable.page_off
            // Sizes and margins are raw pixels, not dp.
            val params = LinearLayout.LayoutParams(indicatorSize, indicatorSize)
            params.leftMargin = 16
            params.rightMargin = 16
            view.setImageResource(icon)
            addView(view, params)
        }
    }

    fun withViewPager(viewPager: ViewPager){
        viewPager.addOnPageChangeListener(this)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * The position must be 0 to 2, because only three children exist to fetch and cast.
     */
    override fun onPageSelected(position: Int) {
        (getChildAt(lastSelctedIndex) as ImageView).setImageResource(R.drawable.page_off)
        (getChildAt(position) as ImageView).setImageResource(R.drawable.page_on)
        lastSelctedIndex = position
    }

}
