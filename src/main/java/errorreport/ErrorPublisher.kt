/*
 * Uploads stored errors and records which ones need no further attempt. publishErrors follows
 * connectivity. Each time the device comes online, it runs publishPendingErrors, which passes
 * every unpublished row to publishSingleError. That method sends one body and marks the row
 * published through the dao. The dao's published flag is therefore the only state carried from one
 * attempt to the next.
 */
package errorreport

import app.storage.isClientError
import app.storage.logSingleList
import com.permutive.android.errorreporting.api.ErrorApi
import com.permutive.android.errorreporting.api.model.ErrorBody
import db.ErrorDbStore
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import logging.Logger
import model.ErrorEntity
import network.NetworkConnectivityProvider
import network.NetworkErrorHandler
import retrofit2.HttpException

/**
 * Sends stored errors to the API whenever the device has connectivity. A sent error is marked
 * published and kept; ErrorReporter removes rows once they are out of its window.
 */
internal class ErrorPublisher(
    private val api: ErrorApi,
    private val dao: ErrorDbStore,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {

    /**
     * An empty list causes no logging and no requests. flatMapCompletable starts every request
     * without waiting for the others, so one slow error does not hold back the rest.
     */
    private fun publishPendingErrors(): Completable =
        dao.unpublishedErrors()
            .filter { it.isNotEmpty() }
            .logSingleList(logger, "Attempting to publish errors")
            .flatMapCompletable { errors ->
                // Each error is published on its own; publishSingleError never fails.
                Observable.fromIterable(errors).flatMapCompletable { publishSingleError(it) }
            }

    /**
     * An error is marked published after success or a client error. Any other failure leaves it
     * for a later attempt.
     */
    private fun publishSingleError(error: ErrorEntity) =
        Single.fromCallable { error.toErrorBody() }
            .flatMapCompletable(api::reportError)
            .toSingleDefault(true)
            .compose(networkErrorHandler.applyDefaultObservableErrorHandling())
            .ignoreElement()
            .doOnError { throwable ->
                if (throwable is HttpException && throwable.code().isClientError) {
                    // A client error means the body itself was rejected, and sending it again
                    // cannot help. Any other failure leaves published false, so the row is read
                    // again the next time the device is online.
                    dao.markPublished(error.id)
                }
            }
            .doOnComplete {
                // Reached only after reportError completed and the default handling let the result
                // through.
                dao.markPublished(error.id)
            }
            .compose(networkErrorHandler.applyObservableErrorHandling(false) {
                "Error publishing error: ${error.id}"
            })
            .onErrorComplete()

    /**
     * Losing the connection cancels publishing in progress; while offline the stream stays open.
     */
    fun publishErrors(): Completable =
        networkConnectivityProvider
            .networkStatus()
            .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .distinctUntilChanged()
            .switchMapCompletable { hasConnection ->
                if (hasConnection) {
                    // Reads the unpublished rows afresh on every change from offline to online.
                    // distinctUntilChanged keeps a repeated CONNECTED from starting a second
                    // round. Going offline disposes this round and cancels its requests that are
                    // still running.
                    publishPendingErrors()
                } else {
                    Completable.never()
                }
            }

    companion object {
        /**
         * Passes the arguments by position, so their order must match ErrorBody's parameters. The
         * row's id and published flag stay local to the table.
         */
        private fun ErrorEntity.toErrorBody() = ErrorBody(
            timestamp,
            userId,
            hostApp,
            device,
            scriptVersion,
            message,
            stackTrace,
            sdkVersion,
            userAgent
        )
    }
}
