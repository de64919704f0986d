/*
 * Inline extension forwarding to RxViewPager.pageSelections, emitting selected page indices.
 */
package com.jakewharton.rxbinding.support.v4.view

import android.support.v4.view.ViewPager
import rx.Observable

inline fun ViewPager.pageSelections(): Observable<Int>
        = RxViewPager.pageSelections(this)
