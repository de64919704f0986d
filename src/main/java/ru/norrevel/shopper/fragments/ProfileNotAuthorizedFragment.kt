/*
 * Shows the profile screen to a user who is not signed in, with login, sign-up and how-it-works
 * actions. Click handlers are attached once the view is created. On each start the host's toolbar
 * is hidden and the root layout is padded by the status bar height. Both login buttons open the
 * same authorization screen and ask it to continue to the profile afterwards.
 */
package ru.norrevel.shopper.fragments

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.widget.RelativeLayout

import base.BaseActivity
import base.BaseFragment

import extensions.hide

import instruments.enums.PerformNext

import modules.authorization.AuthorizationActivity

import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.HowItWorksActivity

import ui.views.AvenirNextMediumButton
import ui.views.AvenirNextMediumTextView

class ProfileNotAuthorizedFragment : BaseFragment() {

    override fun layoutRes(): Int = R.layout.fragment_profile_not_auth

    override fun afterCreateView() {
        super.afterCreateView()
        setListeners()
    }

    override fun onStart() {
        super.onStart()
        (activity as BaseActivity).showToolbarWithDarkIcons(false)
        activity?.findViewById<Toolbar>(R.id.toolbar)?.hide()
        // The toolbar is hidden, so this top padding keeps content below the status bar; the cast
        // requires the host activity to be a BaseActivity.
        view!!.findViewById<RelativeLayout>(R.id.parent_not_aut).setPadding(0, (activity as BaseActivity).getStatusBarHeight(), 0, 0)
    }

    private fun setListeners() {
        view!!.findViewById<AvenirNextMediumButton>(R.id.btn_log_in).setOnClickListener { startLogin() }
        view!!.findViewById<AvenirNextMediumButton>(R.id.btn_sign_in).setOnClickListener { startLogin() }
        view!!.findViewById<AvenirNextMediumTextView>(R.id.btn_how_it_works).setOnClickListener { startHowItWorks() }
    }

    private fun startHowItWorks() {
        val intent = Intent(context, HowItWorksActivity::class.java)
        startActivity(intent)
    }

    private fun startLogin() {
        val intent = Intent(context, AuthorizationActivity::class.java)
        intent.putExtra(AuthorizationActivity.PERFORM_NEXT, PerformNext.PROFILE.id)
        // The request goes through the activity, so its result arrives in the host activity's
        // onActivityResult rather than in this fragment.
        activity?.startActivityForResult(intent, PerformNext.PROFILE.id)
    }

}
