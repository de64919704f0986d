/*
 * Supplies the profile screen's network calls. Each method returns the Observable from
 * ShopperNetApiClient.make with the token from getSafeToken(), so subscribing runs the request.
 * Threading and error handling are left to the caller.
 */
package modules.profileEdit

import android.content.Context

import extensions.getSafeToken

import raltario.BaseModel

import network.ShopperNetApiClient
import network.responses.ChangeProfileResponse

import ru.norrevel.shopper.model.ChangeUserRequest
import ru.norrevel.shopper.model.Profile

import rx.Observable

class ProfileEditModel(context: Context) : BaseModel(), IProfileEditContract.IModel {

    override fun sendPhoneConfirmation(): Observable<Void> {
        return ShopperNetApiClient.make.sendPhoneConfirmation(getSafeToken())
    }

    override fun saveProfile(user: ChangeUserRequest): Observable<ChangeProfileResponse> {
        return ShopperNetApiClient.make.patchProfile(getSafeToken(), user)
    }

    override fun getProfile(): Observable<Profile.ApiResult> {
        return ShopperNetApiClient.make.getProfile(getSafeToken())
    }

    override fun sendEmailConfirmation(): Observable<Void> {
        return ShopperNetApiClient.make.sendEmailConfirmation(getSafeToken())
    }

}
