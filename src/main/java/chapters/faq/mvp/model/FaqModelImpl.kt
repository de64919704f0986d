package chapters.faq.mvp.model

import network.ShopperNetApiClient
import raltario.BaseModel
import rx.Observable

/**
 * The presenter picks the schedulers, so the client's observable is passed on unchanged.
 */
class FaqModelImpl : BaseModel(), FaqModel {
    override fun getFAQs(): Observable<FaqWrapper> = ShopperNetApiClient.getFAQs()
}
