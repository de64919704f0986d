/*
 * View contract for the home screen, extending NetworkView: switching between scan, profile,
 * banners and promotions fragments, updating the cart item count and navigation, and handling
 * version, tutorial, rating, market and thanks actions.
 */
package chapters.home.mvp.view

import base.mvp.NetworkView
import ru.norrevel.shopper.model.Profile

interface HomeView : NetworkView {
    fun requestForVersion()
    fun updateCartItemsCount(count: Int)
    fun launchTutorialIfNeeded()
    fun onProfileFetched(profile: Profile)
    fun showScanFragment()
    fun showProfileFragment()
    fun showBannersFragment()
    fun showPromotionsFragment()
    fun manageShowingRateDialogStuff()
    fun updateNavigationView()
    fun goToMarket()
    fun showThanksDialog()
}
