/*
 * View contract for the banner screen, extending NetworkView. It renders the banner list, shows
 * and hides dialog progress, asks for Gillette promo codes, and receives found promotions and the
 * fetched profile. It also caches internal targets and navigates to authorization, promotion sets,
 * all promotions or a single promotion.
 */
package chapters.home.mvp.view

import base.mvp.NetworkView
import instruments.enums.InternalTargetSlug
import ru.norrevel.shopper.model.Banner
import ru.norrevel.shopper.model.Profile
import ru.norrevel.shopper.model.Promotion

interface BannerView : NetworkView {
    fun initBannersList(banners: List<Banner>)
    fun showGillettePromoCodeDialog(slug: InternalTargetSlug)
    fun onPromoCodeProceededSuccessfully()
    fun showDialogProgress()
    fun hideDialogProgress()
    fun onPromotionFound(promotion: MutableList<Promotion>)
    fun launchOpeningAllPromotions()
    fun goToPromotionsSetScreen(slug: InternalTargetSlug)
    fun cacheInternalTarget(slug: InternalTargetSlug)
    fun onProfileFetched(profile: Profile)
    fun sendEventToServ(banner: Banner)
    fun launchAuthtorization()
    fun launchConcretePromotionScreen(promotion: Promotion)
}
