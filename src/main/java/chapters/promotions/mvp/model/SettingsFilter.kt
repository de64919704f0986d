/*
 * Base for serializable retailer filters with a mode, an optional chosen retailer and labels built
 * from resources.
 */
package chapters.promotions.mvp.model

import android.content.res.Resources

import java.io.Serializable

import ru.norrevel.shopper.model.Retailer

abstract class SettingsFilter : Serializable {
    abstract var filteredParams: FilteredParams
    abstract var selectedItem: Retailer?
    abstract val items: List<Retailer>

    /**
     * FiltersManagerInterface.getDiaplayedName calls this when a filter is active.
     */
    abstract fun getNameForDisplaying(res: Resources): String

    abstract fun dependOnCountName(res: Resources): String
}
