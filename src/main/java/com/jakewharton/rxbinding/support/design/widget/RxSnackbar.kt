/*
 * Inline extension forwarding to RxSnackbar.dismisses, an Observable of Int dismiss events.
 */
package com.jakewharton.rxbinding.support.design.widget

import android.support.design.widget.Snackbar
import rx.Observable

inline fun Snackbar.dismisses(): Observable<Int>
        = RxSnackbar.dismisses(this)
