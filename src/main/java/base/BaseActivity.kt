/*
 * Abstract activity base that tints the back arrow, reports its creation and destruction to the
 * App singleton, and owns an Rx CompositeSubscription that presenters fill through
 * manageSubscription and that onDestroy clears. It also offers status-bar and window-flag helpers,
 * progress and message display, server-error text mapping against the networkErrors string array,
 * a logout that clears social SDK sessions and stored credentials, and cached typefaces. onCreate
 * calls setupToolbar before setting the up indicator, so an action bar installed there gets the
 * tinted arrow.
 */
package base

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import base.mvp.IBaseActivity
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.vk.sdk.VKSdk
import de.greenrobot.event.Subscribe
import extensions.CommonExt
import extensions.getDrawableFromVector
import extensions.showSimpleDialog
import extensions.ViewExt
import java.io.IOException
import network.error_handle.NetworkErrorHandle
import network.error_handle.ServerErrorResponse
import okhttp3.ResponseBody
import ru.ok.android.sdk.Odnoklassniki
import ru.norrevel.shopper.R
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.impl.AppEvent
import ru.norrevel.shopper.utils.FontCache
import rx.Subscription
import rx.subscriptions.CompositeSubscription
import utils.DeviceDataProvider
import utils.PushNotificationManager

abstract class BaseActivity : AppCompatActivity(), IBaseActivity {

    companion object {
        var MY_LOGS = "myLogs"
            private set
    }

    /**
     * Runs in the constructor, so vector drawables from resources are enabled before onCreate
     * inflates any layout.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    /**
     * Lazy because resources are only usable once the context is attached; each entry is expected
     * as "match;replacement".
     */
    val networkErrors: Array<String> by lazy {
        resources.getStringArray(R.array.networkErrors)
    }
    protected var finishedOnCreate: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setupToolbar()
        val arrowBack =
                getDrawableFromVector(R.drawable.ic_arrow_back_black_24dp)
        // If the vector cannot be loaded, the default up indicator is left unchanged.
        if (arrowBack != null) {
            arrowBack.setColorFilter(ContextCompat.getColor(this, R.color.blue_bayoux), PorterDuff.Mode.SRC_ATOP)
            supportActionBar?.setHomeAsUpIndicator(arrowBack)
        }
        App.instance.onActivityCreate(this)
        CommonExt.log(javaClass.canonicalName)
    }

    /**
     * getIdentifier returns 0 when the system dimen is missing, which yields a height of 0; the
     * JvmName keeps this getter from clashing with getStatusBarHeight below.
     */
    val statusBarHeight: Int
        @JvmName("statusBarHeightValue") get() {
            return resources.getIdentifier("status_bar_height", "dimen", "android").let {
                if(it>0) {
                    resources.getDimensionPixelSize(it)
                }
                else {
                    0
                }
            }
        }

    /**
     * The getter form that Kotlin and Java callers write.
     */
    fun getStatusBarHeight(): Int = statusBarHeight

    /**
     * Null until the first call, so the first call always applies its flags.
     */
    private var prevResult: Boolean? = null

    /**
     * Does nothing below API 23 and skips repeat calls with the same value; dark icons replace
     * every system-UI flag on the content view with only the light-status-bar flag.
     */
    fun showToolbarWithDarkIcons(asDarkIcons: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //сохраняем предыдущее значение, чтобы не вызывать постоянно
            prevResult?.let { prev ->
                if (prev == asDarkIcons) return //ранее значение уже было изменено
                else prevResult = asDarkIcons
            } ?: run { prevResult = asDarkIcons }

            val contentView: View = findViewById<View>(android.R.id.content)!!

            if(!asDarkIcons) {
                // The xor runs only when the flag is set, so it always clears it and never turns
                // it on.
                if((contentView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                    contentView.setSystemUiVisibility(contentView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            } else {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }
    }

    open protected fun setupToolbar(){}

    /**
     * Signs out of the VK, Facebook and Odnoklassniki SDKs and the device and push managers,
     * clears the stored profile, city and credentials, then logs an analytics event.
     */
    override fun logOutAndShowProfileFragment() {
        val provider = App.instance.settingsProvider
        VKSdk.logout()
        LoginManager.getInstance().logOut()
        Odnoklassniki.instance.clearTokens()
        DeviceDataProvider.INSTANCE.logout()
        PushNotificationManager.INSTANCE.logout()
        provider.profile = null
        provider.storeCity(null)
        provider.clearAuthCredentials()
        App.trackEvent(R.string.mytracker_analytic_logout)
    }

    /**
     * API 19–20 gets a translucent status bar; from API 19 content is laid out under the status
     * bar, and from API 21 translucency is cleared and the bar painted transparent instead.
     */
    fun manageUIFlags(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = window
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = uiOptions
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Changes take effect only when the attributes are assigned back; for example, clearing bits
     * 0x4 from flags 0x6 leaves 0x2.
     */
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val win = window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * An unsubscribed CompositeSubscription immediately unsubscribes anything added to it, so the
     * getter swaps in a fresh one in that case.
     */
    private var _compoSub: CompositeSubscription = CompositeSubscription()

    protected val compoSub: CompositeSubscription
        get() {
            if (_compoSub.isUnsubscribed) {
                _compoSub = CompositeSubscription()
            }
            return _compoSub
        }

    protected fun manageSub(s: Subscription) {
        compoSub.add(s)
    }

    override fun onDestroy() {
        App.instance.onActivityDestroy(this)
        // clear() unsubscribes everything added but does not mark the composite unsubscribed.
        compoSub.clear()
        super.onDestroy()
    }

    override fun manageSubscription(s: Subscription) {
        manageSub(s)
    }

    /**
     * CompositeSubscription.remove also unsubscribes the removed subscription.
     */
    override fun removeSubscription(s: Subscription) {
        compoSub.remove(s)
    }

    override fun hideProgress() {
        // Screens without a progress_bar_container silently skip the animation.
        val view: View? = findViewById(R.id.progress_bar_container)
        if (view != null) {
            ViewExt.hideAnim(view)
        }
    }

    override fun showProgress() {
        val view: View? = findViewById(R.id.progress_bar_container)
        if (view != null) {
            ViewExt.showAnim(view)
        }
    }

    override fun showMessage(mess: CharSequence) {
        // Skips showing a dialog on a window that is already closing.
        if(!isFinishing)
            showSimpleDialog(mess.toString())
    }

    protected fun toast(text: CharSequence) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    protected fun toastLng(text: CharSequence) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    fun toastLng(@StringRes resId: Int){
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
    }

    /**
     * Newlines are removed and double spaces collapsed in one pass before parsing, so four spaces
     * become two; any parse exception yields null.
     */
    protected fun handleResponseFailureAsObject(errorString: String?): ServerErrorResponse? {
        var errorObj: ServerErrorResponse? = null
        try {
            val gson = Gson()
            val str = errorString?.replace("\n", "")?.replace("  ", " ")
            errorObj = gson.fromJson<ServerErrorResponse>(str, ServerErrorResponse::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return errorObj
    }

    /**
     * The message starts as the raw body, and the first networkErrors entry whose match text
     * occurs replaces it whole. For example, "timeout;Try later" turns a body containing "timeout"
     * into "Try later". Entries such as "x;" split into one part and are skipped. If reading the
     * body throws IOException, nothing is shown.
     */
    protected fun handleResponseFailure(errorBody: ResponseBody?) {
        try {
            var error = "Ошибка API: " + (errorBody?.string() ?: "null")
            for (errorStr in networkErrors) {
                val errorSplited = errorStr.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (errorSplited.size == 2 && error.contains(errorSplited[0])) {
                    error = errorSplited[1]
                    break
                }
            }
            App.instance.ShowError(this, error)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    protected open fun handleError(error: Throwable){
        // Rx error callbacks may arrive off the main thread, so handling is posted to the UI
        // thread.
        runOnUiThread {
            try {
                NetworkErrorHandle.handleFailure(this, error)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * EventBus subscriber that does nothing by default; subclasses override it to react to
     * AppEvent.
     */
    @Subscribe
    open fun onEvent(event: AppEvent) {
    }

    /**
     * Fonts come from FontCache by asset path and may be null.
     */
    fun getBoldTypeface(): Typeface? = FontCache.getFontFromCache(assets, "fonts/avenir_nex_demi_bold.ttf")

    fun getMediumTypeface(): Typeface? = FontCache.getFontFromCache(assets, "fonts/avenir_next_medium.ttf")

    fun getRegularTypeface(): Typeface? = FontCache.getFontFromCache(assets, "fonts/avenir_next_regular.ttf")

}
