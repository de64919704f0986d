/*
 * Loads the user's profile for the profile screen. With a stored token, it combines the profile
 * request with the invitation-reward request and copies the reward amount into the profile. It
 * then saves the profile to the app settings and passes it to the callback. The requests run on a
 * new thread and results arrive on the Android main thread. Progress is shown on subscribe and
 * hidden after success or failure.
 */
package chapters.profile.mvp

import instruments.SettingsProvider

import network.ShopperNetApiClient

import retrofit2.HttpException

import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.impl.NetApiService
import ru.norrevel.shopper.model.Profile

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ProfilePresenterImpl(val view: ProfileContract.View, val settingsProvider: SettingsProvider? = null) : ProfileContract.Presenter {
    override fun getProfile(listener: NetApiService.ServiceCallback<Profile>) {
        // A missing provider and a missing token both send the same "token is null" message to the
        // view, and the listener is never called.
        if (settingsProvider != null) {
            val token = settingsProvider.token
            if (token != null){
                // zip emits only after both requests succeed; if either one fails, the error
                // branch runs instead.
                val subscription = Observable.zip(
                        ShopperNetApiClient.make_2.getProfile(token),
                        ShopperNetApiClient.make_2.getInvitationReward(),
                        // attach the invitation reward amount to the loaded profile
                        { result, response -> result.profile.reward = response.reward?.amount
                            return@zip result.profile})
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { view.showProgress() }
                        .subscribe({ profile ->
                            App.instance.settingsProvider.setProfile(profile)
                            listener.onResult(profile)
                            view.hideProgress()
                        },
                                { error ->
                                    listener.onError(App.instance.handleResponseFailure((error as? HttpException)?.response()?.errorBody()))
                                    view.hideProgress()
                                })
                view.manageSubscription(subscription)
            } else view.onError("token is null")
        } else view.onError("token is null")
    }
}
