/*
 * Hosts the profile editing fragment and passes it the edit-mode flag taken from the launching
 * intent.
 */
package modules.profileEdit

import android.os.Bundle

import base.BaseActivity

import extensions.replaceFragment

import ru.norrevel.shopper.R

class ProfileEditActivity : BaseActivity() {
    companion object {
        const val EXTRA_IS_EDIT_MODE = "extra_is_edit_mode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        manageUIFlags()
        showToolbarWithDarkIcons(true)
        // An intent without EXTRA_IS_EDIT_MODE opens the fragment with edit mode off.
        replaceFragment(
                R.id.container,
                ProfileEditFragment.newInstance(intent.getBooleanExtra(EXTRA_IS_EDIT_MODE, false))
        )
    }
}
