/*
 * Confirms the SMS code sent to a phone number and can ask for a new code, reporting results
 * through the listener interfaces declared in the class. The presenter sets pin first, then calls
 * requestCodeConfirmation. That call sends the stripped phone, the pin, the device id and, for a
 * user who is not signed in, any stored inviter id, saves the returned token and uses it to load
 * the profile. On success the profile is stored, the inviter id is cleared and stored deep-link
 * promotion clicks are sent. Network failures go to onInternetFailure and other errors go to the
 * failure callbacks as text.
 */
package modules.authorization.confirmSms

import extensions.getSafeToken
import extensions.isOneOfNotEmpty
import extensions.logdt

import instruments.UserTypeManager

import modules.authorization.confirmSms.IConfirmSmsContract.IModel

import raltario.BaseModel

import network.ShopperNetApiClient.make
import network.error_handle.NetworkErrorHandle

import retrofit2.HttpException

import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.interfaces.NetApi
import ru.norrevel.shopper.utils.NetworkUtil

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import utils.DeviceDataProvider
import utils.PushNotificationManager

/**
 * mPhone is kept as entered so phone can show it, while requests use emptyPhone: "+1 (234) 567-89
 * 00" becomes "12345678900".
 */
class ConfirmSmsModel(private val mPhone: String) : BaseModel(), IModel {


    override val phone: String
        get() = mPhone

    /**
     * Starts empty and is sent unchanged by requestCodeConfirmation, so it must be set before that
     * call.
     */
    override var pin: String = ""

    interface IOnRequestCodeConfirmationListener {
        fun onConfirmationSuccess(isNewUser: Boolean)
        fun onConfirmationFailure(error: String)
        fun onInternetFailure()
    }

    interface IOnResendCodeListener {
        fun onResendSuccess()
        fun onResendFailure(error: String)
        fun onInternetFailure()
    }

    interface IOnDeepLinkTrackingListener {
        fun onTrackClickByUserFromDeepLinkSuccess()
        fun onTrackClickByUserFromDeepLinkError(error: String)
    }

    // Phone number with the formatting characters stripped
    private val emptyPhone: String
        get() = mPhone.replace("+", "").replace("(", "").replace(")", "").replace("-", "").replace(" ", "")


    override fun requestCodeConfirmation(listener: IOnRequestCodeConfirmationListener) {

        val settings = App.instance.settingsProvider

        val invitedByUserId = settings.trackingLinks.getInvitedByUserId()

        val deviceId: String = DeviceDataProvider.getDeviceId()
        // The inviter id is sent only when no user is signed in and an id is stored; a signed-in
        // user, or an empty id, gets the three-argument request.
        val request = if (!UserTypeManager.isUserSigned() && !invitedByUserId.isNullOrEmpty()) {
            logdt(this, "Invite link", "requestCodeConfirmation calling confirmation with inviteBy $invitedByUserId")
            NetApi.ConfirmSmsCodeRequest(emptyPhone, pin, deviceId, invitedByUserId)
        } else {
            NetApi.ConfirmSmsCodeRequest(emptyPhone, pin, deviceId)
        }

        // Save the received token, then load the profile with it
        val subscription = make.confirmSmsCode(request)
                .doOnNext({res -> App.instance.settingsProvider.saveToken(res.token)})
                .flatMap({res -> make.getProfileResponse(res.token)})

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res ->

                    val profile = res.body()?.profile
                    // Without a profile the sign-in fails: the token saved above is dropped and
                    // the inviter id is kept.
                    if (profile == null) {
                        settings.saveToken(null)
                        // getErrorFromResponse turns the profile response into text; errors thrown
                        // by either request go to the error handler below instead.
                        listener.onConfirmationFailure(getErrorFromResponse(res))
                        return@subscribe
                    }
                    // The profile is stored and the inviter id cleared only here, so a failed
                    // confirmation keeps the id for the next try; device data and push user info
                    // are refreshed afterwards.
                    settings.profile = profile
                    settings.trackingLinks.clearUserInvitedById()
                    DeviceDataProvider.INSTANCE.send()
                    PushNotificationManager.INSTANCE.updateLibnotifyUserInfo()
                    // Runs after the token and profile are saved; the method returns at once
                    // unless UserTypeManager reports a signed-in user, and its requests take the
                    // token from getSafeToken.
                    trackClickByUserFromDeepLink()

                    listener.onConfirmationSuccess(profile!!.newbie)


                }, { e ->

                    if (NetworkUtil.isNetworkError(e)) listener.onInternetFailure()
                    else listener.onConfirmationFailure(getError(e))
                })

        addSubscription(subscription)

    }

    /**
     * Sends one track-link request for each stored promotion link key. A key is skipped and its
     * data kept when the item is missing, when isOneOfNotEmpty rejects promotionId and sectionId,
     * or when no request body can be built. A null key list sends nothing.
     */
    fun trackClickByUserFromDeepLink() {
        if (UserTypeManager.isUserSigned().not()) return
        val allKeys = App.instance.settingsProvider.trackingLinks.getAllPromotionLinkKeys()
        allKeys?.forEach { key ->
            val linkParamItem = App.instance.settingsProvider.trackingLinks.getPromotionLinkParamItem(key)
            if (linkParamItem == null || !isOneOfNotEmpty(linkParamItem.promotionId, linkParamItem.sectionId)) {
                logdt(this, "links tracker", "ERROR track click event by user from DeepLink: some of params is null:\n" +
                        "promotionId = ${linkParamItem?.promotionId}, bannerId = ${linkParamItem?.bannerId}")
                return@forEach
            }

            NetApi.TrackLinkRequest.getRequestBody(linkParamItem.bannerId, linkParamItem.promotionId, linkParamItem.sectionId, App.instance.settingsProvider.getAdvertId()).let {requestBody ->
                if (requestBody == null) return@forEach

                // The request runs on a new thread and its result comes back on the main thread;
                // each key gets its own subscription.
                val subscription = make.onTrackLink(getSafeToken(), requestBody)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Removing the item by bannerId after the server accepts the click
                            // keeps it from being sent again on a later call.
                            App.instance.settingsProvider.trackingLinks.removePromotionLinkDataItem(linkParamItem.bannerId)
                            logdt(this, "links tracker", "track click event: ${linkParamItem.bannerId} by user from DeepLink was sent")
                        }, { e ->
                            logdt(this, "links tracker", "ERROR: track click event: ${linkParamItem.bannerId} by user from DeepLink was NOT sent")
                            // Only an HTTP error whose API error name is "invalid_request_data"
                            // also drops the item; network and other errors keep it, so a later
                            // call sends it again.
                            if (e is HttpException) {
                                val error = NetworkErrorHandle.convertToApiError(e.response().errorBody())
                                if (error?.error?.name == "invalid_request_data") App.instance.settingsProvider.trackingLinks.removePromotionLinkDataItem(linkParamItem.bannerId)
                            }
                        })

                addSubscription(subscription)
            }
        }
    }

    /**
     * A new code is asked for through registerNewUserWithPhone with the stripped phone. A response
     * that completes but is not successful goes to onResendFailure with text from
     * getErrorFromResponse, and thrown errors are split as in requestCodeConfirmation.
     */
    override fun requestResendCode(listener: IOnResendCodeListener) {

        val subscription = make.registerNewUserWithPhone(NetApi.SignUpWithPhoneRequest(emptyPhone))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res ->

                    if (res.isSuccessful) listener.onResendSuccess()
                    else listener.onResendFailure(getErrorFromResponse(res))

                }, { e ->

                    if (NetworkUtil.isNetworkError(e)) listener.onInternetFailure()
                    else listener.onResendFailure(getError(e))

                })

        addSubscription(subscription)
    }


}
