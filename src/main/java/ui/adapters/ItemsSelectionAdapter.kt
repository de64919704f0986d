/*
 * RecyclerView adapter that lists notification items as checkable rows, showing the formatted
 * quantity and the title. Tapping a row toggles its check mark and writes the new state straight
 * into the item in listData, so the list itself holds the selection.
 */
package ui.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import ru.norrevel.shopper.R
import ru.norrevel.shopper.model.Notification
import ru.norrevel.shopper.utils.FontCache

class ItemsSelectionAdapter(
        private val context: Context,
        val listData: List<Notification.Description.Item>
) : RecyclerView.Adapter<ItemsSelectionAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_good_with_selection, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount() = listData.size

    /**
     * Declared inner so bind can read the adapter's context and listData.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val checkedTextView = view.findViewById<CheckedTextView>(R.id.checkedTextView)

        fun bind(position: Int) {
            val item = listData[position]
            checkedTextView.typeface = FontCache.getFontFromCache(context.assets, "fonts/avenir_next_regular.ttf")
            // The formatted quantity and the title are separated by two spaces.
            checkedTextView.text = "${context.getString(R.string.formatted_value_amount, item.quantity)}  ${item.title}"
            checkedTextView.isChecked = item.isChecked
            // The listener is replaced on every bind, so a recycled row only ever updates the item
            // it currently shows.
            checkedTextView.setOnClickListener {
                checkedTextView.toggle()
                item.isChecked = checkedTextView.isChecked
            }
        }
    }
}
