/*
 * Inline Kotlin extension exposing NavigationView item selections as an Observable via
 * RxNavigationView.
 */
package com.jakewharton.rxbinding.support.design.widget

import android.support.design.widget.NavigationView
import android.view.MenuItem
import rx.Observable

inline fun NavigationView.itemSelections(): Observable<MenuItem>
        = RxNavigationView.itemSelections(this)
