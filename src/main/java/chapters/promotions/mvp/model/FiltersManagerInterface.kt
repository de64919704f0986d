/*
 * Contract for holding the active filter and the picked city; its default method turns the filter
 * into display text.
 */
package chapters.promotions.mvp.model

import bratelio.mvp.model.City

import android.content.res.Resources

import ru.norrevel.shopper.R

interface FiltersManagerInterface {
    var currentActiveFilter: SettingsFilter?

    var currentPickedCity: City?

    fun applyFilter()

    /**
     * Uses the filters_none_descrip resource when no filter is set.
     */
    fun getDiaplayedName(res: Resources): String {
        return if (currentActiveFilter == null) res.getString(R.string.filters_none_descrip) else currentActiveFilter!!.getNameForDisplaying(res)
    }

    companion object {
        val EXTRA_FILTER = "extra.filter.data"
    }
}
