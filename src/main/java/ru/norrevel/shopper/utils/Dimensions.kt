package ru.norrevel.shopper.utils

import android.content.Context
import android.content.res.Resources

/**
 * Pixels for this many dp at the screen's density, e.g. 16.getDp() at density 2.75 gives 44.
 */
fun Int.getDp(): Int = Math.round(this * Resources.getSystem().displayMetrics.density)

/**
 * Pixels for [dp] at this context's density.
 */
fun Context.getDp(dp: Int): Int = Math.round(dp * resources.displayMetrics.density)
