/*
 * Context helpers for theme colors, toasts, inflation, compat resources, dialogs, connectivity, dp
 * conversion and device matching, plus a SettingsProvider factory. The JvmName lets Java call them
 * as static methods of ContextExtensions, passing the context as the first argument.
 */
@file:JvmName("ContextExtensions")

package extensions

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.support.annotation.AttrRes
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.LayoutRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import instruments.SettingsProvider

import ru.norrevel.shopper.R

fun Context.getColorFromAttrs(@AttrRes resId: Int): Int {
    val value = TypedValue()
    // With resolveRefs set to true, an attribute that points at a color resource is followed to
    // its value, so data holds the packed color int.
    theme.resolveAttribute(resId, value, true)
    return value.data
}

fun Context.toastSH(text: CharSequence) {
    // Posted to the main looper, so it can be called from a background thread; toastLN and toast
    // show the toast directly.
    Handler(mainLooper).post { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
}

fun Context.toastLN(text: CharSequence) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

fun Context.toast(res: Int) {
    Toast.makeText(this, this.getString(res), Toast.LENGTH_SHORT).show()
}

fun Context.inflate(@LayoutRes resId: Int): View = LayoutInflater.from(this).inflate(resId, null, false)

fun Context.sharedPrefs() = SettingsProvider(this)

fun Context.getCompatColor(@ColorRes resId: Int) = ContextCompat.getColor(this, resId)
fun Context.getCompatDrawable(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(this, resId)

/**
 * Returns the builder without showing it, so the caller must call show. Clicking the inflated root
 * view hands the builder to viewClickListener; with no layout, no listener is set.
 */
fun Context.showSimpleDialog(@LayoutRes resId: Int? = null, cancelable: Boolean = true, viewClickListener: (b: AlertDialog.Builder) -> Unit): AlertDialog.Builder {
    val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
    resId?.let {
        val v = LayoutInflater.from(this).inflate(it, null)
        builder.setView(v)
        ViewExt.onClick(v) { viewClickListener(builder) }
    }
    builder.setCancelable(cancelable)

    return builder
}

@JvmOverloads
fun Context.showSimpleDialog(mess: String, onOkClick: (() -> Unit)? = null): AlertDialog {
    val dialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.ShowErrorAlertDialog_Title)
            .setMessage(mess).setPositiveButton("OK") { d, i ->
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    onOkClick?.invoke()
                    d.dismiss()
                }
            }.show()
    return dialog
}

fun Context.isOnline(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = cm.activeNetworkInfo
    // When there is no active network, activeNetworkInfo is null and the result is false.
    return activeNetwork != null && activeNetwork.isConnectedOrConnecting
}

fun Context.dpToPx(dps: Int): Int {
    val scale = this.resources.getDisplayMetrics().density
    // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25, which becomes 26.
    return Math.round(dps.toFloat() * scale)
}

fun Context.getDrawableFromVector(res: Int) = ContextCompat.getDrawable(this, res)

fun Context.isDeviseOneOf(vararg devicesNames : String?):Boolean {
    val id = Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.DEVICE
    // Each non-null name is lowercased, stripped of spaces and matched as a substring of the
    // lowercased build fields, so "Galaxy S8" is searched for as "galaxys8". Passing no names
    // gives false.
    devicesNames.forEach { if (it != null && id.toLowerCase().contains(it.toLowerCase().replace(" ", ""))) return true }
    return false
}
