/*
 * Kotlin extension that passes an ActionMenuView on to RxActionMenuView.itemClicks.
 */
package com.jakewharton.rxbinding.support.v7.widget

import android.support.v7.widget.ActionMenuView
import android.view.MenuItem
import rx.Observable

fun ActionMenuView.itemClicks(): Observable<MenuItem> = RxActionMenuView.itemClicks(this)
