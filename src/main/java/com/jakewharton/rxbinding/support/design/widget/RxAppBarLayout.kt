/*
 * Inline extension forwarding to RxAppBarLayout.offsetChanges, an Int offset Observable.
 */
package com.jakewharton.rxbinding.support.design.widget

import android.support.design.widget.AppBarLayout
import rx.Observable

inline fun AppBarLayout.offsetChanges(): Observable<Int>
        = RxAppBarLayout.offsetChanges(this)
