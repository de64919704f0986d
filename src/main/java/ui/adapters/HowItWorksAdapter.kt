/*
 * Pager adapter for a three-page onboarding flow, inflating a fixed layout for each page position.
 * It throws NullPointerException when the container has no context. It can report the screen width
 * through the activity's window manager and half that width.
 */
package ui.adapters

import android.app.Activity
import android.graphics.Point
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ru.norrevel.shopper.R

class HowItWorksAdapter(private val activity: Activity) : PagerAdapter() {

    override fun getCount() = 3

    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View? = when (position) {
            0 -> {
                container.context
                        ?.let { LayoutInflater.from(it).inflate(R.layout.layout_onboarding_1, container, false) }
                        ?: throw NullPointerException()
            }
            1 -> {
                container.context
                        ?.let { LayoutInflater.from(it).inflate(R.layout.layout_onboarding_2, container, false) }
                        ?: throw NullPointerException()
            }
            2 -> {
                container.context
                        ?.let { LayoutInflater.from(it).inflate(R.layout.layout_onboarding_3, container, false) }
                        ?: throw NullPointerException()
            }
            else -> {
                // Positions outside 0..2 fall back to the first onboarding layout.
                container.context
                        ?.let { LayoutInflater.from(it).inflate(R.layout.layout_onboarding_1, container, false) }
                        ?: throw NullPointerException()
            }
        }
        container.addView(view)
        return view!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Every object returned by instantiateItem is an inflated View, so this cast matches what
        // instantiateItem produces.
        container.removeView(`object` as View)
    }

    /**
     * Reads the display size into a Point and returns its x, the screen width in pixels.
     */
    private fun getScreenWidth(): Int {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    /**
     * Half the screen width, e.g. 1080 pixels gives 540.
     */
    private fun getViewSize(): Int {
        return getScreenWidth() / 2
    }

}
