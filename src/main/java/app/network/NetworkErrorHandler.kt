/*
 * Provides RxJava transformers that log failures of network calls and can retry them. Every
 * failure passes through handleError first, on each attempt. With retry on, retryWhenConnected
 * decides for each error whether to fail for good or to wait out a growing delay and then a live
 * connection before resubscribing. The attempt counter spans the whole subscription, so delays
 * keep growing across successive failures.
 */
package app.network

import app.storage.ErrorMappingKt
import app.storage.ResponseLogKt
import com.permutive.android.common.model.RequestError
import com.squareup.moshi.JsonAdapter
import errorreport.AppInfoProvider
import io.reactivex.CompletableTransformer
import io.reactivex.Flowable
import io.reactivex.SingleTransformer
import logging.Logger
import network.NetworkConnectivityProvider
import okhttp3.ResponseBody.Companion.asResponseBody
import org.reactivestreams.Publisher
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * Network errors (I/O and HTTP) are logged as warnings, HTTP ones as the RequestError of their
 * body; any other error is logged and reported. With retryAndBackoff, I/O errors and HTTP errors
 * other than 4xx are retried once connected, after a delay that doubles from one second up to
 * syncIntervalMs.
 */
class NetworkErrorHandler(
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val logger: Logger,
    private val errorReporter: AppInfoProvider,
    private val syncIntervalMs: Long
) : network.NetworkErrorHandler {

    /**
     * Logging runs before retryWhen sees the error, so each failed attempt is logged even when it
     * is then retried.
     */
    override fun <T> applyCompletableErrorHandling(
        retryAndBackoff: Boolean,
        errorMessageFunc: () -> String
    ): SingleTransformer<T, T> = SingleTransformer { upstream ->
        val handled = upstream.doOnError { handleError(it, errorMessageFunc) }
        if (retryAndBackoff) handled.retryWhen(::retryWhenConnected) else handled
    }

    /**
     * Retries with backoff and logs under one fixed generic message.
     */
    override fun <T> applyDefaultObservableErrorHandling(): SingleTransformer<T, T> =
        applyCompletableErrorHandling(true, DefaultErrorMessage)

    override fun applyObservableErrorHandling(
        retryAndBackoff: Boolean,
        errorMessageFunc: () -> String
    ): CompletableTransformer = CompletableTransformer { upstream ->
        val handled = upstream.doOnError { handleError(it, errorMessageFunc) }
        if (retryAndBackoff) handled.retryWhen(::retryWhenConnected) else handled
    }

    private fun handleError(throwable: Throwable, errorMessageFunc: () -> String) {
        // Only errors that are neither HTTP nor I/O reach the error reporter. The message lambda
        // is evaluated directly for the reporter, while the logger receives it unevaluated.
        when (throwable) {
            is HttpException -> logger.warn(throwable.toRequestError(), errorMessageFunc)
            is IOException -> logger.warn(throwable, errorMessageFunc)
            else -> {
                logger.error(throwable, errorMessageFunc)
                errorReporter.report(errorMessageFunc.invoke(), throwable)
            }
        }
    }

    /**
     * Maps through a copy of the error body, so the body stays unread for the callers downstream.
     */
    private fun HttpException.toRequestError(): Throwable {
        // Without a response or an error body, the exception is logged as it is. Requesting
        // Long.MAX_VALUE loads the whole body into the source's buffer before that buffer is
        // cloned.
        val response = response() ?: return this
        val body = response.errorBody() ?: return this
        val source = body.source()
        source.request(Long.MAX_VALUE)
        val copy = source.buffer.clone().asResponseBody(body.contentType(), body.contentLength())
        return ErrorMappingKt.toPermutiveError(HttpException(Response.error<Any>(copy, response.raw())), errorAdapter)
    }

    /**
     * Pairs each error with its attempt index, starting at 0. A non-retryable error ends the
     * retries with that error. A retryable one resubscribes once the timer and the first connected
     * status have both emitted.
     */
    private fun retryWhenConnected(errors: Flowable<Throwable>): Publisher<*> =
        errors.zipWith(Flowable.range(0, Int.MAX_VALUE)) { error, attempt -> Pair(error, attempt) }
            .concatMap { (error, attempt) ->
                if (error.isRetryable()) {
                    Flowable.timer(backoffMillis(attempt), TimeUnit.MILLISECONDS)
                        .concatMap { waitForConnection() }
                } else {
                    Flowable.error(error)
                }
            }

    private fun waitForConnection(): Flowable<NetworkConnectivityProvider.Status> =
        networkConnectivityProvider.networkStatus()
            .filter { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .firstElement()
            .toFlowable()

    /**
     * The delay is 1000 * 2^attempt ms, capped at syncIntervalMs. With a 10000 ms interval, the
     * attempts wait 1000, 2000, 4000 and 8000 ms, then 10000 ms from then on. The value is
     * computed in doubles, so large attempts saturate at the cap instead of overflowing.
     */
    private fun backoffMillis(attempt: Int): Long =
        min(INITIAL_BACKOFF_MS * 2.0.pow(attempt), syncIntervalMs.toDouble()).toLong()

    private fun Throwable.isRetryable(): Boolean =
        this is IOException || (this is HttpException && !ResponseLogKt.isClientError(code()))

    private object DefaultErrorMessage : () -> String {
        override fun invoke(): String = "Error in network request"
    }

    private companion object {
        const val INITIAL_BACKOFF_MS = 1000.0
    }
}
