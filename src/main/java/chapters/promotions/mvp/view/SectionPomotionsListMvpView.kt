/*
 * Contract for a promotions list inside one section, covering banner and promotion pages,
 * single-item refresh, loading states, offline layout and registration.
 */
package chapters.promotions.mvp.view

import base.mvp.NetworkView
import ru.norrevel.shopper.model.Banner
import ru.norrevel.shopper.model.Promotion

interface SectionPomotionsListMvpView: NetworkView {
    fun addBanners(banners: List<Banner>)
    fun addPromotions(promotions: List<Promotion>)
    /**
     * Banners default to a new empty ArrayList, so callers without banners pass promotions alone.
     */
    fun onDataReady(listData: List<Promotion>, bannersListData: List<Banner> = ArrayList())
    fun refreshItem(promotion: Promotion?)
    fun loadingData()
    fun loadingDone()
    fun loadingMoreDone()
    fun loadingMoreStart()

    fun showNoInternetLayout()
    fun hideNoInternetLayout()
    fun launchRegistrationScreen()

}
