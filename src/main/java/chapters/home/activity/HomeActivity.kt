/*
 * Home screen that swaps a promotions list, a single promotion, a section list or a profile screen
 * into one content container, driven by a three-item bottom tab bar. onCreate sets up the toolbar,
 * banner and tab listeners, subscribes to command bus events and fetches the profile if none is
 * cached, then handleIntent reads a deep link or intent extras. After the advertising id request
 * finishes, handleIntent opens a single promotion, a section list, or the default launch. The
 * default launch adds the rate dialog, version check, launch instructions and adult dialog.
 * Results from the QR scanner, authorization and notification explanation screens come back
 * through onActivityResult and usually end in a sliding banner that hides itself after five
 * seconds.
 */
package chapters.home.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import base.BaseActivity

import chapters.home.mvp.impl.HomePresenterImpl
import chapters.home.mvp.presenter.HomePresenter
import chapters.home.mvp.view.HomeView
import chapters.profile.ProfileFragmentNew
import chapters.promotions.fragment.PromotionListHolderFragment
import chapters.promotions.fragment.SinglePromotionFragment
import chapters.qr_codes.QrScannerActivity

import com.my.tracker.MyTracker

import dialogs.RateUsDialogFrag

import extensions.getToken
import extensions.logd
import extensions.onClick
import extensions.replaceFragment

import instruments.UserTypeManager
import instruments.advertising.AndroidAdvertisingManager
import instruments.advertising.OnAdvertisingListener
import instruments.deeplinks.LinkParams
import instruments.enums.PerformNext
import instruments.rx_bus.RxBus
import instruments.rx_bus.bus_events.CommandBusEvent

import modules.authorization.AuthorizationActivity

import network.ShopperNetApiClient
import network.error_handle.handleFailure
import network.responses.AppInfoResponse

import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.NotificationExplainingActivity
import ru.norrevel.shopper.fragments.ProfileNotAuthorizedFragment
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.model.Profile

import ui.views.AvenirNexRegularTextView

class HomeActivity : BaseActivity(), HomeView {

    private val settings by lazy { App.instance.settingsProvider }
    /**
     * Evaluated once when the activity is constructed, which forces the lazy settings above at
     * that point. It is true only for a positive multiple of ten: 20 gives true, while 15 and 0
     * give false. Increments made later by this instance do not change it.
     */
    private val launchesCountPredicate = settings.getLaunchesCount() > 0 && settings.getLaunchesCount() % 10 == 0L
    private val presenter: HomePresenter by lazy { HomePresenterImpl(this) }
    /**
     * Created with the activity and used only to auto-dismiss the thanks dialog.
     */
    private val handler = Handler()
    /**
     * Built on first access, so the dialog exists only if the adult extra is present.
     */
    private val adultDialog by lazy { initAdultDialog() }
    /**
     * Indexed by child position in llTabs and paired with tabIconsSelected, so the tab bar must
     * not have more children than these three entries.
     */
    private val tabIcons = arrayOf(R.drawable.ic_promo_inactive_vec, R.drawable.tab_scan_code, R.drawable.ic_profile_gray)
    private val tabIconsSelected = arrayOf(R.drawable.ic_promo_active_vec, R.drawable.tab_scan_code_red, R.drawable.ic_profile_red)


    //region lifecycle
    //------------------------------------------------------------------------------------------------------------------

    private var notificationHandler: Handler? = null
    /**
     * Hold the pending auto-hide of the notification banner so a newer banner can cancel it before
     * scheduling its own.
     */
    private var notificationRunnable: Runnable? = null


    /**
     * Returns the link MyTracker extracts from the intent as a Uri, or null when it finds none.
     */
    fun parseIntent(intent: Intent?): Uri? {
        val myTrackerLink = MyTracker.handleDeeplink(intent)
        var uriData: Uri? = null
        myTrackerLink?.let {
            logd("Handled DeepLink: $it")
            uriData = Uri.parse(it)
        }
        return uriData
    }

    /**
     * initUI and setOnClickListeners look up views, so they must follow setContentView.
     * handleIntent runs last and picks the first screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logd("HomeActivity onCreate")
        manageUIFlags()
        setContentView(R.layout.activity_home_drawer)
        title = ""
        initUI()
        subscribeToCommandsListen()
        fetchProfileIfNull()
        setOnClickListeners()
        // The backslash only escapes Kotlin string templating, so the extra key literally starts
        // with a dollar sign.
        if (intent.getBooleanExtra("\$RETURN_FROM_CONFIRM_CHECK", false)) {
            showThanksDialog()
        }
        handleIntent()
    }

    override fun onStop() {
        super.onStop()
        // Persists promotion link data every time the activity stops.
        App.instance.settingsProvider.trackingLinks.savePromotionLinksData()
    }


    private fun getAdverId(listener: OnAdvertisingListener) {
        val manager = AndroidAdvertisingManager(this, listener)
        presenter.getAdvertisingId(manager)
    }

    /**
     * Uses the text after the last "promotions/" in the path, e.g. "/catalog/5/promotions/42"
     * gives "42". Without that path it falls back to the KEY_PROMOTION_ID extra, which may be
     * null.
     */
    private fun getDeepLinkPromotionId(deepLink: Uri?): String? {
        var promotionId: String?
        if (deepLink != null && deepLink.encodedPath != null &&
                deepLink.encodedPath!!.contains("promotions")) {
            promotionId = deepLink.encodedPath?.substringAfterLast("promotions/")
        } else {
            promotionId = getPromoIdFromBundle()
        }
        return promotionId
    }

    /**
     * Takes the "banner" query parameter, e.g. "?banner=7" gives "7", else the KEY_BANNER_ID
     * extra.
     */
    private fun getDeepLinkClickId(deepLink: Uri?): String? {
        var clickId: String?
        clickId = if (deepLink?.getQueryParameter("banner") != null) {
            deepLink.getQueryParameter("banner")
        } else {
            getClickIdFromBundle()
        }
        return clickId
    }

    /**
     * Path segments are compared whole. "/catalog/shoes" yields "shoes", but
     * "/catalog/5/promotions/42" contains a "promotions" segment, so it falls back to the
     * KEY_CATALOG_ID extra.
     */
    private fun getDeeplinkSectionId(deepLink: Uri?): String? {
        var sectionId: String? = null;
        if (deepLink != null && deepLink.pathSegments != null &&
                deepLink.pathSegments!!.contains("catalog") && !(deepLink.pathSegments != null && deepLink.pathSegments!!.contains("promotions"))) {
            sectionId = deepLink.lastPathSegment;
        } else {
            sectionId = getCatalogIdFromBundle()
        }
        return sectionId
    }

    private fun getCatalogIdFromBundle() = intent.getStringExtra(KEY_CATALOG_ID)


    private fun getPromoIdFromBundle() = intent.getStringExtra(KEY_PROMOTION_ID)

    private fun getClickIdFromBundle() = intent.getStringExtra(KEY_BANNER_ID)


    /**
     * Replaces the container without a tag, so setFragment's visibility check never matches a
     * single promotion.
     */
    private fun startSinglePromotionFragment(promotionId: String) {
        replaceFragment(R.id.rlContentContainer,
                SinglePromotionFragment.newInstance(promotionId))
    }

    private fun startPromotionsFragmentWithSectionId(sectionId: String) {
        setFragment(PromotionListHolderFragment.newInstance(sectionId))
    }


    /**
     * Default route when the intent names neither a promotion nor a section.
     */
    fun performManualLaunch() {
        showPromotionsFragment()
        manageShowingRateDialogStuff()
        requestForVersion()
        checkIntentForInstructions()
        if (intent.getBooleanExtra(SHOW_ADULT_KEY, false)) {
            adultDialog.show()
        }
    }

    fun showToolbarElevation(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        findViewById<View>(R.id.toolbarShadow).visibility = visibility
    }

    //endregion lifecycle
    //------------------------------------------------------------------------------------------------------------------


    //region UI
    //------------------------------------------------------------------------------------------------------------------

    private fun initUI() {
        initToolbar()
        initNotificationView()
    }

    /**
     * The top padding equals the status bar height so toolbar content starts below it.
     */
    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<View>(R.id.toolbar).setPadding(0, getStatusBarHeight(), 0, 0)
    }

    private fun initNotificationView() {
        val llNotification = findViewById<LinearLayout>(R.id.llNotification)
        // Adds the status bar height on top of the banner's existing top padding.
        llNotification.setPadding(
                llNotification.paddingLeft,
                llNotification.paddingTop + getStatusBarHeight(),
                llNotification.paddingRight,
                llNotification.paddingBottom)
    }

    private fun setOnClickListeners() {
        val tab1 = findViewById<View>(R.id.tab1) as ConstraintLayout
        tab1.onClick {
            pressTab(0)
            (supportFragmentManager.findFragmentById(R.id.rlContentContainer) as? PromotionListHolderFragment)?.openFirstTab()
        }
        val tab2 = findViewById<View>(R.id.tab2) as FrameLayout
        tab2.onClick {
            pressTab(1)
        }
        val tab3 = findViewById<View>(R.id.tab3) as ConstraintLayout
        tab3.onClick {
            pressTab(2)
        }
    }

    /**
     * Highlights the tab first, then switches the content.
     */
    fun pressTab(tabIndex: Int) {
        enableTab(tabIndex)
        openTab(tabIndex)
    }

    /**
     * Only recolours the tab bar and does not change content. Each child must hold an ImageView
     * tagged "tab_icon" and a TextView tagged "tab_text", or the casts fail. The selected tab gets
     * the active icon and orange_peel; the others get silverChalice.
     */
    fun enableTab(tabIndex: Int) {
        val llTabs = findViewById<LinearLayout>(R.id.llTabs)

        for (i in 0.until(llTabs.childCount)) {
            llTabs.getChildAt(i).findViewWithTag<View>("tab_icon").let {
                (it as ImageView).setImageResource(if (i == tabIndex) tabIconsSelected[i] else tabIcons[i])
            }
            llTabs.getChildAt(i).findViewWithTag<View>("tab_text").let {
                (it as TextView).setTextColor(ContextCompat.getColor(this,
                        if (i == tabIndex) R.color.orange_peel else R.color.silverChalice))
            }
        }
    }

    //endregion UI
    //------------------------------------------------------------------------------------------------------------------


    //region work with intent
    //------------------------------------------------------------------------------------------------------------------

    private fun handleIntent() {
        // Runs from onCreate and from onNewIntent, so every helper reads the current intent.
        val deepLink = parseIntent(intent)
        val promotionId = getDeepLinkPromotionId(deepLink)
        val deepLinkAdId = getDeepLinkClickId(deepLink)
        val sectionId = getDeeplinkSectionId(deepLink)

        // Link params are stored only when a banner id exists. The promotion and section ids may
        // be null inside them.
        if (deepLinkAdId != null) {
            App.instance.settingsProvider.trackingLinks
                    .setUserFromDeepLinkLastParams(LinkParams(deepLinkAdId, promotionId, sectionId))
        }

        // Navigation is deferred until the advertising id request reports it has finished.
        getAdverId(object : OnAdvertisingListener {
            override fun onRequestFinished() {
                // Priority is promotion, then section, then the default launch. Tab 0 is
                // highlighted whichever route runs.
                if (promotionId != null) {
                    logd("run from deep link")
                    startSinglePromotionFragment(promotionId)
                } else if (sectionId != null) {
                    startPromotionsFragmentWithSectionId(sectionId)
                } else {
                    performManualLaunch()
                }
                enableTab(0)
                logd("HomeActivity onCreate done")
            }

            override fun onAdvertisingIdExist(adverId: String?) {
                // A null id is not saved; both callbacks then continue into the interface's
                // default handling.
                if (adverId != null) {
                    App.instance.settingsProvider?.saveAdvertId(adverId)
                }
                super.onAdvertisingIdExist(adverId)
            }

            override fun onAdvertisingIdError(error: Throwable) {
                error.printStackTrace()
                super.onAdvertisingIdError(error)
            }

        })
    }

    private fun openTab(tabIndex: Int) {
        // Indices outside 0 to 2 do nothing; they match the TAB_ constants below.
        when (tabIndex) {
            0 -> showPromotionsFragment()
            1 -> showScanFragment()
            2 -> showProfileFragment()
        }
    }

    override fun onNewIntent(newIntent: Intent?) {
        // Replaces the stored intent before handleIntent so the helpers see the new extras and
        // deep link.
        setIntent(newIntent)
        handleIntent()
    }

    private fun checkIntentForInstructions() {
        // A missing or non-Int extra casts to null and is ignored. Only PerformNext.PROFILE has an
        // effect.
        val mActionNex = intent.getSerializableExtra(LAUNCH_INSTRUCTIONS) as? Int
        if (mActionNex != null) {
            if (PerformNext.fromId(mActionNex) == PerformNext.PROFILE) {
                showProfileFragment()
            }
        }
    }

    /**
     * For example, with tracking on and the count at 10 when the activity was built, the dialog
     * shows, cannot be cancelled, and the count becomes 11. With tracking off, nothing shows and
     * the count stays unchanged.
     */
    override fun manageShowingRateDialogStuff() {
        val needToTrackLaunchesCount = settings.isNeedToTrackLaunchesCount
        if (needToTrackLaunchesCount && launchesCountPredicate) {
            val fragmentManager = fragmentManager
            val frag = RateUsDialogFrag().apply {
                isCancelable = false
            }
            frag.show(fragmentManager, RateUsDialogFrag::class.java.simpleName)
        }
        if (needToTrackLaunchesCount) settings.incrementLaunchesCount()
    }

    //endregion work with intent
    //------------------------------------------------------------------------------------------------------------------
    //region Network
    //------------------------------------------------------------------------------------------------------------------

    override fun requestForVersion() {
        // A successful response goes to checkVersion; a failure goes to handleFailure. The
        // subscription is handed to manageSub.
        val subscription = ShopperNetApiClient.checkAppVersion()
                .subscribe({ checkVersion(it) }, { handleFailure(it) })
        manageSub(subscription)
    }

    //endregion Network
    //------------------------------------------------------------------------------------------------------------------


    override fun showProfileFragment() {
        // Signed-in users get the full profile; others get the unauthorized screen.
        if (UserTypeManager.isUserSigned()) {
            setFragment(ProfileFragmentNew())
        } else {
            setFragment(ProfileNotAuthorizedFragment())
        }
    }

    override fun showScanFragment() {
        // Unsigned users go through authorization with SCAN_QR as the request code. On RESULT_OK,
        // onActivityResult calls this method again, which then opens the scanner.
        if (UserTypeManager.isUserSigned()) {
            startActivityForResult(Intent(this, QrScannerActivity::class.java), RESULT_QR)
        } else {
            val intent = Intent(this, AuthorizationActivity::class.java)
            intent.putExtra(AuthorizationActivity.PERFORM_NEXT, PerformNext.SCAN_QR.id)
            startActivityForResult(intent, PerformNext.SCAN_QR.id)
        }
    }


    override fun showPromotionsFragment() {
        setFragment(PromotionListHolderFragment())
    }

    override fun updateNavigationView() {
        if (UserTypeManager.isUserSigned()) {
            // Assumes a signed-in user always has a token; a null token throws here.
            presenter.getItemsInCartCount(getToken()!!)
        } else {
            hideCartCountInfo()
        }
    }

    fun hideCartCountInfo() {
        // Reports zero items; updateCartItemsCount in this class has an empty body.
        updateCartItemsCount(0)
    }

    //############################## Utils ##############################
    //------------------------------------------------------------------------------------------------------------------
    override fun showThanksDialog() {
        // The dialog closes on a tap on its container or three seconds later through the shared
        // handler, whichever comes first.
        val builder = AlertDialog.Builder(this@HomeActivity, R.style.AlertDialogTheme)

        val alertLayout = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_check_success, null)

        builder.setView(alertLayout)
        builder.setCancelable(true)
        val dialog = builder.create()

        alertLayout.findViewById<View>(R.id.llAlertContainer)?.let { it.onClick { dialog.dismiss() } }

        handler.postDelayed({ dialog?.dismiss() }, 3000)
        dialog.show()

    }


    /**
     * Has an empty body, so the fetched profile is not used in this class.
     */
    override fun onProfileFetched(profile: Profile) {
    }


    private fun subscribeToCommandsListen() {
        // doOnNext binds each command to this activity before subscribe executes it, so the order
        // of these two steps matters. Errors are only printed.
        val subscription = RxBus.observeEvent(CommandBusEvent::class.java)
                .doOnNext { commandBusEvent -> commandBusEvent.command.setTargetExecutor(this@HomeActivity) }
                .subscribe({ commandBusEvent -> commandBusEvent.command.execute() },
                        { it?.printStackTrace() })
        manageSub(subscription)
    }

    override fun onRequestError(throwable: Throwable?) {
        handleFailure(throwable)
    }

    //############################## Fragment Utils ##############################
    //------------------------------------------------------------------------------------------------------------------
    private fun setFragment(fragment: Fragment) {
        // Tags use the fragment's simple class name. If a fragment with that tag is already
        // visible, nothing is replaced, so tapping the current tab does not recreate it.
        val prev = supportFragmentManager.findFragmentByTag(fragment.javaClass.simpleName)
        if (prev != null && prev.isVisible) return
        replaceFragment(R.id.rlContentContainer, fragment, fragment.javaClass.getSimpleName())
    }

    /**
     * Compares the two versions part by part and stops at the first difference. For 2.2.6 against
     * a server's 2.3.0, part 0 ties and part 1 has 2 < 3, so the dialog shows. Against 2.2.5, part
     * 2 has 6 > 5, so it returns. Because forEach is inline, each return leaves checkVersion
     * itself. A non-numeric part throws inside the try and is swallowed, so no dialog appears.
     */
    private fun checkVersion(info: AppInfoResponse?) {
        if (info == null) return
        val ignoreVersion = settings.getVersionIgnore()
        // Must stay equal to the string stored by the ignore button below, or ignoring would never
        // take effect.
        val curVersion = "2.2.6"
        if (curVersion == ignoreVersion) return
        val curParts = curVersion.split('.', ignoreCase = true, limit = 0)
        val infoParts = info.version.split('.', ignoreCase = true, limit = 0)
        // Versions with different part counts, such as 2.2 against 2.2.6, are never compared.
        if (curParts.size != infoParts.size) return
        try {
            curParts.indices.forEach { i ->
                val cParts = Integer.parseInt(curParts[i])
                val iParts = Integer.parseInt(infoParts[i])
                if (cParts > iParts) return

                if (cParts < iParts) {
                    // The dialog is built and shown on the UI thread.
                    runOnUiThread {
                        val dialogView = layoutInflater.inflate(R.layout.dialog_new_version, null, false)

                        val btnUpdate = dialogView.findViewById<View>(R.id.btnUpdate)
                        val btnDismiss = dialogView.findViewById<View>(R.id.btn_dismiss)
                        val btnIgnore = dialogView.findViewById<View>(R.id.btnIgnore)

                        (dialogView.findViewById<View>(R.id.tvTitles) as TextView).text = getString(
                                R.string.dialog_new_ver_title, info.version)
                        (dialogView.findViewById<View>(R.id.tvInfo) as TextView).text = info.description

                        val dialog = AlertDialog.Builder(this@HomeActivity, R.style.AlertDialogTheme)
                                .setView(dialogView)
                                .create()

                        btnUpdate.setOnClickListener { goToMarket() }

                        btnDismiss.setOnClickListener{ dialog.dismiss() }

                        btnIgnore.setOnClickListener {
                            // Once stored, the check at the top of checkVersion returns early
                            // until the version literal changes.
                            App.instance.settingsProvider.setVersionToIgnore("2.2.6")
                            dialog.dismiss()
                        }
                        dialog.show()
                    }
                    return
                }
            }
        } catch (e: Exception) {
        }

    }

    override fun goToMarket() {
        try {
            // Tries the store app's market scheme first and falls back to the web page when no
            // activity handles it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.norrevel.shopper")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.norrevel.shopper")))
        }

    }

    private fun fetchProfileIfNull() {
        val instance = App.instance
        if (instance.settingsProvider?.profile == null) {
            // When no token exists, an empty string is sent instead.
            presenter.getProfile(getToken() ?: "")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles returns from authorization by retrying the action the user asked for, using the
        // PerformNext ids as request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == PerformNext.PROFILE.id) {
                showProfileFragment()
            } else if (requestCode == PerformNext.SCAN_QR.id) {
                showScanFragment()
            }
        }

        when (requestCode) {
            RESULT_QR -> {
                var showMsg: CharSequence? = null
                // 100: code scanned, 101: form submitted
                when (resultCode) {
                    QrScannerActivity.RESULT_SCANNED -> showMsg = getText(R.string.qr_scan_success_title)
                    QrScannerActivity.RESULT_FORM -> showMsg = getText(R.string.qr_form_success_title)
                }
                showMsg?.let {
                    val settings = App.instance.settingsProvider
                    // With notification permission, the banner always shows, 150 ms later.
                    if (settings.isNotificationPermissionProvided) {
                        findViewById<LinearLayout>(R.id.llNotification)
                                .postDelayed({ showQrSuccessNotification(it) }, 150)
                    } else {
                        // Without permission, a positive multiple of three opens the explaining
                        // screen instead of the banner, and the counter always advances. For
                        // example, 3 opens the screen and becomes 4, 4 shows the banner and
                        // becomes 5, and 0 shows the banner.
                        var count = settings.lastPromotionCount
                        if (count > 0 && count % 3 === 0) {
                            val intent = Intent(this@HomeActivity, NotificationExplainingActivity::class.java)

                            // The request code records which success message to show once the
                            // explaining screen returns.
                            when (resultCode) {
                                QrScannerActivity.RESULT_SCANNED -> startActivityForResult(intent, REQUEST_NOTIFICATION_QR_SCAN)
                                QrScannerActivity.RESULT_FORM -> startActivityForResult(intent, REQUEST_NOTIFICATION_QR_FORM)
                            }
                        } else {
                            findViewById<LinearLayout>(R.id.llNotification)
                                    .postDelayed({ showQrSuccessNotification(it) }, 150)

                        }
                        count++
                        settings.lastPromotionCount = count
                    }
                }

            }

            // Shown whatever result the explaining screen returns.
            REQUEST_NOTIFICATION_QR_SCAN -> findViewById<LinearLayout>(R.id.llNotification)
                    .postDelayed({
                        showQrSuccessNotification(getText(R.string.qr_scan_success_title))
                    }, 150)


            REQUEST_NOTIFICATION_QR_FORM -> findViewById<LinearLayout>(R.id.llNotification)
                    .postDelayed({
                        showQrSuccessNotification(getText(R.string.qr_form_success_title))
                    }, 150)
        }
    }

    override fun launchTutorialIfNeeded() {
    }

    override fun showBannersFragment() {
    }

    override fun updateCartItemsCount(count: Int) {
    }

    /**
     * The positive button has an empty handler; pressing it just closes the dialog, as AlertDialog
     * buttons do by default.
     */
    private fun initAdultDialog(): AlertDialog {
        return AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(getString(R.string.adult_dialog_text))
                .setPositiveButton(getString(R.string.adult_dialog_button), { _, _ ->

                })
                .create()
    }

    /**
     * If the banner is fully on screen, the pending auto-hide is cancelled and the banner slides
     * up over 600 ms before showNotification slides it back. Otherwise it is shown straight away.
     * The new text is set before the slide-up, so it is already visible while leaving.
     */
    private fun showQrSuccessNotification(title: CharSequence) {
        findViewById<AvenirNexRegularTextView>(R.id.tvNotificationTitle).let {
            it.text = title
        }
        findViewById<AvenirNexRegularTextView>(R.id.tvNotificationDescription).let {
            it.text = getText(R.string.qr_success_description)
        }
        val llNotification = findViewById<LinearLayout>(R.id.llNotification)
        llNotification.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.blue))
        if (llNotification.translationY == 0f && llNotification.visibility == View.VISIBLE) {
            if (notificationHandler != null && notificationRunnable != null) {
                notificationHandler!!.removeCallbacks(notificationRunnable)
            }
            llNotification.animate().setDuration(600)
                    .translationY(-llNotification.height.toFloat()).withEndAction {
                showNotification()
            }.start()
        } else {
            showNotification()
        }
    }

    /**
     * Follows the same banner flow as the QR success, with the resend texts.
     */
    fun showResendSmsSuccess() {
        findViewById<AvenirNexRegularTextView>(R.id.tvNotificationTitle).let {
            it.text = getText(R.string.label_attention)
        }
        findViewById<AvenirNexRegularTextView>(R.id.tvNotificationDescription).let {
            it.text = getText(R.string.label_code_was_resend)
        }
        val llNotification = findViewById<LinearLayout>(R.id.llNotification)
        llNotification.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.blue))
        if (llNotification.translationY == 0f && llNotification.visibility == View.VISIBLE) {
            if (notificationHandler != null && notificationRunnable != null) {
                notificationHandler!!.removeCallbacks(notificationRunnable)
            }
            llNotification.animate().setDuration(600)
                    .translationY(-llNotification.height.toFloat()).withEndAction {
                showNotification()
            }.start()
        } else {
            showNotification()
        }
    }


    override fun logOutAndShowProfileFragment() {
        super.logOutAndShowProfileFragment()
        // Highlights the profile tab and opens the profile content after the base logout handling.
        pressTab(2)

    }

    /**
     * Moves the banner one height above its place, slides it down over 600 ms, and schedules a
     * slide back up after 5000 ms. When hidden, the banner stays VISIBLE but is offset, which is
     * why callers also check translationY == 0 to tell it is showing.
     */
    private fun showNotification() {
        val llNotification = findViewById<LinearLayout>(R.id.llNotification)
        llNotification.translationY = -llNotification.height.toFloat()
        llNotification.visibility = View.VISIBLE
        llNotification.animate().setDuration(600)
                .translationY(0f).start()
        // Cancels any earlier auto-hide so an older timer cannot hide this newer banner early.
        if (notificationHandler != null && notificationRunnable != null) {
            notificationHandler!!.removeCallbacks(notificationRunnable)
        }
        notificationHandler = Handler()
        notificationRunnable = Runnable { llNotification.animate().setDuration(600)
                .translationY(-llNotification.height.toFloat()).start() }
        notificationHandler!!.postDelayed(notificationRunnable, 5000)
    }

    override fun onBackPressed() {
        // Top-level screens finish the activity, and a single promotion returns to the list. Any
        // other fragment, or none, falls back to the default back handling.
        val f = supportFragmentManager.findFragmentById(R.id.rlContentContainer)
        if (f != null && (f is PromotionListHolderFragment || f is ProfileFragmentNew ||
                f is ProfileNotAuthorizedFragment)) {
            finish()
        } else if (f is SinglePromotionFragment) {
            showPromotionsFragment()
        } else {
            super.onBackPressed()
        }
    }

    //endregion Utils
    //------------------------------------------------------------------------------------------------------------------

    companion object {

        const val LAUNCH_INSTRUCTIONS = "LAUNCH_INSTRUCTIONS"
        const val SHOW_ADULT_KEY = "SHOW_ADULT_KEY"

        /**
         * Tab indices used by openTab and enableTab.
         */
        const val TAB_PROMOTIONS = 0
        const val TAB_QR = 1
        const val TAB_PROFILE = 2

        const val KEY_PROMOTION_ID = "key_promotion_id"
        const val KEY_BANNER_ID = "key_banner_id"
        const val KEY_CATALOG_ID = "key_catalog_id"

        /**
         * Request code for the scanner; the QR result codes are separate values defined by
         * QrScannerActivity.
         */
        const val RESULT_QR = 101
        /**
         * Request codes for the notification explaining screen, one per success message.
         */
        const val REQUEST_NOTIFICATION_QR_SCAN = 456
        const val REQUEST_NOTIFICATION_QR_FORM = 725
    }
}
