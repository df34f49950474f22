/*
 * Sends the metric table to the API context by context. publishMetrics follows the context list.
 * For each context, publishContext takes one snapshot of the context's metrics, sends it with the
 * context's counts and the platform in one MetricBody, and deletes the sent rows on success.
 * metricsEnabled is fixed at construction.
 */
package metrics

import app.metrics.MetricDao
import com.permutive.android.metrics.api.MetricApi
import com.permutive.android.metrics.api.model.MetricBody
import com.permutive.android.metrics.api.model.MetricItem
import config.ConfigProvider
import context.PlatformProvider
import io.reactivex.Completable
import io.reactivex.Observable
import logging.Logger
import network.NetworkErrorHandler
import entities.MetricContext
import entities.MetricEntry

/**
 * Sends the stored metrics, one request per context, and deletes what was sent. Does nothing when
 * metrics are not enabled.
 */
internal class MetricPublisher(
    private val api: MetricApi,
    private val dao: MetricDao,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger,
    private val configProvider: ConfigProvider,
    private val metricsEnabled: Boolean,
    private val platformProvider: PlatformProvider
) {

    /**
     * concatMapCompletable queues each new context list until the previous one has been fully
     * processed, rather than dropping it or running both together.
     */
    fun publishMetrics(): Completable =
        if (!metricsEnabled) {
            // Completes at once without ever subscribing to the dao.
            Completable.complete()
        } else {
            // Contexts are published one after the other, so a context is not sent again while
            // its metrics are still being sent.
            dao.observeContexts()
                .filter { it.isNotEmpty() }
                .concatMapCompletable { contexts ->
                    Observable.fromIterable(contexts).concatMapCompletable(::publishContext)
                }
        }

    /**
     * A failed send ends publishing; the metrics stay stored.
     */
    private fun publishContext(context: MetricContext): Completable =
        dao.observeMetrics(context.id)
            .firstOrError()
            .filter { it.isNotEmpty() }
            .flatMap { metrics ->
                api.trackMetrics(context.toMetricBody(metrics))
                    .toSingleDefault(metrics)
                    .compose(networkErrorHandler.applyDefaultObservableErrorHandling())
                    .toMaybe()
            }
            .flatMapCompletable { metrics ->
                Completable.fromAction {
                    // Runs only after the request succeeded. A context with no metrics never gets
                    // here, because the empty list is filtered out before any request.
                    logger.debug { "Published ${metrics.size} metrics" }
                    // The dao receives the very list that was sent, which is the first emission of
                    // observeMetrics.
                    dao.deleteMetrics(context, metrics)
                }
            }

    /**
     * The platform is read from platformProvider at send time and is not stored with the context.
     * A null dimensions map is sent as an empty map.
     */
    private fun MetricContext.toMetricBody(metrics: List<MetricEntry>) = MetricBody(
        platformProvider.platform(),
        eventCount,
        segmentCount,
        referrer,
        metrics.map { MetricItem(it.name, it.value, it.time, it.dimensions ?: emptyMap()) }
    )
}
