/*
 * Kotlin extension functions that pass a Toolbar on to the RxToolbar bindings.
 */
package com.jakewharton.rxbinding.support.v7.widget

import android.support.v7.widget.Toolbar
import android.view.MenuItem
import kotlin.Unit
import rx.Observable

fun Toolbar.itemClicks(): Observable<MenuItem> = RxToolbar.itemClicks(this)

/**
 * Each navigation click value is replaced with Kotlin's Unit.
 */
fun Toolbar.navigationClicks(): Observable<Unit> = RxToolbar.navigationClicks(this).map { Unit }
