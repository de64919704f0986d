/*
 * Contract a promotions screen implements on top of NetworkView, covering city picking, search,
 * request failures, sections, a platform-shutdown disclaimer and filter changes delivered as an
 * Intent.
 */
package chapters.promotions.mvp.view

import bratelio.mvp.model.City
import android.content.Intent
import base.mvp.NetworkView
import chapters.promotions.mvp.model.SettingsFilter
import ru.norrevel.shopper.model.Section

interface PromotionsView : NetworkView {

    fun onPickCityClick()
    fun onSearchMenuClick()
    fun onRequestFailure(throwable: Throwable)
    fun showDefinedCity(city: City)
    /**
     * The filter is nullable, so implementations must handle reloading without one.
     */
    fun reloadDataWithNewFilter(filter: SettingsFilter?)
    fun onSectionsListReady(dataList: List<Section>)
    fun onPlatformShutdown(disclaimer: String)
    fun onFiltersChanged(data: Intent?)
    fun requestData()
}
