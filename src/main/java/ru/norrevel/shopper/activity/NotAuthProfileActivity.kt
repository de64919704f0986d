/*
 * Shows a fixed profile layout with no behaviour of its own beyond applying the base activity's UI
 * flags.
 */
package ru.norrevel.shopper.activity

import android.os.Bundle

import base.BaseActivity

import ru.norrevel.shopper.R

class NotAuthProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()
        setContentView(R.layout.activity_not_auth_profile)
    }
}
