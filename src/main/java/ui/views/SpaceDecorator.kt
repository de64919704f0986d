/*
 * A RecyclerView decoration that spaces items along one axis. In vertical mode every item gets the
 * side insets, but only the first item gets top and only the last gets bottom. In horizontal mode
 * every item gets top, bottom and right, only the first gets left, and the last gets a doubled
 * right. For example, SpaceDecorator(8, false) gives the first item left 8 and right 8, middle
 * items left 0 and right 8, and the last item right 16.
 */
package ui.views

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class SpaceDecorator(private val left: Int,
                     private val top: Int,
                     private val right: Int,
                     private val bottom: Int,
                     private val isVertical: Boolean) : RecyclerView.ItemDecoration() {

    /**
     * Applies one value to all four sides.
     */
    constructor(space: Int, isVertical: Boolean) : this(space, space, space, space, isVertical)
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        if (isVertical) {
            outRect.left = left
            outRect.right = right
            outRect.bottom = if (parent.getChildAdapterPosition(view) == state.itemCount - 1) bottom else 0
            outRect.top = if (parent.getChildAdapterPosition(view) == 0) top else 0
        } else {
            outRect.top = top
            outRect.bottom = bottom
            outRect.right = if (parent.getChildAdapterPosition(view) == state.itemCount - 1) right * 2 else right
            outRect.left = if (parent.getChildAdapterPosition(view) == 0) left else 0
        }
    }
}
