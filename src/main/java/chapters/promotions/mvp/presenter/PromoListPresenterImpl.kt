/*
 * Presenter behind a PromotionsView that loads the promotion sections, works out which city to
 * show and sends stored deep-link click tracking to the server. Each network call is an Rx
 * observable from ShopperNetApiClient.make. Results are observed on the Android main thread and
 * handed to view callbacks, some with progress shown around the request. The city is saved in and
 * read from App.instance.settingsProvider, which also holds the deep-link tracking parameters. The
 * geolocation path is used only when no city is stored, and a location timeout falls back to the
 * stored, profile or default city.
 */
package chapters.promotions.mvp.presenter

import bratelio.mvp.model.City
import android.location.Location
import android.location.LocationManager
import android.support.v4.app.Fragment
import chapters.promotions.mvp.view.PromotionsView
import extensions.getSafeToken
import extensions.isOneOfNotEmpty
import extensions.log
import extensions.logdt
import instruments.UserTypeManager
import instruments.location.RxLocation
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.Pair
import network.ShopperNetApiClient
import network.error_handle.NetworkErrorHandle
import retrofit2.HttpException
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.interfaces.NetApi
import ru.norrevel.shopper.model.ChangeUserRequest
import ru.norrevel.shopper.model.Section
import ru.norrevel.shopper.model.StatusResponse
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PromoListPresenterImpl(val view: PromotionsView): PromoListPresenter {
    /**
     * The city is always stored locally first. The server copy is updated only when a non-blank
     * token exists, and its result and errors are both ignored.
     */
    override fun saveCityLocallyAndOnServer(city: City) {
        App.instance.settingsProvider.storeCity(city)
        // если авторизован юзер, сохраняем город на сервере
        if (getSafeToken().isNotBlank()) {
            val changeUserRequest = ChangeUserRequest()
            changeUserRequest.user.city_id = city.id
            ShopperNetApiClient.make.changeUserProfile(getSafeToken(), changeUserRequest)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // результат не обрабатывается
                    }, {
                        // ошибка не обрабатывается
                    })
        }
    }

    /**
     * Picks the city in priority order: the stored city, then the signed-in user's profile city,
     * then a fixed default ("Москва", id "1"). It never returns null.
     */
    override fun defineCityWithoutCoords(): City {
        var city: City? = null
        log("define city without coords")
        if (App.instance.settingsProvider.restoreCity() != null) {
            city = App.instance.settingsProvider.restoreCity()
        } else if (UserTypeManager.isUserSigned()) {
            // A signed-in user without a profile city gets the same default as the final fallback
            // below.
            city = App.instance.settingsProvider.profile?.city ?: City().apply {
                title = "Москва"
                id = "1"
            }
        }
        // Reached when no city is stored and the user is not signed in.
        if (city == null) {
            city = City().apply {
                title = "Москва"
                id = "1"
            }
        }
        return city
    }

    /**
     * Asks for the service status first; the sections are fetched only when the status is 1.
     * Otherwise the view gets the shutdown path with the server's text.
     */
    override fun getSections() {
        ShopperNetApiClient.make.getStatus()
                .onErrorReturn {
                    // A failed status request is turned into status 1, so a status error still
                    // goes on to load the sections instead of showing the shutdown screen.
                    return@onErrorReturn StatusResponse().apply {
                        status = 1
                    }
                }
                .flatMap({
                    // Both branches emit a Pair(message, sections): sections are non-null when
                    // loaded, and the message is used only when they are null.
                    if (it.status.toInt() == 1) {
                        val allSectionsObservable = ShopperNetApiClient.make.getAllSections()
                        allSectionsObservable.map {
                            @Suppress("RemoveExplicitTypeArguments")
                            return@map Pair<String?, List<Section>?>(null, it.sections)
                        }
                    } else {
                        Observable.just(Pair(it.text, null))
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    view.showProgress()
                }
                .doOnTerminate {
                    view.hideProgress()
                }
                .subscribe({
                    // A null second means the shutdown branch, or a sections response whose list
                    // was null. Both cases end in onPlatformShutdown.
                    if (it.second != null) {
                        view.onSectionsListReady(it.second!!)
                    } else {
                        // Uses the built-in shutdown message when the server sent no text.
                        val text = it.first ?: "Кэшбэк-сервис inShopper\n" +
                                "приостановил свою работу.\n\n" +
                                "Вы можете продолжать\n" +
                                "сканировать чеки и получать\n" +
                                "кэшбэк за Ваши обычные\n" +
                                "покупки в новом приложении"
                        view.onPlatformShutdown(text)
                    }
                },
                        { view.onRequestFailure(it as Throwable) })
    }

    override fun getAdapterFragmentsList(): List<Fragment> {
        throw UnsupportedOperationException("not implemented")
    }

    override fun getNearestCity(location: Location) {
        throw UnsupportedOperationException("not implemented")
    }


    /**
     * The 4-second timeout covers the location stream, which runs before the nearest-city request.
     * Only a TimeoutException leads to the no-coordinates fallback, and every other error goes to
     * onRequestError.
     */
    private fun getGeoCoords(locationManager: LocationManager) {
        RxLocation(locationManager)
                .createLocationObservable()
                .timeout(4, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { log("OnNext ->> $it") }
                .doOnSubscribe {
                    log("onSubscribe coords ==== current Thred is ${Thread.currentThread().name}")
                    view.showProgress()
                }
                .doOnTerminate {
                    log("onTerminate coords ==== current Thred is ${Thread.currentThread().name}")
                    view.hideProgress()
                }
                .flatMap {
                    log("flatMap, do servRequest with ($it)")
                    // The location is force-unwrapped, so a null emission fails the stream and
                    // reaches onRequestError rather than the fallback.
                    ShopperNetApiClient.make.getNearestCity(it!!)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            log("onSubscribe -> $it")
                            view.showDefinedCity(it)
                        },
                        {
                            if (it is TimeoutException) {
                                log("in OnError by TimeOut, try to get city...")
                                view.showDefinedCity(defineCityWithoutCoords())
                            } else {
                                view.onRequestError(it as Throwable)
                            }
                        }
                )
    }

    /**
     * Geolocation is attempted only with a manager and no stored city. A stored city therefore
     * always takes priority over the device location.
     */
    override fun defineCity(manager: LocationManager?) {
        if (manager != null && App.instance.settingsProvider.restoreCity() == null) {
            getGeoCoords(manager)
        } else {
            view.showDefinedCity(defineCityWithoutCoords())
        }
    }

    /**
     * Sends the last saved deep-link click for a signed-in user. Nothing happens when no
     * parameters are saved or the isOneOfNotEmpty check over promotionId and sectionId fails.
     */
    override fun trackClickByUserFromDeepLink() {

        if (UserTypeManager.isUserSigned()) {
            val params = App.instance.settingsProvider.trackingLinks.getUserFromDeepLinkLastParams()
            if (params != null && params.promotionId.isOneOfNotEmpty(params.sectionId)) {
                val bannerId = params.bannerId
                val promoId = params.promotionId
                val sectionId = params.sectionId
                val requestBody = NetApi.TrackLinkRequest.getRequestBody(
                        bannerId,
                        promoId,
                        sectionId,
                        App.instance.settingsProvider.getAdvertId()
                )

                // A null body from getRequestBody is only logged, and the saved parameters stay in
                // place.
                if (requestBody != null) {
                    val sub = ShopperNetApiClient.make.onTrackLink(getSafeToken(), requestBody)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                // Clearing the parameters after success keeps the same click from
                                // being sent again on a later call.
                                App.instance.settingsProvider.trackingLinks.clearUserFromDeepLinkLastParams()
                                logdt("links tracker", "track click event: ${params.bannerId} by user from DeepLink was sent")
                            }, {
                                logdt("links tracker", "ERROR: track click event: ${params.bannerId} by user from DeepLink was NOT sent")
                                if (it is HttpException) {
                                    val apiError = NetworkErrorHandle.convertToApiError(it.response().errorBody())
                                    // Only a server error named "invalid_request_data" removes the
                                    // stored link data for this bannerId. Other failures keep it,
                                    // so it can be retried.
                                    if (apiError?.error?.name == "invalid_request_data") {
                                        App.instance.settingsProvider.trackingLinks.removePromotionLinkDataItem(params.bannerId)
                                    }
                                }
                            })
                    // The view takes the subscription so it can manage it alongside its other
                    // subscriptions.
                    view.manageSubscription(sub)
                } else {
                    logdt("links tracker", "ERROR track click event by user from DeepLink: some of params is null:\npromotionId = ${params.promotionId}, bannerId = ${params.bannerId}")
                }
            }
        }
    }
}
