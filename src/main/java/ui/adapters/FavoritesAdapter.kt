package ui.adapters

import android.content.Context

import ru.norrevel.shopper.model.Promotion

/**
 * The cart promotions as the same expandable cards as the promotions list, without banners. Rows
 * are removed on swipe and put back on undo or when the removal fails.
 */
class FavoritesAdapter(context: Context, data: MutableList<Promotion>) : PromotionsGridAdapter<Promotion>(context, data) {

    val data: MutableList<Promotion>
        get() = dataSet

    fun removeItem(position: Int) {
        dataSet.removeAt(position)
        // the expanded row keeps its details where it moves to; a removed one leaves none open
        if (expandedPosition == position) expandedPosition = -1 else if (expandedPosition > position) expandedPosition--
        notifyItemRemoved(position)
    }

    fun insertItem(position: Int, promotion: Promotion) {
        dataSet.add(position, promotion)
        if (expandedPosition >= position) expandedPosition++
        notifyItemInserted(position)
    }
}
