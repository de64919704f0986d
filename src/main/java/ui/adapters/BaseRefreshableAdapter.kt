/*
 * Adapter base that replaces items in dataCollection when a matching item arrives. Matching uses
 * howToFindItemInSet unless the caller passes its own predicate.
 */
package ui.adapters

import android.support.v7.widget.RecyclerView

import kotlin.jvm.JvmOverloads

abstract class BaseRefreshableAdapter<T>(val dataCollection: MutableList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract val howToFindItemInSet: (itemToFind: T, possibleTarget: T) -> Boolean

    @JvmOverloads
    fun updateItemsIfExist(newItems: List<T>, findPredicate: (itemToFind: T, possibleTarget: T) -> Boolean = howToFindItemInSet) {
        for (newItem in newItems) {
            val positionToUpdate: Int = findItemPosition(newItem, findPredicate)

            if (positionToUpdate != -1) {
                dataCollection[positionToUpdate] = newItem
                // Adapter positions run one ahead of list indexes, so list index 0 is notified as
                // position 1.
                notifyItemChanged(positionToUpdate + 1)
            }
        }
    }

    private fun findItemPosition(item: T, predicate: (itemToFind: T, possibleTarget: T) -> Boolean): Int {
        // Returns the index of the first element the predicate accepts, or -1 when none matches.
        dataCollection.forEach { itemFromSet -> if (predicate(item, itemFromSet)) return dataCollection.indexOf(itemFromSet) }
        return -1
    }
}
