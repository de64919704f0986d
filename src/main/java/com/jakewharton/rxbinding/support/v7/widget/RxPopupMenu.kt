/*
 * Kotlin extension functions that pass a PopupMenu on to the RxPopupMenu bindings.
 */
package com.jakewharton.rxbinding.support.v7.widget

import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import kotlin.Unit
import rx.Observable

fun PopupMenu.itemClicks(): Observable<MenuItem> = RxPopupMenu.itemClicks(this)

/**
 * Each emitted value is replaced with Kotlin's Unit.
 */
fun PopupMenu.dismisses(): Observable<Unit> = RxPopupMenu.dismisses(this).map { Unit }
