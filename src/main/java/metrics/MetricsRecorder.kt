package metrics

import android.os.SystemClock
import app.metrics.MetricDao
import app.storage.Preference
import com.permutive.android.config.api.model.SdkConfiguration
import com.permutive.android.engine.model.QueryState
import com.permutive.android.metrics.SdkMetrics
import com.permutive.android.metrics.SdkState
import config.ConfigProvider
import context.ClientContext
import errorreport.AppInfoProvider
import database.EventDao
import identity.alias.IdentityStreamSource
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import logging.Logger
import arrow.core.None
import arrow.core.Some
import arrow.core.Tuple5
import arrow.core.toOption
import java.util.Date

/**
 * Records metrics into in-memory SDK state at once and, after sampling, into the metric table
 * through the stream built by observeMetrics.
 */
internal class MetricsRecorder(
    private val queryStatesObservable: Observable<Map<String, QueryState>>,
    private val configProvider: ConfigProvider,
    private val userIdProvider: IdentityStreamSource,
    private val metricChanceRepository: Preference<Pair<String, Int>>,
    private val stateSyncChanceRepository: Preference<Int>,
    private val eventDao: EventDao,
    private val metricDao: MetricDao,
    private val clientContext: ClientContext,
    private val errorReporter: AppInfoProvider,
    private val logger: Logger,
    private val metricUpdater: MetricUpdater,
    private val randomNumberFrom1To100GeneratorFunc: () -> Int,
    private val currentDateFunc: () -> Date
) : MetricSink {

    /**
     * PublishSubject does not replay, so metrics recorded before observeMetrics is subscribed
     * never reach storage. onNext calls are synchronized because record can be called from any
     * thread and the subject's emissions must not overlap.
     */
    private val metricPublishSubject = PublishSubject.create<Metric>()

    override fun flush() {
        val rt = Runtime.getRuntime()
        // Used heap is the allocated heap minus its free part: with a 200 MB total and 50 MB free,
        // 150 MB is recorded and the ratio is 0.75.
        val usedMem = rt.totalMemory() - rt.freeMemory()

        record(Metric.memoryUsage(usedMem))
        record(Metric.memoryRatio(usedMem.toDouble() / rt.totalMemory()))
    }

    override fun track(metric: Metric) = record(metric)

    fun record(metric: Metric) {
        // Only the two metric names handled in updateMetrics change the in-memory state;
        // applyMetric returns null for every other metric.
        metricUpdater.updateMetrics { applyMetric(metric, it) }

        synchronized(metricPublishSubject) {
            metricPublishSubject.onNext(metric)
        }
    }

    fun observeMetrics(): Completable {
        val configObservable = configProvider.configuration

        val metricChanceObservable = userIdProvider
            .observeIdentity()
            .flatMapSingle(::getMetricChance)

        val eventCountObservable = eventDao.countEvents().toObservable()
        // startWith(0) gives this source a value at once, so it cannot hold back metrics before
        // any query state arrives.
        val activeQueriesCountObservable = queryStatesObservable.map { it.countActiveQueries() }.startWith(0)

        // withLatestFrom drops each metric that arrives before all four other sources have emitted
        // at least once. The tuple holds a = metric, b = config, c = user chance, d = event count
        // and e = active query count.
        return metricPublishSubject.withLatestFrom(
            configObservable,
            metricChanceObservable,
            eventCountObservable,
            activeQueriesCountObservable,
            ::Tuple5
        )
            .doOnNext(::applySegmentCounts)
            .flatMapCompletable(::persistMetricTuple)
            .onErrorComplete()
    }

    /**
     * If func throws, nothing is recorded and the exception reaches the caller. elapsedRealtime is
     * monotonic, so wall-clock changes do not skew the milliseconds.
     */
    override fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T {
        val timeStart = SystemClock.elapsedRealtime()
        val obj = func()
        val timeEnd = SystemClock.elapsedRealtime()
        val metric = create(timeEnd - timeStart)
        record(metric)
        return obj
    }

    override fun <T> trackApiCall(name: ApiName, func: () -> T): T {
        val timeStart = SystemClock.elapsedRealtime()
        val obj = func()
        val timeEnd = SystemClock.elapsedRealtime()
        val metric = Metric.fromApiCall(
            apiName = name,
            duration = timeEnd - timeStart,
            onMainThread = android.os.Looper.myLooper() == android.os.Looper.getMainLooper()
        )
        record(metric)
        return obj
    }

    private fun persistMetricTuple(tuple: Tuple5<Metric, SdkConfiguration, Int, Int, Int>) =
        with(tuple) { persistMetric(a, c, e, d, b) }

    private fun persistMetric(
        metric: Metric,
        metricChance: Int,
        segments: Int,
        eventCount: Int,
        config: SdkConfiguration
    ): Completable = Completable
        .fromAction { persistIfSampled(metricChance, config, eventCount, segments, metric) }
        .subscribeOn(Schedulers.io())

    private fun persistIfSampled(
        metricChance: Int,
        config: SdkConfiguration,
        eventCount: Int,
        segments: Int,
        metric: Metric
    ) {
        try {
            // Sampled in directly by chance, or by the wider chance when the state sync chance also qualifies
            if (metricChance <= config.metricChance ||
                (metricChance <= config.stateSyncMetricChance &&
                    (stateSyncChanceRepository.get() ?: Int.MAX_VALUE) <= config.stateSyncChance)
            ) {
                // Once stored rows reach config.maxStoredMetrics, new metrics are discarded.
                if (metricDao.countAllMetrics() < config.maxStoredMetrics) {
                    metricDao.recordMetric(
                        segments,
                        eventCount,
                        clientContext.contextId(),
                        metric.name,
                        metric.value,
                        metric.labels,
                        currentDateFunc()
                    )
                }
            }
        } catch (e: Throwable) {
            // Failures are reported and swallowed, so one bad write does not error the Completable
            // and end the whole stream.
            errorReporter.report("Cannot persist metric", e)
        }
    }

    private fun updateMetrics(metric: Metric, metrics: SdkMetrics): SdkMetrics? =
        if (metric.name == "sdk_initialisation_task_duration_seconds") {
            metrics.copy(
                initialisationTaskDuration = metric.value.secondsToMillis(),
                state = SdkState.Running
            )
        } else if (metric.name == "sdk_events_querylanguage_seconds") {
            metrics.copy(queryLanguageDuration = metric.value.secondsToMillis())
        } else {
            null
        }

    private fun applyMetric(metric: Metric, metrics: SdkMetrics): SdkMetrics? =
        updateMetrics(metric, metrics)

    private fun getMetricChance(user: String): Single<Int> = Single
        .fromCallable { getMetricChanceForUser(user) }
        .subscribeOn(Schedulers.io())

    private fun getMetricChanceForUser(userId: String): Int =
        when (val existing = metricChanceRepository.get().toOption().filter { it.first == userId }.map { it.second }) {
            is None -> {
                val generatedChance = randomNumberFrom1To100GeneratorFunc()
                metricChanceRepository.set(userId to generatedChance)
                generatedChance
            }
            is Some -> existing.t
        }

    private fun Map<String, QueryState>.countActiveQueries(): Int = values.filter { it.isActive() }.size

    private fun applySegmentCounts(metric: Tuple5<Metric, SdkConfiguration, Int, Int, Int>) {
        with(metric) {
            // sdkSegments takes the active query count and eventsProcessed takes the event count.
            metricUpdater.updateMetrics { it.copy(sdkSegments = e, eventsProcessed = d) }
        }
    }

    private fun Double.secondsToMillis() =
        (this * 1000).toLong()
}
