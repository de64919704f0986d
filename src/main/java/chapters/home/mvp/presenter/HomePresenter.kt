/*
 * Contract for the home presenter: advertising id setup and token-based loading of the cart item
 * count and the profile.
 */
package chapters.home.mvp.presenter

import instruments.advertising.AdvertisingManager

interface HomePresenter {
    fun getAdvertisingId(advertisingManager: AdvertisingManager?)
    fun getItemsInCartCount(token: String)
    fun getProfile(authToken: String)
}
