/*
 * Holds logging, API-level checks, the app version name and the stored token. The CommonExt object
 * forwards each call so that Java code can reach these functions as statics.
 */
package extensions

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.orhanobut.logger.Logger

import ru.norrevel.shopper.impl.App

/**
 *  Здесь все что невозможно включить в другие extensions
 */

fun log(mess: String, tag: String = "myLogs") {
    if (isLogsEnabled()) {
        Log.d(tag, mess)
        Logger.d(mess)
    }
}

fun logd(obj: Any, mess: String? = "") {
    Log.d("-=-", "$obj: $mess")
}

fun logdt(obj: Any, tag: String?, mess: String? = "") {
    Log.d(obj.javaClass.simpleName, "$tag: $mess")
}

fun isLogsEnabled() = !"prod".startsWith("prod")

fun hasLollipop() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP

/**
 * Runs func only on API 21 (Lollipop) or newer.
 */
fun hasLollipop(func: () -> Unit) {
    if (hasLollipop()) func()
}

/**
 * Returns the manifest versionName, or null after printing the stack trace when the package lookup
 * fails.
 */
fun Context.getAppBuildVersion() = try {
    packageManager.getPackageInfo(packageName, 0).versionName
} catch (e: PackageManager.NameNotFoundException) {
    e.printStackTrace()
    null
}

fun getToken() = App.instance.settingsProvider.token
/**
 * Turns a missing token into an empty string so callers always get a non-null value.
 */
fun getSafeToken() = App.instance.settingsProvider.token ?: ""

/**
 * The same functions under the name CommonExt, as callers write them (CommonExt.log(..),
 * CommonExt.getSafeToken(), CommonExt.safeToken) from Kotlin and Java.
 */
object CommonExt {
    /**
     * JvmStatic exposes each function as a static on CommonExt for Java, and JvmOverloads adds
     * variants that leave out trailing defaulted arguments.
     */
    @JvmStatic
    @JvmOverloads
    fun log(mess: String, tag: String = "myLogs") = extensions.log(mess, tag)

    @JvmStatic
    @JvmOverloads
    fun logd(obj: Any, mess: String? = "") = extensions.logd(obj, mess)

    @JvmStatic
    @JvmOverloads
    fun logdt(obj: Any, tag: String?, mess: String? = "") = extensions.logdt(obj, tag, mess)

    @JvmStatic
    fun getToken() = extensions.getToken()

    @JvmStatic
    fun getSafeToken() = extensions.getSafeToken()

    /**
     * These getters have no JvmStatic, so Java reaches them through CommonExt.INSTANCE as
     * tokenValue() and safeTokenValue().
     */
    val token: String?
        @JvmName("tokenValue") get() = getToken()

    val safeToken: String
        @JvmName("safeTokenValue") get() = getSafeToken()
}
