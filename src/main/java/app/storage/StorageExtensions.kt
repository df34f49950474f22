/*
 * Thin extension wrappers, so Kotlin callers can write code.isClientError or
 * flowable.logSingleList(...) instead of calling the static helpers.
 */
package app.storage

import io.reactivex.Flowable
import logging.Logger

/**
 * Kotlin forms of the static helpers in ResponseLogKt and ObservableExtensionsKt.
 */
val Int.isClientError: Boolean
    get() = ResponseLogKt.isClientError(this)

fun <T> Flowable<List<T>>.logSingleList(logger: Logger, header: String): Flowable<List<T>> =
    ObservableExtensionsKt.logSingleList(this, logger, header)
