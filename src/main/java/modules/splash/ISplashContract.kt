/*
 * Declares the splash screen's view and presenter contract, letting the presenter navigate and
 * query location permission.
 */
package modules.splash

import raltario.IBasePresenter
import raltario.IBaseView

interface ISplashContract {
    interface IView : IBaseView<IPresenter> {
        fun startActivityAndFinishCurrent(activityClass: Class<*>)
        fun isLocationPermissionGranted(): Boolean
    }
    interface IPresenter : IBasePresenter {
        fun runApplication()
    }
}
