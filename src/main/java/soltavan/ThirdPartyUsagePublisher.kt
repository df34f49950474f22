/*
 * Uploads stored third-party usage records whenever the device has a network connection.
 * publishOnConnectivity turns network status into a boolean and ignores repeats. It starts
 * publishPendingUsages on connect and cancels it on disconnect. Each usage is sent on its own: the
 * row is deleted after success or after a client HTTP error, and other errors are swallowed so the
 * row stays for a later pass. An oversized-blob read error wipes the table and ends the read
 * quietly.
 */
package soltavan

import android.database.sqlite.SQLiteBlobTooBigException
import app.storage.isClientError
import app.storage.logSingleList
import com.permutive.android.thirdparty.api.SoltaVanApi
import com.permutive.android.thirdparty.api.model.SoltaVanUsageBody
import dao.ThirdPartyDbStore
import entity.UsageEntity
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import logging.Logger
import network.NetworkConnectivityProvider
import network.NetworkErrorHandler
import retrofit2.HttpException

internal class ThirdPartyUsagePublisher(
    private val api: SoltaVanApi,
    private val dao: ThirdPartyDbStore,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {

    private fun publishPendingUsages(): Completable =
        dao.getUsages()
            .doOnError {
                // The table is cleared on SQLiteBlobTooBigException, and the next operator turns
                // that error into an empty stream. Any other read error still fails the outer
                // Completable.
                when (it) {
                    is SQLiteBlobTooBigException -> dao.deleteAll()
                }
            }
            .onErrorResumeNext { throwable: Throwable ->
                when (throwable) {
                    is SQLiteBlobTooBigException -> Flowable.empty()
                    else -> Flowable.error(throwable)
                }
            }
            .filter { it.isNotEmpty() }
            .logSingleList(logger, "Attempting to publish usages")
            .flatMapCompletable { usages ->
                Observable.fromIterable(usages).flatMapCompletable {
                    // Usages are published concurrently. Because each publish swallows its own
                    // errors, one failure does not stop the rest.
                    publishSingleUsage(it)
                }
            }

    /**
     * toSingleDefault(true) wraps the upload in a Single so the Single-based default error
     * handling can be composed; ignoreElement then turns it back into a Completable.
     */
    private fun publishSingleUsage(usage: UsageEntity) =
        Single.fromCallable { usage.toUsageBody() }
            .flatMapCompletable(api::reportUsage)
            .toSingleDefault(true)
            .compose(networkErrorHandler.applyDefaultObservableErrorHandling())
            .ignoreElement()
            .doOnError { throwable ->
                if (throwable is HttpException && throwable.code().isClientError) {
                    dao.delete(usage) // Don't try again after a client error
                }
            }
            .doOnComplete {
                // The row is removed only after the upload and the default error handling both
                // complete.
                dao.delete(usage)
            }
            .compose(networkErrorHandler.applyObservableErrorHandling(false) {
                "Error publishing tpd usage: $usage"
            })
            .onErrorComplete() // Ignores all errors

    fun publishOnConnectivity(): Completable =
        networkConnectivityProvider
            .networkStatus()
            .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .distinctUntilChanged()
            .switchMapCompletable { hasConnection ->
                if (hasConnection) {
                    publishPendingUsages()
                } else {
                    // While offline, never() keeps the switch idle; the next connected status
                    // disposes it and starts a fresh publish pass.
                    Completable.never()
                }
            }

    companion object {
        /**
         * Only sessionId, timestamp and usageData from the entity are sent in the request body.
         */
        private fun UsageEntity.toUsageBody() = SoltaVanUsageBody(
            sessionId,
            timestamp,
            usageData
        )
    }
}
