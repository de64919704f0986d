/*
 * A dialog fragment that asks the user to rate the app, with rate, later and no-thanks buttons.
 * onCreateDialog drops the title bar and onCreateView inflates the layout. onViewCreated routes
 * all three buttons through one handler that dispatches on view id. Rating opens the store page.
 * Rating and declining both stop launch-count tracking in the settings, and every choice dismisses
 * the dialog.
 */
package dialogs

import android.app.Dialog
import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import extensions.onClick
import instruments.SettingsProvider
import ru.norrevel.shopper.BuildConfig
import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App
import ui.views.AvenirNextRegularButton

class RateUsDialogFrag : DialogFragment() {

    /**
     * Read once from App.instance when the fragment is constructed.
     */
    internal val settings: SettingsProvider = App.instance.settingsProvider

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before the dialog's content is set, so it is done
        // here rather than after the view is created.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        var rootView = inflater.inflate(R.layout.dialog_rate_ue, container, false)

        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses getView(), which returns the view just inflated in onCreateView, instead of the
        // nullable view parameter.
        setupMultipleOnClick( getView().findViewById<View>(R.id.btnRate) as AvenirNextRegularButton,
                getView().findViewById<View>(R.id.btnLater) as AvenirNextRegularButton,
                getView().findViewById<View>(R.id.btnNoThanks) as AvenirNextRegularButton)
    }

    companion object {
        const val MARKET_URL_SHORT = "market://details?id="
        const val MARKET_URL_FULL = "https://play.google.com/store/apps/details?id="
    }

    /**
     * Any id other than the three buttons throws, so only views passed to setupMultipleOnClick
     * should reach this method.
     */
    fun doOnClicked(v: View) {
        when (v.id) {
            R.id.btnRate -> goToMarket()
            R.id.btnLater -> remindLater()
            R.id.btnNoThanks -> remindNeverGoAway()
            else -> throw IllegalArgumentException("Bad Id, check your params !")
        }
    }

    private fun setupMultipleOnClick(vararg v: View) {
        for (view in v) {
            view onClick { doOnClicked(it) }
        }
    }

    private fun getRatingIntent(): Intent {
        var marketStr = MARKET_URL_SHORT + BuildConfig.APPLICATION_ID
        var marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(marketStr))
        return marketIntent
    }

    /**
     * The market: scheme is tried first. If no activity handles it, the web store URL is used
     * instead. The finally block stops tracking and dismisses the dialog even if the fallback also
     * throws.
     */
    private fun goToMarket() {
        try {
            startActivity(getRatingIntent())
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL_FULL + BuildConfig.APPLICATION_ID)))
        } finally {
            settings.stopTrackLaunchesCount()
            dialog.dismiss()
        }
    }

    /**
     * Only dismisses; launch counting is left running.
     */
    private fun remindLater() {
        dialog.dismiss()
    }

    /**
     * Unlike remindLater, this stops launch counting before dismissing, the same as after a
     * rating.
     */
    private fun remindNeverGoAway() {
        settings.stopTrackLaunchesCount()
        dialog.dismiss()
    }

}
