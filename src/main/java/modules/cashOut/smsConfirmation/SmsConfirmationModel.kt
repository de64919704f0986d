/*
 * Builds each confirmation-step request through ShopperNetApiClient.make. Every call carries the
 * token from getSafeToken. Each method returns the Observable unsubscribed, so the request is made
 * when the presenter subscribes.
 */
package modules.cashOut.smsConfirmation

import extensions.getSafeToken

import raltario.BaseModel

import network.ShopperNetApiClient

import retrofit2.Response

import ru.norrevel.shopper.interfaces.NetApi
import ru.norrevel.shopper.model.Profile
import ru.norrevel.shopper.model.VKPayRequest

import rx.Observable

class SmsConfirmationModel : BaseModel(), ISmsConfirmationContract.IModel {

    override fun sendSmsForCashOut(): Observable<Response<Profile.ApiResult>> {
        return ShopperNetApiClient.make.sendSmsForCashOutRequest(getSafeToken())
    }

    override fun cashOutMobile(amount: Int,
                               phoneNumber: String,
                               pin: String): Observable<Response<Profile.ApiResult>> {
        // Amount, phone and pin go together in one request body.
        return ShopperNetApiClient.make.createCashOuMobileRequest(getSafeToken(),
                NetApi.CashOutMobileRequest(amount, phoneNumber, pin))
    }

    override fun cashOutVK(amount: Int,
                           userId: String,
                           pin: String): Observable<Response<Void>> {
        return ShopperNetApiClient.make.createCashOutVKRequest(getSafeToken(),
                VKPayRequest(amount, userId, pin))
    }

    override fun confirmPhone(pin: String): Observable<Any> {
        // The SMS pin goes in the request's token field, separate from the auth token passed
        // first.
        return ShopperNetApiClient.make.postConfirmPhone(getSafeToken(), NetApi.ConfirmPhoneRequest().apply { token = pin })
    }
}
