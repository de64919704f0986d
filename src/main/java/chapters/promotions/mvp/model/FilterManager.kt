/*
 * A single shared holder of the active filter and the picked city.
 */
package chapters.promotions.mvp.model

import bratelio.mvp.model.City

import java.io.Serializable

object FilterManager : Serializable, FiltersManagerInterface {
    override var currentActiveFilter: SettingsFilter? = null

    /**
     * Volatile makes a city set on one thread visible to reads on other threads.
     */
    @Volatile
    override var currentPickedCity: City? = null

    override fun applyFilter() {
        throw UnsupportedOperationException("not implemented")
    }
}
