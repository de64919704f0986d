/*
 * Declares the profile screen's MVP contract: a view that reports error messages, and a presenter
 * that fetches the profile through a callback.
 */
package chapters.profile.mvp

import base.mvp.NetworkView

import ru.norrevel.shopper.impl.NetApiService
import ru.norrevel.shopper.model.Profile

interface ProfileContract {
    interface View : NetworkView {
        fun onError(mess: String?)
    }

    interface Presenter {
        fun getProfile(listener: NetApiService.ServiceCallback<Profile>)
    }

    interface Model {}
}
