/*
 * Rx success handler for the profile request: it saves the received profile in the app's settings
 * provider, then reports success with the phone and amount it was built with. An error status or a
 * body without a profile is reported as a failure.
 */
package modules.cashOut.cashOutMobile

import retrofit2.Response

import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Profile

import rx.functions.Action1

internal class ProfileResponseAction(
        private val listener: CashOutMobileModel.IOnGetProfileListener,
        private val phone: String,
        private val amount: Int
) :
        Action1<Response<Profile.ApiResult>> {
    override fun call(response: Response<Profile.ApiResult>) {
        if (response.isSuccessful) {
            // A successful response with an empty body is treated as a failure.
            val profile = response.body()?.profile
            if (profile == null) {
                listener.onGetProfileFailure()
                return
            }
            // The profile is stored before the callback, so the listener already sees the updated
            // profile in the settings provider.
            App.instance.settingsProvider.profile = profile
            listener.onGetProfileSuccess(phone, amount)
        } else {
            listener.onGetProfileFailure()
        }
    }
}
