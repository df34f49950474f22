/*
 * Separates the callers of track from storage. track only queues the event with its timestamp and
 * sends a signal, and the stream from tracking drains the queue and stores each event. Nothing is
 * stored until tracking is subscribed; events queued before then are drained by its initial
 * signal.
 */
package com.permutive.android

import app.events.EventPropertiesMapper
import app.events.EventStore
import app.events.DeliveryMode
import app.events.EventTracker
import config.ConfigProvider
import database.EventDao
import entities.EventEntity
import errorreport.AppInfoProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import logging.Logger
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import com.permutive.android.event.api.model.ClientInfo as EventClientInfo

/**
 * Takes the tracked events and, while [tracking] runs, enriches their properties and hands them
 * on in the order they were tracked; events tracked while it does not run wait for it. An event
 * for the server is stored in the database as unprocessed (no user or session yet), where the
 * event store picks it up, so it outlives a restart; the table keeps at most the configured
 * events cache size. An EDGE_ONLY event is only added to the event store in memory: it is
 * processed but never stored or published.
 */
internal class EventTrackerImpl(
    sessionIdProvider: events.ClientInfo,
    private val propertiesMapper: EventPropertiesMapper,
    private val eventDao: EventDao,
    private val eventStore: EventStore,
    private val configProvider: ConfigProvider,
    private val errorReporter: AppInfoProvider,
    private val logger: Logger
) : EventTracker {

    private class TrackedEvent(
        val name: String,
        val properties: EventProperties?,
        val clientInfo: EventClientInfo,
        val viewId: String?,
        val deliveryMode: DeliveryMode,
        val time: Date
    )

    /**
     * A lock-free queue and a serialized subject, so track can be called from any thread while
     * tracking drains the queue.
     */
    private val pending = ConcurrentLinkedQueue<TrackedEvent>()
    private val tracked = PublishSubject.create<Unit>().toSerialized()

    override fun track(
        eventName: String,
        properties: EventProperties?,
        clientInfo: EventClientInfo,
        viewId: String?,
        deliveryMode: DeliveryMode
    ) {
        /**
         * The time is taken here, when track is called, not when the event is later stored.
         */
        pending.add(TrackedEvent(eventName, properties, clientInfo, viewId, deliveryMode, Date()))
        tracked.onNext(Unit)
    }

    /**
     * Each signal polls the queue until it is empty, so one signal can take several events and a
     * later signal may find nothing. concatMapEager subscribes to each event's store as soon as it
     * arrives, without waiting for earlier ones to complete.
     */
    internal fun tracking(): Completable =
        tracked.startWith(Unit)
            .concatMap { Observable.fromIterable(generateSequence { pending.poll() }.toList()) }
            .concatMapEager { store(it).toObservable<Unit>() }
            .ignoreElements()

    // A failed event is reported and left out; the ones after it are still stored.
    private fun store(event: TrackedEvent): Completable =
        propertiesMapper.buildEventMap(event.properties, event.clientInfo)
            .map { properties ->
                EventEntity(
                    0L,
                    null,
                    event.name,
                    event.time,
                    null,
                    event.viewId,
                    emptyList(),
                    properties,
                    if (event.deliveryMode == DeliveryMode.EDGE_ONLY) "EDGE_ONLY" else "UNPUBLISHED"
                )
            }
            .flatMapCompletable { entity ->
                if (event.deliveryMode == DeliveryMode.EDGE_ONLY) {
                    // Goes only to the in-memory event store; the database and its cache limit are
                    // not touched.
                    Completable.fromAction { eventStore.addEvent(entity) }
                } else {
                    // Takes the configuration current at that moment, and insertEvents gets its
                    // events cache size limit together with the entity.
                    configProvider.configuration
                        .firstOrError()
                        .flatMapCompletable { Completable.fromAction { eventDao.insertEvents(it.eventsCacheSizeLimit, entity) } }
                }
            }
            .doOnComplete { logger.debug { "Tracked event ${event.name}" } }
            .doOnError { errorReporter.report("Cannot track event ${event.name}", it) }
            .onErrorComplete()
}
