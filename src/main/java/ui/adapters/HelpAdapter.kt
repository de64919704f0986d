/*
 * Binds each help title to an item_help row and passes row taps on to IOnItemClickListener as the
 * row's position.
 */
package ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import extensions.bindView
import extensions.onClick

import ru.norrevel.shopper.R

/**
 * One row per help title; a tap reports the row's position.
 */
class HelpAdapter(val titles: List<String>,
                  val listener: IOnItemClickListener) : RecyclerView.Adapter<HelpAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_help, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTitle.text = titles[position]
    }

    override fun getItemCount() = titles.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView by bindView(R.id.tvTitle)

        init {
            // Set once when the holder is made, so it reads adapterPosition at tap time and a
            // recycled holder reports its current row. NO_POSITION, seen while a row is removed or
            // not yet laid out, is skipped.
            view.onClick {
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(adapterPosition)
            }
        }
    }

    interface IOnItemClickListener {
        fun onItemClick(position: Int)
    }
}
