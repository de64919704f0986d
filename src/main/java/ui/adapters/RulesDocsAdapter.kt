/*
 * Shows a list of items as one text row each and passes a tapped row's item to the listener given
 * in the constructor. updateDataList replaces the contents of the same backing list in place and
 * redraws every row. Each holder reads its item from dataList at its own current adapter position
 * when bound.
 */
package ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import extensions.bindView
import extensions.onClick

import network.models.RulesDocsItemModel

import ru.norrevel.shopper.R

class RulesDocsAdapter<T : RulesDocsItemModel>(val dataList: MutableList<T>,
                                               val listener:(T) -> Unit):RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder<T>).bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // With a null parent, the root layout params in the item XML are not resolved against the
        // RecyclerView.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rules_of_use, null)
        return ViewHolder<T>(view)
    }

    override fun getItemCount(): Int = dataList.size

    fun updateDataList(list: List<T>){
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    inner class ViewHolder<E : T>(v: View): AbstractViewHolder<T>(v) {

        val tvRules: TextView by bindView(R.id.tvRulesContent)

        override fun bind(position: Int?) {
            // The item is looked up by adapterPosition, and the position argument is ignored.
            val model = dataList[adapterPosition]
            with(tvRules){
                text = model.title
            }
            // The click handler is replaced on every bind, so it always reports the item bound
            // most recently.
            holderView.onClick {
                listener(model)
            }
        }
    }
}
