/*
 * Tells DiffUtil how to compare two promotion lists. Items match when their ids are equal, and
 * they count as unchanged only when the whole objects are equal, so an edited promotion that keeps
 * its id is reported as a change.
 */
package ui.adapters.diffutil

import android.support.v7.util.DiffUtil

import ru.norrevel.shopper.model.Promotion

class PromotionsDiffCallback(private val oldList: List<Promotion>, private val newList: List<Promotion>)
    : DiffUtil.Callback(){

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    /**
     * Uses Promotion's equals, so what counts as the same content depends on how equality is
     * defined there.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = oldList[oldItemPosition] == newList[newItemPosition]

}
