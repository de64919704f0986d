/*
 * Screen for inviting friends through the user's referral link. onCreate sets up the toolbar and
 * the retry button, then requests the profile and fills the title from a reward extra. A
 * successful response is stored in the settings provider, and only then are the share buttons
 * wired, since every share reads the stored profile's referral link. Failed responses and thrown
 * errors both reach handleErrorBody or the no-connection layout. A deleted or blocked user closes
 * the screen with a result code, and any other failure shows the no-connection layout, whose
 * reconnect button hides it and fetches again.
 */
package ru.norrevel.shopper.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import base.BaseActivity

import chapters.profile.ProfileFragmentNew

import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

import extensions.getRublDeclension
import extensions.hide
import extensions.hideKeyboard
import extensions.onClick
import extensions.show

import kotlinx.android.synthetic.main.activity_invite_friends.*

import network.ShopperNetApiClient
import network.error_handle.NetworkErrorHandle

import okhttp3.ResponseBody

import retrofit2.HttpException

import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App

import rx.android.schedulers.AndroidSchedulers

import ui.views.AvenirNexRegularTextView
import ui.views.AvenirNextMediumTextView
import ui.views.AvenirNextRegularButton

class InviteFriendsActivity : BaseActivity() {

    companion object {
        /**
         * Int extra key for the reward amount; a missing or non-positive value selects the title
         * without an amount.
         */
        const val EXTRA_REWARD_VALUE = "reward_value"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manageUIFlags()
        setContentView(R.layout.activity_invite_friends)
        initToolbar()
        setListeners()

        getProfile()

        setUpRewardValue()
    }

    private fun setUpRewardValue() {
        // Absent extra gives null and then -1. For example, 0 or -1 take the no-value title, while
        // 150 fills the title with 150 and the word form returned by getRublDeclension(150).
        val rewardValue = getRewardValue() ?: -1
        if(rewardValue > 0) {
            findViewById<AvenirNexRegularTextView>(R.id.invitationRewardTextView)?.text =
                    getString(R.string.invite_friends_title, rewardValue, getRublDeclension(rewardValue))
        } else {
            findViewById<AvenirNexRegularTextView>(R.id.invitationRewardTextView)?.text =
                    getString(R.string.invite_friends_no_value_title)
        }
    }

    /**
     * Returns null only when the extra is absent; a present extra that isn't an Int comes back as
     * the -1 default from getIntExtra.
     */
    private fun getRewardValue(): Int? {
        return if (intent.hasExtra(EXTRA_REWARD_VALUE)) {
            val rewardValue = intent.getIntExtra(EXTRA_REWARD_VALUE, -1)
            rewardValue
        } else {
            null
        }
    }

    fun setListeners() {
        // Hides the error layout before refetching, so it reappears only if the new request fails
        // too.
        findViewById<AvenirNextRegularButton>(R.id.btnReconnect).setOnClickListener {
            hideNoInternetConnectionLayout()
            getProfile()
        }
    }

    private fun getProfile() {
        // Requires a stored token; the force unwrap throws if the user has none.
        val token = App.instance!!.settingsProvider.token!!

        // Results are delivered on the main thread because both callbacks update views.
        manageSubscription(ShopperNetApiClient.make.getProfileResponse(token)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                }
                .doOnNext {
                }
                .subscribe({
                    if (it.isSuccessful) {
                        // The profile must be saved before setupViews, because the share handlers
                        // read referralLink from the settings provider when tapped.
                        App.instance!!.settingsProvider.setProfile(it.body()?.profile)
                        setupViews()
                    } else {
                        handleErrorBody(it.errorBody())
                        NetworkErrorHandle.handleFailure(this, it.errorBody())
                    }
                }, {
                    handleError(it)
                }))
    }

    private fun handleErrorBody(errBody: ResponseBody?) {
        val error = NetworkErrorHandle.convertToApiError(errBody)
        // Only the error names user_deleted and user_blocked end the screen with
        // RESULT_CODE_DELETED. Any other name, or a body that cannot be converted, shows the
        // no-connection layout.
        if ((error?.error?.name!= null)
                &&(error?.error?.name.equals("user_deleted")
                || error?.error?.name.equals("user_blocked"))) {
            setResult(ProfileFragmentNew.RESULT_CODE_DELETED)
            finish()
        } else {
            showNoInternetConnectionLayout()
        }
    }

    override fun handleError(error: Throwable) {
        // Only an HttpException carries an error body; any other throwable, such as a network
        // failure, goes straight to the no-connection layout.
        val errBody = if (error is HttpException) error.response().errorBody() else null

        if (errBody != null) {
            handleErrorBody(errBody)
        } else {
            showNoInternetConnectionLayout()
        }
    }

    private fun showNoInternetConnectionLayout() {
        val noInternet = findViewById<LinearLayout>(R.id.flNoInternet)
        noInternet.show()
    }

    private fun hideNoInternetConnectionLayout() {
        val noInternet = findViewById<LinearLayout>(R.id.flNoInternet)
        noInternet.hide()
    }

    private fun initToolbar() {
        // Pads the content down by the status bar height so the toolbar sits below the status bar.
        findViewById<FrameLayout>(R.id.mainContent).setPadding(0, getStatusBarHeight(), 0, 0)

        findViewById<AvenirNextMediumTextView>(R.id.tv_toolbar_title).text = getText(R.string.nav_invite_friends)
        findViewById<ImageView>(R.id.iv_back).onClick {
            onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        showToolbarWithDarkIcons(true)
        hideKeyboard()
    }

    private fun getShareText(withUrl: Boolean): String {
        // With withUrl the link is appended directly after the message, with no separator added
        // here.
        var shareText = getString(R.string.invite_sharing_message)
        if (withUrl) {
            shareText += App.instance!!.settingsProvider.profile!!.referralLink
        }
        return shareText
    }

    private fun setupViews() {
        // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps, with subject and
        // body prefilled.
        Button_Invite_Email.onClick {
            var i = Intent(Intent.ACTION_SENDTO)
                    .setData(Uri.Builder().scheme("mailto").build())
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    .putExtra(Intent.EXTRA_TEXT, getShareText(true))

            startActivity(Intent.createChooser(i, "Send email via"))
        }

        Button_Invite_Facebook.onClick {
            // Facebook takes the referral link as the content URL, so the description uses the
            // message without the link to avoid repeating it.
            val content = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(App.instance!!.settingsProvider.profile!!.referralLink))
                    .setContentDescription(getShareText(false))
                    .setContentTitle(getString(R.string.app_name))
                    .build()
            ShareDialog(this).show(content)
        }

        Button_Invite_VK.onClick {
            App.instance!!.shareByApp(
                    this, getString(R.string.share_app_vk),
                    getShareText(true),
                    getString(R.string.share_no_vk))
        }

        tvOtherOptions.onClick {
            // A plain-text ACTION_SEND lets any app that accepts text appear in the chooser.
            var i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
            }
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            i.putExtra(Intent.EXTRA_TEXT, getShareText(true))
            startActivity(Intent.createChooser(i, "Share"))
        }
    }

}
