/*
 * Lists cities in a RecyclerView and narrows them by a search text. The full list stays in cities,
 * and shownCities holds the rows on screen. performFiltering builds the new list, and
 * publishResults swaps it in, redraws every row and shows or hides the empty view. Binding a row
 * sets the title, bold or plain, and a tap handler for that city.
 */
package ui.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Filter
import android.widget.Filterable

import bratelio.SearchCityActivity
import bratelio.mvp.model.City

import extensions.bindView
import extensions.onClick

import ru.norrevel.shopper.R

/**
 * One row per city title, the selected city in bold. A tap hands the city to function. The filter
 * keeps the cities whose title contains the typed text, ignoring case; an empty text keeps all.
 * SearchCityActivity shows its empty view while nothing matches.
 */
class CitiesAdapter<T : City>(val context: Context,
                              val cities: MutableList<T>,
                              val function: (T) -> Unit) : RecyclerView.Adapter<CitiesAdapter<T>.CityViewHolder>(), Filterable {

    /**
     * Starts as the very same list object as cities, so changes to cities show before the first
     * filter; after publishResults it holds a separate list.
     */
    private var shownCities: List<T> = cities

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_city, parent, false)
        return CityViewHolder(view)
    }

    override fun onBindViewHolder(holder: CityViewHolder, position: Int) {
        holder.bind(shownCities[position])
    }

    override fun getItemCount() = shownCities.size

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null constraint becomes empty, and the text is trimmed, so " mos " matches like
            // "mos" and a blank text keeps every city.
            val text = constraint?.toString()?.trim() ?: ""
            // Copied even when nothing is filtered out, so later changes to cities do not alter
            // the published list. Filter runs this method off the main thread.
            val found = if (text.isEmpty()) cities.toList()
            else cities.filter { it.title.contains(text, ignoreCase = true) }
            return FilterResults().apply {
                values = found
                count = found.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shownCities = results.values as List<T>
            notifyDataSetChanged()
            // With a context of any other type, the rows still change but no empty view is shown
            // or hidden.
            val activity = context as? SearchCityActivity
            if (shownCities.isEmpty()) activity?.showEmptyView() else activity?.hideEmptyView()
        }
    }

    inner class CityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvTitle: TextView by bindView(R.id.tvTitle)

        fun bind(city: T) {
            tvTitle.text = city.title
            tvTitle.setTypeface(null, if (city.isSelected) Typeface.BOLD else Typeface.NORMAL)
            // Each bind sets a new click listener, so a recycled row reports the city it shows
            // now.
            itemView.onClick { function(city) }
        }
    }
}
