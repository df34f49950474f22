/*
 * Records third-party segment maps as database events and keeps the latest query segments per
 * user. Each recordSoltaVan call takes the first session emission zipped with the first cache-size
 * limit. It then waits for a segments pair whose user id matches that session's user and builds
 * one event per map entry. Those events are inserted on the io scheduler, and any failure is sent
 * to errorReporter. syncQuerySegments pushes pairs into segmentsSubject, so recordSoltaVan reads
 * whatever pair was pushed last.
 */
package soltavan

import android.annotation.SuppressLint
import app.events.SessionIdProvider
import config.ConfigProvider
import context.ClientContext
import database.EventDao
import engine.SegmentSource
import errorreport.AppInfoProvider
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import model.Event
import java.util.Date

internal class SoltaVanEventRecorder(
    private val eventDao: EventDao,
    private val sessionIdProvider: SessionIdProvider,
    private val clientContextProvider: ClientContext,
    private val configProvider: ConfigProvider,
    private val errorReporter: AppInfoProvider
) : SoltaVanWriter, SegmentQuerySource {

    /**
     * A PublishSubject replays nothing, so only subscribers already attached when recordSoltaVan
     * emits receive a map.
     */
    private val soltaVanSubject = PublishSubject.create<Map<String, List<String>>>()
    /**
     * A BehaviorSubject holds the last (userId, segments) pair and replays it to each new
     * subscriber. If that pair belongs to another user, the filter in recordSoltaVan drops it and
     * the lookup waits for a later matching push.
     */
    private val segmentsSubject = BehaviorSubject.create<Pair<String, List<Int>>>()

    @SuppressLint("CheckResult")
    override fun recordSoltaVan(soltaVan: Map<String, List<String>>) {
        // zip pairs the first session emission with the first config emission, and firstOrError
        // keeps only that pair. If either source completes empty, the result is an error that
        // reaches errorReporter.
        Observables.zip(
            sessionIdProvider.observeSessionIds(),
            configProvider.configuration.map { it.eventsCacheSizeLimit })
            .firstOrError()
            .flatMap { (userIdAndSessionId, maxEvents) ->
                segmentsSubject
                    .filter { (userId, _) -> userId == userIdAndSessionId.userId }
                    .map { (_, segments) -> segments }
                    .first(emptyList())
                    .map { segments ->
                        soltaVan.map {
                            // userId and sessionId stay null, and each entry's key and value
                            // become the data_provider and segments attributes. For example, a map
                            // with keys "a" and "b" yields two events carrying the same segment
                            // list.
                            Event(
                                userId = null,
                                category = "ThirdPartySegments",
                                timestamp = Date(System.currentTimeMillis()),
                                sessionId = null,
                                viewId = null,
                                segments = segments,
                                attributes = mapOf(
                                    "data_provider" to it.key,
                                    "segments" to it.value,
                                    "client" to clientContextProvider.info()
                                ),
                                status = "UNPUBLISHED"
                            )
                        }
                    }
                    .flatMap { events ->
                        Single.fromCallable {
                            // maxEvents is handed to the DAO as the cache limit, and the spread
                            // operator passes the list as varargs.
                            eventDao.insertEvents(maxEvents, *events.toTypedArray())
                        }
                    }
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = {},
                onError = {
                    errorReporter.report("Cannot persist third party data event", it)
                }
            )

        // This runs synchronously on the caller's thread, usually before the insert chain above
        // has finished on the io scheduler.
        soltaVanSubject.onNext(soltaVan)
    }

    override fun syncQuerySegments(
        initialQuerySegments: Pair<String, List<Int>>,
        querySegmentsProvider: SegmentSource
    ): Completable {
        // The initial pair is pushed before subscribing to the provider, so recordSoltaVan can
        // match a user immediately rather than waiting for the first remote emission.
        segmentsSubject.onNext(initialQuerySegments)

        return querySegmentsProvider
            .getSegmentIds()
            .doOnNext { segmentsSubject.onNext(it) }
            .ignoreElements()
    }

}
