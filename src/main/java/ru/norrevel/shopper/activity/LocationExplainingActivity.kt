/*
 * Explains why location is needed and asks for coarse and fine location together. Granting both
 * permissions, or tapping "not now", opens HomeActivity and finishes this screen. Any denial
 * leaves the user here to try again.
 */
package ru.norrevel.shopper.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat

import base.BaseActivity

import chapters.home.activity.HomeActivity

import extensions.onClick

import kotlinx.android.synthetic.main.activity_location_explaining.*

import ru.norrevel.shopper.R

class LocationExplainingActivity : BaseActivity() {

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to recognise this screen's request.
         */
        private var REQUEST_LOCATION = 12
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()
        setContentView(R.layout.activity_location_explaining)
        showToolbarWithDarkIcons(true)

        setListeners()
    }

    private fun setListeners() {
        btnConfirm.onClick {
            requestLocationPermission()
        }

        btnNotNow.onClick {
            startMainActivity()
        }
    }

    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_LOCATION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array comes from an interrupted request, and nothing happens then.
        // Results follow the requested order: index 0 is coarse and index 1 is fine location.
        if (grantResults.isNotEmpty()) {
            if ((requestCode == REQUEST_LOCATION)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                startMainActivity()
            }
        }
    }

    private fun startMainActivity() {
        // Finishing means back from the home screen does not return here.
        startActivity(Intent(this, HomeActivity::class.java))

        finish()
    }

}
