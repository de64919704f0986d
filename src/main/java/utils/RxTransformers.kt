/*
 * Wraps RxJava Observable and Single streams so a view shows progress on subscription and hides it
 * on termination, with results delivered on the Android main thread.
 */
package utils

import base.mvp.BaseMvpView
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers

fun <U> Observable<U>.attachProgressTransformer(view: BaseMvpView) =
        this.compose { o: Observable<U> -> o.observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showProgress() }
                .doOnTerminate { view.hideProgress() } }


/**
 * The Single variant hides progress only after the terminal event has reached subscribers.
 */
fun <U> Single<U>.attachProgressTransformer(view: BaseMvpView) =
        this.compose { o: Single<U> -> o.observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showProgress() }
                .doAfterTerminate { view.hideProgress() } }
