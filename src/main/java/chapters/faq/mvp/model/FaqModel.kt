/*
 * Model contract with one call, getFAQs, giving an Observable of FaqWrapper.
 */
package chapters.faq.mvp.model

import raltario.IBaseModel
import rx.Observable

interface FaqModel : IBaseModel {
    fun getFAQs(): Observable<FaqWrapper>
}
