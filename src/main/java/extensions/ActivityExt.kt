/*
 * Wraps fragment swaps, soft-keyboard control and snackbars as activity extensions. Fragment swaps
 * go through the support fragment manager. The snackbar and keyboard helpers use the activity's
 * content root view when no view is passed. The no-internet helper shows a snackbar and then hides
 * the keyboard.
 */
package extensions

import android.app.Activity
import android.support.annotation.IdRes
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager

import ru.norrevel.shopper.R

/**
 * Commits even after the activity has saved its state, so the swap can be lost on restore. The
 * default tag, the fragment's simple class name, lets the fragment be found by tag later.
 */
fun AppCompatActivity.replaceFragment(@IdRes id: Int, frag: Fragment, tag: String? = frag.javaClass.simpleName) {
    supportFragmentManager.beginTransaction()
            .replace(id, frag, tag)
            .commitAllowingStateLoss()
}

/**
 * Works like replaceFragment, but records the swap on the back stack so Back brings back the
 * previous fragment.
 */
fun AppCompatActivity.replaceFragmentWithBackStack(@IdRes id: Int, frag: Fragment, tag: String? = frag.javaClass.simpleName) {
    supportFragmentManager.beginTransaction()
            .replace(id, frag, tag)
            .addToBackStack(null)
            .commitAllowingStateLoss()
}

fun AppCompatActivity.hideKeyboard(view: View) {
    (getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun Activity.showSnack(text: String, view: View = findViewById(android.R.id.content)) {
    Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
}

fun Activity.showSnackNoInternet(view: View = findViewById(android.R.id.content)) {
    val str = getString(R.string.err_unknown_host)
    showSnack(str, view)
    hideKeyboard()
}

fun Activity.hideKeyboard(view: View = findViewById(android.R.id.content)) {
    (getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun Activity.openKeyboard(view: View? = findViewById(android.R.id.content)) {
    val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The view is made focusable first so that requestFocus can succeed; a null view makes the
    // whole call do nothing.
    view?.isFocusable = true
    view?.isFocusableInTouchMode = true
    view?.requestFocus()
    // Show the keyboard after a short delay so the view has time to take focus
    view?.postDelayed({ imm.showSoftInput(view, 0) }, 200)
}
