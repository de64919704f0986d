/*
 * Shows a paged help screen. onCreate sets the layout, pads the root by the status bar height,
 * wires the back icon and then attaches a QrHelpAdapter to the view pager, with the number
 * indicator bound to it. onStart sets the toolbar and its title again each time the screen becomes
 * visible.
 */
package ru.norrevel.shopper.activity

import android.os.Bundle

import base.BaseActivity

import kotlinx.android.synthetic.main.activity_scan_qr_help.*

import ru.norrevel.shopper.R

import ui.adapters.QrHelpAdapter

class ScanQrHelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()
        setContentView(R.layout.activity_scan_qr_help)

        initUI()
        initViewPager()
    }

    override fun onStart() {
        super.onStart()
        showToolbarWithDarkIcons(true)
        tv_toolbar_title.text = (getString(R.string.label_scan_qr))
    }

    private fun initUI() {
        // Only the top is padded, so content starts below the status bar.
        parent_qr_help.setPadding(0, getStatusBarHeight(), 0, 0)
        iv_back.setOnClickListener {
            onBackPressed()
        }
    }

    private fun initViewPager() {
        viewPagerQrHelp.adapter = QrHelpAdapter()
        numberIndicator.withViewPager(viewPagerQrHelp)
    }
}
