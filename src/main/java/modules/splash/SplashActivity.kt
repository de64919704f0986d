/*
 * Shows the splash layout, attaches a SplashPresenter and immediately asks it to pick the next
 * screen; the presenter calls back here to check coarse-location permission and to launch that
 * screen.
 */
package modules.splash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat

import base.BaseActivity

import ru.norrevel.shopper.R

class SplashActivity : BaseActivity(), ISplashContract.IView {

    private var presenter: ISplashContract.IPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()
        window?.setBackgroundDrawable(null)
        setContentView(R.layout.activity_splash)
        setPresenter(SplashPresenter(this))
        presenter?.runApplication()
    }

    override fun setPresenter(presenter: ISplashContract.IPresenter) {
        this.presenter = presenter
    }

    override fun startActivityAndFinishCurrent(activityClass: Class<*>) {
        Intent(this, activityClass).run {
            putExtra("should_just_close", false)
            startActivity(this)
            // Finishing after starting removes the splash from the back stack, so Back never
            // returns to it.
            finish()
        }
    }

    /**
     * True only when ACCESS_COARSE_LOCATION is granted; fine location is not checked.
     */
    override fun isLocationPermissionGranted(): Boolean = ContextCompat
            .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
