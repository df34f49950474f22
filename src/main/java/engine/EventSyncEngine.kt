/*
 * Runs one script engine per subscription and keeps it in step with the user's data. After a short
 * wait for the known aliases, it starts the engine with the current user, session and script, the
 * saved query states, the processed events and the third-party, lookalike and segment data. It
 * then runs many streams side by side: they publish and save the engine's states, reload the
 * engine on a new script or user, move it to a new session, add events stored from other devices'
 * sessions, and forward later data changes. Every engine call made here, and every read or write
 * of latestEventId, happens on engine.scheduler.
 */
package engine

import app.events.EngineStateStore
import app.events.EventFetcher
import app.events.EventPipeline
import app.events.LatestEventTimeStore
import app.events.SessionIdProvider
import app.events.UserIdAndSessionId
import app.storage.Preference
import arrow.core.Tuple4
import arrow.core.Tuple8
import arrow.core.getOrElse
import arrow.core.toOption
import com.permutive.android.engine.model.LookalikeData
import com.permutive.android.engine.model.QueryState
import com.permutive.android.rhinoengine.RhinoEventSyncEngine
import com.squareup.moshi.Moshi
import common.pairwise
import config.ConfigProvider
import database.EventDao
import entities.EventEntity
import entity.toEvent
import identity.alias.AliasIdentityPublisher
import identity.alias.QueryStateSync
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import logging.Logger
import lookalike.LookalikeProvider
import metrics.Metric
import metrics.MetricSink
import network.NetworkConnectivityProvider
import entities.AliasRecord
import soltavan.SoltaVanWriter
import thirdparty.ThirdPartyDataProcessor
import errorreport.AppInfoProvider as ErrorReporter
import engine.EngineStore as EventSyncEngineStore

/**
 * The engine of event sync: its query states follow from the user's events, those tracked here
 * and those other devices published, which the event fetcher stores. The states are published
 * and stored per user; nothing is sent to the server but the events.
 */
internal class EventSyncEngine(
    private val moshi: Moshi,
    private val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    private val sessionIdProvider: SessionIdProvider,
    private val scriptProvider: ScriptSource,
    private val configProvider: ConfigProvider,
    private val eventFetcher: EventFetcher,
    private val eventProcessor: EventPipeline,
    private val segmentEventProcessor: EngineStateStore,
    private val lookalikeProvider: LookalikeProvider,
    private val soltaVanProcessor: ThirdPartyDataProcessor,
    private val soltaVanEventProcessor: SoltaVanWriter,
    private val eventDao: EventDao,
    private val aliasPublisher: AliasIdentityPublisher,
    private val aliasPropertiesPublisher: QueryStateSync,
    private val queryStateRepository: Preference<Pair<String, Map<String, QueryState.EventSyncQueryState>>>,
    // The fetcher keeps the latest fetched event time; the engine needs only the events it stored
    private val latestEventTimeStore: LatestEventTimeStore,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val metricTracker: MetricSink,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineFactory: EngineFactory
) : SyncTask {

    // The sessions of this device since run, whose events reach the engine as they are tracked
    private val localSessionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // The newest stored event the engine has; read and written on the engine's scheduler
    private var latestEventId = 0L

    /**
     * hide() hands out the subject as a plain Observable, so callers cannot push states into it;
     * as a BehaviorSubject it gives each new subscriber the latest user and states first.
     */
    override fun getQueryStateStream(): Observable<Pair<String, Map<String, QueryState>>> =
        queryStatesSubject.hide()

    /**
     * As in the state-sync engine, only createEngine emits; the other sources run alongside it.
     */
    override fun run(): Completable =
        waitForIdentify()
            .flatMapCompletable { aliases ->
                Observable.merge(
                    createEngine(),
                    soltaVanProcessor.process().toObservable(),
                    aliasPublisher.publishAliases(aliases).toObservable(),
                    aliasPropertiesPublisher.publish().toObservable()
                )
                    .compose(initialiseEngine())
                    .doOnNext { logger.debug { "Initialized event sync engine..." } }
                    .flatMapCompletable { (engine, tpd, lookalikes, segments) ->
                        Completable.defer {
                            // All of these run at once for the life of the run. Any one failing
                            // ends the merge, which disposes the engine source and so closes the
                            // engine. Completable.defer builds them per subscription, so
                            // storedSegments is read only once, at that moment.
                            Completable.mergeArray(
                                publishQueryStates(engine),
                                persistQueryStates(engine),
                                updateScript(engine),
                                updateUserAndSession(engine),
                                eventFetcher.fetchEvents(),
                                addFetchedEvents(engine),
                                eventProcessor.process(engine, engine, engine),
                                segmentEventProcessor.saveState(object : QueryStateSource {
                                    // Adapts the engine's state stream to the QueryStateSource
                                    // that the state store saves from; each emission keeps its
                                    // user id first.
                                    override fun getQueryStateStream(): Observable<Pair<String, Map<String, QueryState>>> =
                                        engine.eventStates.map { Pair(it.first, it.second) }
                                }),
                                soltaVanEventProcessor.syncQuerySegments(storedSegments(), engine),
                                updateEngineData(engine, tpd, lookalikes, segments)
                            )
                        }
                    }
            }

    // As in the state-sync engine: at most 1 s + 5 s for the known aliases, else none
    private fun waitForIdentify(): Single<List<AliasRecord>> =
        Single.timer(1, TimeUnit.SECONDS)
            .flatMap {
                // onErrorReturnItem also catches the timeout, so a slow or failing fetch still
                // lets the engine start, with no aliases to publish.
                aliasPublisher.fetchAliases()
                    .timeout(5000, TimeUnit.MILLISECONDS)
                    .onErrorReturnItem(emptyList())
            }

    /**
     * A new engine per subscription, closed when the subscription ends.
     */
    private fun createEngine(): Observable<EventSyncEngineStore> =
        Observable.using(
            { RhinoEventSyncEngine(moshi, engineFactory, errorReporter, logger) },
            { Observable.just<EventSyncEngineStore>(it).concatWith(Observable.never()) },
            RhinoEventSyncEngine::close
        )

    /**
     * Starts the engine with the first user and session, the script, the user's stored states and
     * events, and the current data; then emits it with the data it was started with.
     */
    private fun initialiseEngine(): ObservableTransformer<EventSyncEngineStore, Tuple4<EventSyncEngineStore, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> =
        ObservableTransformer { upstream ->
            upstream.flatMapSingle { engine ->
                sessionIdProvider.observeSessionIds()
                    .firstOrError()
                    .flatMap { ids ->
                        Single.zip(
                            scriptProvider.scriptStream.firstOrError(),
                            statesAndEventsFor(ids.userId),
                            soltaVanProcessor.soltaVanObservable().firstOrError(),
                            lookalikeProvider.lookalikeData().firstOrError(),
                            networkConnectivityProvider.networkStatus()
                                .firstOrError()
                                .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED },
                            configProvider.configuration
                                .firstOrError()
                                .map { it.eventsCacheSizeLimit }
                        ) { script, (states, events, segments), tpd, lookalikes, isOnline, eventsCacheSizeLimit ->
                            Tuple8(script, states, events, segments, tpd, lookalikes, isOnline, eventsCacheSizeLimit)
                        }
                            .observeOn(engine.scheduler)
                            .map { (script, states, events, segments, tpd, lookalikes, isOnline, eventsCacheSizeLimit) ->
                                localSessionIds.add(ids.sessionId)
                                // Runs on engine.scheduler, where latestEventId is kept. The value
                                // marks where the stored events end: loaded ids 3, 7 and 12 give
                                // 12, so addFetchedEvents later takes only ids above 12, and no
                                // events give 0. The zip above waits for one item from each
                                // source, and any source that ends empty makes firstOrError fail
                                // the run.
                                latestEventId = events.maxOfOrNull { it.id } ?: 0L
                                // segments.second drops the user id of the segment pair, leaving
                                // the set the engine takes.
                                updateEngine(engine, ids, script, states, events, tpd, segments.second, lookalikes, eventsCacheSizeLimit)
                                // Online means any status but NOT_CONNECTED, and it is recorded
                                // only once, at start.
                                metricTracker.track(Metric.onlineStatus(isOnline))
                                // The start data travels on so that updateEngineData can skip it
                                // instead of sending it again.
                                Tuple4(engine, tpd, lookalikes, segments)
                            }
                    }
                    .observeOn(Schedulers.io())
            }
        }

    /**
     * The stored states of the user (none when they belong to another user) and the user's events,
     * handed to the state store, with the segments it then has.
     */
    /** Hands the user's script, states and events to the engine, timed as one engine operation. */
    private fun updateEngine(
        engine: EventSyncEngineStore,
        ids: UserIdAndSessionId,
        script: String,
        states: Map<String, QueryState.EventSyncQueryState>,
        events: List<EventEntity>,
        tpd: Map<String, List<String>>,
        segments: Set<String>,
        lookalikes: LookalikeData,
        eventsCacheSizeLimit: Int
    ) {
        // The engine update runs inside trackTime, which hands the measured duration to
        // Metric.engineOperationTime.
        metricTracker.trackTime({
            // The events become engine events in the order given, time and then id as EventDao
            // sorts them; both the start and each new script come through here.
            engine.updateEventState(
                ids.userId,
                ids.sessionId,
                script,
                states,
                events.map { it.toEvent() },
                emptyList(),
                tpd,
                segments,
                lookalikes,
                eventsCacheSizeLimit
            )
        }, { Metric.engineOperationTime(it) })
        metricTracker.flush()
    }

    /**
     * Only processed events count, so events still lacking a session id are left out. Saved states
     * are used only when they were saved for this user: saved for u1 and asked for u2 gives an
     * empty map, and nothing saved gives one too. The state store gets the states, then the
     * events, before its first segments are taken, and these side effects run again on every
     * subscription.
     */
    private fun statesAndEventsFor(
        userId: String
    ): Single<Triple<Map<String, QueryState.EventSyncQueryState>, List<EventEntity>, Pair<String, Set<String>>>> =
        eventDao.processedEventsForUser(userId)
            .map { events ->
                val states = queryStateRepository.get()
                    .toOption()
                    .filter { it.first == userId }
                    .map { it.second }
                    .getOrElse { emptyMap() }
                segmentEventProcessor.updateQueryStates(userId, states)
                segmentEventProcessor.observeEvents(userId, events.asSequence())
                Pair(states, events)
            }
            .flatMap { (states, events) ->
                segmentEventProcessor.observeSegments()
                    .firstOrError()
                    .map { Triple(states, events, it) }
            }

    /**
     * Reads the saved states once. Active states whose keys parse as ints make up the list and the
     * rest drop out: saved {"12": active, "x": active, "7": inactive} for u gives (u, [12]).
     * Nothing saved gives the fallback pair with an empty list.
     */
    private fun storedSegments(): Pair<String, List<Int>> =
        queryStateRepository.get()
            .toOption()
            .map { (userId, states) -> Pair(userId, states.filterValues { it.isActive() }.keys.mapNotNull { it.toIntOrNull() }) }
            .getOrElse { Pair("", emptyList()) }

    /**
     * Every state emission is republished on the io scheduler, which keeps subject subscribers off
     * the thread the engine emits on.
     */
    private fun publishQueryStates(engine: EventStateSource): Completable =
        engine.eventStates
            .observeOn(Schedulers.io())
            .doOnNext { queryStatesSubject.onNext(Pair(it.first, it.second)) }
            .ignoreElements()

    /**
     * Each emission replaces the saved pair, including its user id, which is what
     * statesAndEventsFor and storedSegments later match against.
     */
    private fun persistQueryStates(engine: EventStateSource): Completable =
        engine.eventStates
            .observeOn(Schedulers.io())
            .doOnNext { queryStateRepository.set(it) }
            .ignoreElements()

    // Starts the engine again whenever a new script is published
    private fun updateScript(engine: EventSyncEngineStore): Completable =
        scriptProvider.scriptStream
            .skip(1)
            .switchMapSingle { script ->
                sessionIdProvider.observeSessionIds()
                    .firstOrError()
                    .flatMap { ids ->
                        Single.zip(
                            statesAndEventsFor(ids.userId),
                            soltaVanProcessor.soltaVanObservable().firstOrError(),
                            lookalikeProvider.lookalikeData().firstOrError(),
                            configProvider.configuration.firstOrError().map { it.eventsCacheSizeLimit }
                        ) { (states, events, segments), tpd, lookalikes, eventsCacheSizeLimit ->
                            Tuple8(script, ids, states, events, segments, tpd, lookalikes, eventsCacheSizeLimit)
                        }
                    }
            }
            .observeOn(engine.scheduler)
            .doOnNext { (script, ids, states, events, segments, tpd, lookalikes, eventsCacheSizeLimit) ->
                latestEventId = maxOf(latestEventId, events.maxOfOrNull { it.id } ?: 0L)
                // latestEventId only grows: at 20, with reloaded events up to 15, it stays 20.
                // skip(1) above leaves out the first script, which initialiseEngine already used,
                // and switchMapSingle drops a load still running when a newer script arrives.
                updateEngine(engine, ids, script, states, events, tpd, segments.second, lookalikes, eventsCacheSizeLimit)
            }
            .ignoreElements()

    /**
     * A new user starts the engine over with the user's events; a new session of the same user
     * moves the engine to it.
     */
    private fun updateUserAndSession(engine: EventSyncEngineStore): Completable =
        sessionIdProvider.observeSessionIds()
            .doOnNext { localSessionIds.add(it.sessionId) }
            .pairwise()
            .switchMap { (previous, current) ->
                if (current.userId != previous.userId) {
                    // A changed user id reloads the engine for that user, and switchMap cancels
                    // such a reload if newer ids arrive while it runs. The first ids only enter
                    // localSessionIds, because pairwise has nothing to pair them with and the
                    // start already used them. The set is concurrent because it is filled here on
                    // the session stream's thread and read on engine.scheduler.
                    newUser(engine, current).toObservable()
                } else {
                    // For the same user, an empty batch under the new ids moves the engine to the
                    // new session without adding events, on the engine's scheduler.
                    Observable.just(current)
                        .observeOn(engine.scheduler)
                        .doOnNext { engine.addEventBatch(it.userId, it.sessionId, emptyList()) }
                }
            }
            .ignoreElements()

    /**
     * The state store first gets an empty event list for the new user. Then the user's processed
     * events and the current data load, all on io, and the engine is fed on its own scheduler.
     */
    private fun newUser(engine: EventSyncEngineStore, ids: UserIdAndSessionId): Single<UserIdAndSessionId> =
        Completable.fromAction { segmentEventProcessor.observeEvents(ids.userId, emptySequence()) }
            .andThen(
                Single.zip(
                    eventDao.processedEventsForUser(ids.userId),
                    soltaVanProcessor.soltaVanObservable().firstOrError(),
                    lookalikeProvider.lookalikeData().firstOrError(),
                    configProvider.configuration.firstOrError().map { it.eventsCacheSizeLimit }
                ) { events, tpd, lookalikes, eventsCacheSizeLimit -> Tuple4(events, tpd, lookalikes, eventsCacheSizeLimit) }
            )
            .subscribeOn(Schedulers.io())
            .observeOn(engine.scheduler)
            .map { (events, tpd, lookalikes, eventsCacheSizeLimit) ->
                logger.info { "EventSyncEngine - update user" }
                // Follows the same rule as for a new script: the newest loaded id may raise
                // latestEventId but never lowers it.
                latestEventId = maxOf(latestEventId, events.maxOfOrNull { it.id } ?: 0L)
                metricTracker.trackTime({
                    // The new user's stored events go in as one batch with an empty segment set;
                    // later segment changes reach the engine through updateEngineData.
                    engine.processEventBatch(
                        ids.userId, ids.sessionId, events.map { it.toEvent() }, tpd, emptySet(), lookalikes, eventsCacheSizeLimit
                    )
                }, { Metric.engineOperationTime(it) })
                metricTracker.flush()
                // Returns the ids so that the switchMap has an item to emit; the run ignores it.
                ids
            }

    /**
     * The fetcher stores the events it fetched, then hands the user's events to the state store,
     * which publishes the user's segments. On each of those the user's events stored since the
     * engine's newest one that come from sessions of other devices are added to the engine.
     */
    private fun addFetchedEvents(engine: EventSyncEngineStore): Completable =
        segmentEventProcessor.observeSegments()
            .withLatestFrom(sessionIdProvider.observeSessionIds()) { _, ids -> ids }
            .concatMapMaybe { ids ->
                eventDao.processedEventsForUser(ids.userId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(engine.scheduler)
                    .map { events -> Pair(ids, events.filter { it.id > latestEventId && it.sessionId !in localSessionIds }) }
                    .filter { (_, events) -> events.isNotEmpty() }
            }
            .doOnNext { (ids, events) ->
                latestEventId = events.maxOf { it.id }
                // withLatestFrom drops segment emissions that arrive before any ids, and
                // concatMapMaybe handles the rest one at a time, so latestEventId is read and
                // advanced in order. With latestEventId 12 and rows 10 (another device), 13 (a
                // session of this device) and 14 (another device), only 14 is added and
                // latestEventId becomes 14. If no row passes, no batch is sent.
                engine.addEventBatch(ids.userId, ids.sessionId, events.map { it.toEvent() })
            }
            .ignoreElements()

    /**
     * Data changes after the start reach the engine; the data it was started with is skipped.
     */
    private fun updateEngineData(
        engine: EventSyncEngineStore,
        tpd: Map<String, List<String>>,
        lookalikes: LookalikeData,
        segments: Pair<String, Set<String>>
    ): Completable =
        Observable.combineLatest(
            soltaVanProcessor.soltaVanObservable(),
            lookalikeProvider.lookalikeData(),
            segmentEventProcessor.observeSegments()
        ) { soltaVan, lookalikeData, userSegments -> Triple(soltaVan, lookalikeData, userSegments) }
            .startWith(Triple(tpd, lookalikes, segments))
            .distinctUntilChanged()
            .skip(1)
            .observeOn(engine.scheduler)
            .doOnNext { (soltaVan, lookalikeData, userSegments) ->
                engine.updateLookalikeData(userSegments.first, soltaVan, lookalikeData, userSegments.second)
            }
            .ignoreElements()
}
