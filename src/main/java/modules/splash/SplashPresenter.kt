/*
 * Decides which screen follows the splash from the tutorial flag and the location permission, and
 * tells the view to open it.
 */
package modules.splash

import chapters.home.activity.HomeActivity

import extensions.logd

import raltario.BaseModel
import raltario.BasePresenter
import raltario.IBaseModel

import ru.norrevel.shopper.activity.HowItWorksActivity
import ru.norrevel.shopper.activity.LocationExplainingActivity
import ru.norrevel.shopper.impl.App

class SplashPresenter(view: ISplashContract.IView) : BasePresenter<ISplashContract.IView, IBaseModel>(view), ISplashContract.IPresenter {

    override fun provideModel(): IBaseModel = BaseModel()

    override fun runApplication() {
        logd("runApplication")
        App.instance.settingsProvider.run {
            // Order matters: the tutorial check wins, so permission is only consulted once the
            // tutorial has been viewed; e.g. tutorial viewed and permission denied opens
            // LocationExplainingActivity.
            when {
                this.isTutorialViewed().not() -> view.startActivityAndFinishCurrent(HowItWorksActivity::class.java)
                view.isLocationPermissionGranted() -> view.startActivityAndFinishCurrent(HomeActivity::class.java)
                else -> view.startActivityAndFinishCurrent(LocationExplainingActivity::class.java)
            }
        }
    }
}
