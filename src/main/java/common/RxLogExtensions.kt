/*
 * Wraps static helpers as RxJava extension functions. Each one only forwards its receiver and
 * arguments, so its behaviour, threading and error handling are those of the helper.
 */
package common

import app.storage.ObservableExtensionsKt
import app.storage.ResponseLogKt
import io.reactivex.Observable
import io.reactivex.Single
import logging.Logger

/**
 * Kotlin forms of the static helpers in ResponseLogKt and ObservableExtensionsKt.
 */
fun <T> Single<T>.logOnError(logger: Logger, actionAndResource: String): Single<T> =
    ResponseLogKt.logErrors(this, logger, actionAndResource)

/**
 * func builds the log message from the emitted value.
 */
fun <T> Single<T>.logOnSuccess(logger: Logger, func: (T) -> String): Single<T> =
    ResponseLogKt.logOnSuccess(this, logger, func)

/**
 * Pairs every item with the one before it.
 */
fun <T> Observable<T>.pairwise(): Observable<Pair<T, T>> = ObservableExtensionsKt.withPrevious(this)
