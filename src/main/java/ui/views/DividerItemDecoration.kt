package ui.views

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws the divider drawable, at its intrinsic height, between the rows of a vertical list; above
 * the first row when showFirstDivider and below the last when showLastDivider. A null divider
 * draws nothing.
 */
class DividerItemDecoration @JvmOverloads constructor(private val divider: Drawable?,
                                                      private val showFirstDivider: Boolean = false,
                                                      private val showLastDivider: Boolean = false) : RecyclerView.ItemDecoration() {

    private val dividerHeight: Int
        get() = divider?.intrinsicHeight?.coerceAtLeast(0) ?: 0

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (divider == null || position == RecyclerView.NO_POSITION) return
        if (position == 0 && showFirstDivider) outRect.top = dividerHeight
        // Every row but the last has a divider below it; the last only when showLastDivider.
        if (position < state.itemCount - 1 || showLastDivider) outRect.bottom = dividerHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            if (position == 0 && showFirstDivider) {
                val bottom = child.top - params.topMargin
                divider.setBounds(left, bottom - dividerHeight, right, bottom)
                divider.draw(c)
            }
            if (position < state.itemCount - 1 || showLastDivider) {
                val top = child.bottom + params.bottomMargin
                divider.setBounds(left, top, right, top + dividerHeight)
                divider.draw(c)
            }
        }
    }
}
