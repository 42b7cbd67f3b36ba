/*
 * Extension functions that make each RxJava 3 stream type deliver its downstream signals on the
 * Android main thread through observeOn.
 */
package com.pelrafen.axxon_face.utils.rx

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Only operators and subscribers after this call move to the main thread; upstream work keeps its
 * own scheduler.
 */
fun <T> Observable<T>.observeOnUiThread(): Observable<T> =
    observeOn(AndroidSchedulers.mainThread())

fun <T> Single<T>.observeOnUiThread(): Single<T> =
    observeOn(AndroidSchedulers.mainThread())

fun <T> Maybe<T>.observeOnUiThread(): Maybe<T> =
    observeOn(AndroidSchedulers.mainThread())

fun <T> Flowable<T>.observeOnUiThread(): Flowable<T> =
    observeOn(AndroidSchedulers.mainThread())

fun Completable.observeOnUiThread(): Completable =
    observeOn(AndroidSchedulers.mainThread())
