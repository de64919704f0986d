/*
 * Sends the phone registration request and reports its outcome to a listener on the Android main
 * thread. A successful response calls onRequestSuccess. Any other response is turned into a
 * message by getErrorFromResponse. Any error raised by the stream goes to onInternetFailure. The
 * subscription is handed to addSubscription from BaseModel.
 */
package modules.authorization.enterPhoneNumber

import raltario.BaseModel
import network.ShopperNetApiClient
import ru.norrevel.shopper.interfaces.NetApi
import rx.android.schedulers.AndroidSchedulers

class EnterPhoneNumberModel : BaseModel(), IEnterPhoneNumberContract.IModel{

    interface IOnRequestListener{
        fun onRequestSuccess()
        fun onRequestFailure(error: String)
        fun onInternetFailure()
    }

    override fun requestRegistration(phoneNumber: String, listener: IOnRequestListener){
        val subscription = ShopperNetApiClient.make_2.registerNewUserWithPhone(NetApi.SignUpWithPhoneRequest(phoneNumber))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    response ->
                    if(response.isSuccessful) {
                        listener.onRequestSuccess()
                    } else {
                        listener.onRequestFailure(this.getErrorFromResponse(response))
                    }
                },{
                    listener.onInternetFailure()
                })
        addSubscription(subscription)
    }
}
