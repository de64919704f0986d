/*
 * Inline extension on any View forwarding to RxSwipeDismissBehavior.dismisses for swipe
 * dismissals.
 */
package com.jakewharton.rxbinding.support.design.widget

import android.view.View
import rx.Observable

inline fun View.dismisses(): Observable<View>
        = RxSwipeDismissBehavior.dismisses(this)
