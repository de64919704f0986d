/*
 * Contract for the banner presenter: loading banners and profiles, resolving internal targets,
 * finding promotions, handling Gillette promo codes, and a hook for when all section targets are
 * defined.
 */
package chapters.home.mvp.presenter

import instruments.enums.InternalTargetSlug
import ru.norrevel.shopper.model.Profile

interface HomeBannersPresenter {
    fun getBanners()
    fun proceedWithInternalTarget(target: InternalTargetSlug)
    fun getProfile(authToken: String)
    fun analyzeBannerWithGilletteActions(profile: Profile, target: InternalTargetSlug)
    fun sendGillettePromoCode(promoCode: String, slug: InternalTargetSlug)
    fun findPromotion(authToken: String?, slug: String?)
    fun onAllSectionsTargetDefined()
}
