/*
 * Supplies home banner data through the shared network client: click statistics and the banner
 * list.
 */
package chapters.home.mvp.model

import instruments.utils.RxUtils
import network.ShopperNetApiClient
import ru.norrevel.shopper.model.Banner
import rx.Observable

class BannersInteractor {

    companion object {
        const val LIMIT = 100
    }

    fun sendClickStatistic(bannerId: String): Observable<Void> =
        ShopperNetApiClient.make_2.onBannerClick(bannerId)

    val banners: Observable<List<Banner>>
        get() {
            // Requests up to LIMIT banners for the mobile catalog placement, applies the RxUtils
            // schedulers, then unwraps the list; each access of the property builds a new
            // observable.
            val observable = ShopperNetApiClient.make_2.getBanners(Banner.Placing.mobile_catalog, LIMIT)
                .compose(RxUtils.applySchedulers<Banner.ApiList>())
                .map { item -> item.banners }
            return observable
        }
}
