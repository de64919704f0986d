/*
 * Runs a swipeable tutorial and, when the user taps skip or start, records the tutorial as viewed
 * and leaves. onCreate attaches the pager adapter, the page indicator and both buttons, with this
 * activity as page and click listener. onPageSelected swaps which of the two buttons is visible.
 * onClick stores the viewed flag through the app's settings provider and calls closeActivity.
 * closeActivity uses an intent extra to decide whether to go on to the home screen or to the
 * location explanation, depending on coarse location permission. onStart puts the window into
 * sticky immersive fullscreen.
 */
package ru.norrevel.shopper.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View

import base.BaseActivity

import chapters.home.activity.HomeActivity

import extensions.logd

import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App

import ui.adapters.HowItWorksAdapter
import ui.views.PagerIndicatorView

class HowItWorksActivity
    : BaseActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {

    private var btnStart: View? = null
    private var btnSkip: View? = null
    private var howItWorksViewPager: ViewPager? = null

    companion object {
        /**
         * Boolean intent extra key. When it is absent or true, closing only finishes this screen;
         * only an explicit false makes closeActivity open a next screen.
         */
        const val SHOULD_JUST_CLOSE_ACTIVITY = "should_just_close"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_it_works)

        howItWorksViewPager = findViewById(R.id.howItWorksViewPager)
        if (howItWorksViewPager != null) {
            howItWorksViewPager!!.let {
                it.adapter = HowItWorksAdapter(this)
                // Keeps up to two pages on each side of the current one alive, so they are not
                // rebuilt while swiping.
                it.offscreenPageLimit = 2
                it.addOnPageChangeListener(this)
            }

            (findViewById<PagerIndicatorView>(R.id.pagerIndicator)
                    )?.withViewPager(howItWorksViewPager!!)
        }

        (findViewById<View>(R.id.btnSkip))?.let {
            btnSkip = it
            btnSkip!!.setOnClickListener(this)
        }

        (findViewById<View>(R.id.btnStart))?.let {
            btnStart = it
            btnStart!!.setOnClickListener(this)
        }
    }

    private fun closeActivity() {
        // The default is true, so a caller must pass false to get any navigation after the
        // tutorial.
        if (!intent.getBooleanExtra(SHOULD_JUST_CLOSE_ACTIVITY, true)) {
            // With coarse location already granted the user goes straight home; otherwise
            // LocationExplainingActivity asks for the permission first.
            if (isLocationPermissionGranted()) {
                startActivity(Intent(this, HomeActivity::class.java))
            } else {
                startActivity(Intent(this, LocationExplainingActivity::class.java))
            }
        }

        // Runs in every branch, so this screen leaves the back stack whether or not a new screen
        // was started.
        finish()
    }

    private fun isLocationPermissionGranted(): Boolean {
        val permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
        return permissionCheck == PackageManager.PERMISSION_GRANTED
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // The last page shows the start button instead of skip
        if (position == 2) {
            btnStart?.visibility = View.VISIBLE
            btnSkip?.visibility = View.GONE
        } else {
            btnStart?.visibility = View.GONE
            btnSkip?.visibility = View.VISIBLE
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onClick(v: View?) {
        // Both buttons share one outcome: the tutorial is marked as viewed before closing,
        // whichever page the user was on.
        if (v == btnSkip || v == btnStart) {
            val settingProvider = App.instance!!.settingsProvider
            settingProvider.setTutorialViewed()

            closeActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-applied on every start, because returning to the activity can bring the bars back;
        // with the sticky flag, bars swiped into view hide again by themselves.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        logd("HowItWorksActivity onStart")
    }
}
