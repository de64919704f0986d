/*
 * A screen with two buttons that returns a result to its caller. Confirming marks the notification
 * permission as provided through DeviceDataProvider, sends that, sets RESULT_OK and finishes.
 * Postponing sets RESULT_CANCELED and finishes. onCreate sets the layout before looking up both
 * buttons, because they are found by id in that layout.
 */
package ru.norrevel.shopper.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button

import base.BaseActivity

import ru.norrevel.shopper.R

import utils.DeviceDataProvider

class NotificationExplainingActivity : BaseActivity(), View.OnClickListener {
    override fun onClick(v: View?) {
        // Compares the clicked view with the stored buttons, so a click from any other view does
        // nothing.
        if (v == confirmButton) {
            DeviceDataProvider.INSTANCE.setIsNotificationPermissionProvided(true).send()
            setResult(Activity.RESULT_OK)
            finish()
        } else if (v == postponeButton) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private var confirmButton: Button? = null
    private var postponeButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()
        setContentView(R.layout.activity_notification_explaining)
        showToolbarWithDarkIcons(true)

        confirmButton = findViewById(R.id.btn_confirm)
        confirmButton?.setOnClickListener(this)
        postponeButton = findViewById(R.id.btn_postpone)
        postponeButton?.setOnClickListener(this)
    }
}
