/*
 * Runs the state sync pipeline. It waits briefly for known aliases, builds an engine, seeds it
 * with the script, stored query states, processed events, third-party data, lookalikes and
 * segments, and then runs a set of long-lived workers against it until disposal. Stored query
 * states come in two forms. Legacy event sync states for the current user are migrated into the
 * engine, written back as state sync and external state, and the legacy preference is then
 * cleared. After setup, the engine's state stream feeds the shared BehaviorSubject and the
 * persisted preference, while script, user, session and data changes each re-drive the engine on
 * its own scheduler.
 */
package engine

import entities.AliasRecord as AliasEntity
import arrow.core.Either
import arrow.core.Tuple10
import arrow.core.Tuple4
import arrow.core.Tuple5
import arrow.core.Tuple6
import arrow.core.getOrElse
import arrow.core.identity
import arrow.core.toOption
import client.ClientEventType
import com.permutive.android.engine.model.LookalikeData
import com.permutive.android.engine.model.QueryState
import com.permutive.android.rhinoengine.RhinoStateSyncEngine
import com.squareup.moshi.Moshi
import app.storage.Preference
import common.logOnError
import common.logOnSuccess
import common.pairwise
import config.ConfigProvider
import database.EventDao
import entities.EventEntity
import entity.toEvent
import errorreport.AppInfoProvider as ErrorReporter
import app.events.EngineStateStore
import app.events.EventPipeline
import app.events.SessionIdProvider
import app.events.UserIdAndSessionId
import identity.alias.AliasIdentityPublisher
import identity.alias.QueryStateSync
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import logging.Logger
import lookalike.LookalikeProvider
import metrics.Metric
import metrics.MetricSink
import network.NetworkConnectivityProvider
import querystate.toMigratedQueryState
import querystate.toSegments
import app.statesync.LegacyStateStore
import app.statesync.LegacyStateSyncFactory
import thirdparty.ThirdPartyDataProcessor
import soltavan.SoltaVanWriter
import engine.CombinedEngine as StateSyncEngine
import engine.StateEngine as StateSyncEngineOperations
import engine.SchedulerHolder as EngineScheduler
import engine.StateSource as QueryStateProvider

/**
 * Keeps no mutable fields of its own: state lives in the injected preferences and in
 * queryStatesSubject, which consumers read through getQueryStateStream. cacheSizeLimit is used
 * only when the engine is built.
 */
internal class StateSyncManager(
    private val moshi: Moshi,
    private val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    private val sessionIdProvider: SessionIdProvider,
    private val scriptProvider: ScriptSource,
    private val configProvider: ConfigProvider,
    private val stateSynchroniser: LegacyStateSyncFactory,
    private val legacyStateSynchroniser: LegacyStateStore,
    private val eventProcessor: EventPipeline,
    private val segmentEventProcessor: EngineStateStore,
    private val lookalikeProvider: LookalikeProvider,
    private val soltaVanProcessor: ThirdPartyDataProcessor,
    private val soltaVanEventProcessor: SoltaVanWriter,
    private val eventDao: EventDao,
    private val aliasPublisher: AliasIdentityPublisher,
    private val aliasPropertiesPublisher: QueryStateSync,
    private val queryStateRepository: Preference<Pair<String, Map<String, QueryState.StateSyncQueryState>>>,
    private val legacyQueryStateRepository: Preference<Pair<String, Map<String, QueryState.EventSyncQueryState>>>,
    private val externalStateRepository: Preference<Pair<String, String>>,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val metricTracker: MetricSink,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineFactory: EngineFactory,
    private val cacheSizeLimit: Int
) : SyncTask {

    /**
     * hide() hands out the subject as a plain Observable, so callers can't push values into it.
     * Because it is a BehaviorSubject, a new subscriber first gets the latest published pair, if
     * there is one.
     */
    override fun getQueryStateStream(): Observable<Pair<String, Map<String, QueryState>>> =
        queryStatesSubject.hide()

    /**
     * The merged sources share one stream, so an error from any of them fails run. The engine
     * source never completes, which means run never completes normally and ends only on error or
     * disposal. Each worker gets the same engine through its different interface parameters.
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
                    .doOnNext { logger.debug { "Created engine..." } }
                    .compose(initialiseEngine())
                    .doOnNext { logger.debug { "Initialized engine..." } }
                    .flatMapCompletable { (engine, tpd, lookalikes, segments) ->
                        Completable.defer {
                            // Completable.defer delays the queryStateRepository read for
                            // soltaVanEventProcessor until subscription, which is after
                            // initialiseEngine has stored any migrated states. With nothing stored
                            // it gets an empty user id and no segments. All workers run together,
                            // and the first error from any of them disposes the others and fails
                            // run.
                            Completable.mergeArray(
                                publishQueryStates(engine),
                                updateScript(engine, engine),
                                updateUserAndSession(engine, engine),
                                persistQueryStates(engine),
                                stateSynchroniser.createSyncCompletable(engine, engine, engine),
                                legacyStateSynchroniser.observeLegacyState(),
                                eventProcessor.process(engine, engine, engine),
                                segmentEventProcessor.saveState(object : QueryStateSource {
                                    // Adapts the engine's state stream to the QueryStateSource
                                    // interface that saveState takes. Each emission is re-wrapped
                                    // as a new Pair of the same two values.
                                    override fun getQueryStateStream(): Observable<Pair<String, Map<String, QueryState>>> =
                                        engine.stateStream
                                            .map { Pair(it.first, it.second) }
                                }),
                                soltaVanEventProcessor.syncQuerySegments(
                                    queryStateRepository.get()
                                        .toOption()
                                        .map { (userId, queryStates) -> Pair(userId, queryStates.toSegments()) }
                                        .getOrElse { Pair("", emptyList()) },
                                    engine
                                ),
                                updateEngineData(engine, engine, tpd, lookalikes, segments)
                            )
                        }
                    }
            }

    // Gives the alias publisher up to a second plus a timeout to provide the known aliases
    private fun waitForIdentify(): Single<List<AliasEntity>> =
        Single.timer(1, TimeUnit.SECONDS)
            .flatMap {
                // The lookup starts only after the one-second timer fires. A timeout or any other
                // error becomes an empty list, so a failed alias fetch never fails run; aliases
                // are simply published as empty.
                aliasPublisher.fetchAliases()
                    .timeout(5000, TimeUnit.MILLISECONDS)
                    .onErrorReturnItem(emptyList())
            }

    /**
     * A new engine is built per subscription, with close registered as its disposer through
     * Observable.using; never() keeps it open until the subscription ends.
     */
    private fun createEngine(): Observable<StateSyncEngine> =
        Observable.using(
            { RhinoStateSyncEngine(moshi, engineFactory, errorReporter, logger, cacheSizeLimit) },
            { Observable.just<StateSyncEngine>(it).concatWith(Observable.never()) },
            RhinoStateSyncEngine::close
        )

    /**
     * For each engine, it reads the first session ids, then zips the first value of the script,
     * stored states and events, third-party data, lookalikes, network status and config. It
     * rebuilds the engine on engine.scheduler, then returns to io and emits the engine together
     * with the data it was started with, for the workers. Any source that completes without a
     * value makes firstOrError fail, which fails run.
     */
    private fun initialiseEngine(): ObservableTransformer<StateSyncEngine, Tuple4<StateSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> =
        ObservableTransformer { upstream ->
            upstream.flatMapSingle { engine ->
                sessionIdProvider.observeSessionIds()
                    .firstOrError()
                    .flatMap { userIdAndSessionId ->
                        Single.zip(
                            scriptProvider.scriptStream
                                .firstOrError()
                                .logOnError(logger, "fetching script")
                                .logOnSuccess(logger) { "Fetched segment information" },
                            getEventsAndQueryStatesFor(userIdAndSessionId.userId)
                                .doOnSuccess {
                                    // Both fold branches return their map unchanged, so legacy and
                                    // state sync states reach updateQueryStates through one call.
                                    // This happens before the engine is touched.
                                    segmentEventProcessor.updateQueryStates(
                                        userIdAndSessionId.userId,
                                        identity(it.first.fold({ legacy -> legacy }, { stateSync -> stateSync }))
                                    )
                                    // On the legacy path these are only the kept events, so ids
                                    // marked for deletion never reach the processor.
                                    // observeSegments is read only after this call, in the flatMap
                                    // that follows.
                                    segmentEventProcessor.observeEvents(userIdAndSessionId.userId, it.second.asSequence())
                                }
                                .flatMap { (queryStates, userEvents, idsToDelete) ->
                                    segmentEventProcessor.observeSegments()
                                        .firstOrError()
                                        .map { Tuple4(queryStates, userEvents, idsToDelete, it) }
                                },
                            soltaVanProcessor.soltaVanObservable().firstOrError(),
                            lookalikeProvider.lookalikeData().firstOrError(),
                            networkConnectivityProvider.networkStatus()
                                .firstOrError()
                                .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED },
                            configProvider.configuration
                                .firstOrError()
                                .map { it.eventsCacheSizeLimit }
                        ) { script, (queryStates, userEvents, idsToDelete, segments), tpd, lookalikes, isOnline, eventsCacheSizeLimit ->
                            Tuple10(
                                script,
                                userIdAndSessionId,
                                queryStates,
                                userEvents,
                                idsToDelete,
                                tpd,
                                lookalikes,
                                segments,
                                isOnline,
                                eventsCacheSizeLimit
                            )
                        }
                            .observeOn(engine.scheduler)
                            .doOnSuccess { (script, userIdAndSession, queryStates, userEvents, idsToDelete, tpd, lookalikes, segments, isOnline, _) ->
                                metricTracker.trackTime({
                                    // The whole rebuild runs inside one trackTime block recorded
                                    // as engineOperationTime. The script must be applied first,
                                    // because ingesting events before clearState would have them
                                    // wiped.
                                    engine.clearState(script)
                                    // Stored rows are converted to engine events with toEvent.
                                    engine.ingestEvents(userEvents.map { it.toEvent() })
                                    // Left means legacy states for this user still need migrating;
                                    // Right means a plain restore of state sync states, which may
                                    // be empty.
                                    queryStates.fold(
                                        { legacyQueryStates ->
                                            // Migrate the legacy event sync states into the state sync engine
                                            metricTracker.trackTime(
                                                {
                                                    // Each legacy state is converted with
                                                    // toMigratedQueryState and persisted straight into
                                                    // the engine, timed as migrationDirectTime.
                                                    engine.persistStates(
                                                        legacyQueryStates.mapValues { it.value.toMigratedQueryState() }
                                                    )
                                                },
                                                Metric.Companion::migrationDirectTime
                                            )
                                            // A second migration step runs the lookalike query
                                            // with the current ids, third-party data, segment set
                                            // and lookalikes, timed separately as
                                            // migrationViaCacheTime.
                                            metricTracker.trackTime(
                                                {
                                                    engine.updateQueryWithLookalike(
                                                        userIdAndSession.userId,
                                                        userIdAndSession.sessionId,
                                                        tpd,
                                                        segments.second,
                                                        lookalikes
                                                    )
                                                },
                                                Metric.Companion::migrationViaCacheTime
                                            )
                                            // The snapshot is taken only after both migration
                                            // steps, so it holds the merged query states and
                                            // external state that the rest of this branch stores.
                                            val (mergedQueryStates, mergedExternalState) = metricTracker.trackTime(
                                                { engine.getStateSnapshot() },
                                                Metric.Companion::mergeStatesMigrationTime
                                            )
                                            // The merged external state goes to the legacy store
                                            // first, keyed by the current user id.
                                            legacyStateSynchroniser.saveLegacyState(userIdAndSession.userId, mergedExternalState)
                                            // Stored with the user id so that a later
                                            // externalStateFor call for this user returns it
                                            // instead of the empty object.
                                            externalStateRepository.set(Pair(userIdAndSession.userId, mergedExternalState))
                                            // Once this is written, the next start for this user
                                            // takes the state sync path, together with the legacy
                                            // preference being cleared below.
                                            queryStateRepository.set(Pair(userIdAndSession.userId, mergedQueryStates))
                                            // Removes the rows that getEventsAndQueryStatesFor did
                                            // not classify as known client events. This happens
                                            // only after the merged states are saved.
                                            eventDao.deleteEvents(idsToDelete)
                                            // Clearing the legacy preference means toOption yields
                                            // nothing on the next read, so migration runs only
                                            // once for this user.
                                            legacyQueryStateRepository.set(null)
                                            // The engine is re-synced with the merged states it
                                            // produced, in the same form a non-migrating start
                                            // would use.
                                            engine.syncStates(mergedQueryStates)
                                            // Pushes the merged external state back into the
                                            // engine, as the non-migrating branch does with the
                                            // stored external state.
                                            engine.updateExternalState(mergedExternalState, false)
                                        },
                                        { stateSyncQueryStates ->
                                            engine.syncStates(stateSyncQueryStates)
                                            // Uses the stored external state only if it was saved
                                            // for this user; otherwise the engine gets "{}".
                                            engine.updateExternalState(externalStateFor(userIdAndSession.userId), false)
                                        }
                                    )
                                    // Runs on both paths once states are restored. It uses the
                                    // ids, third-party data, segment set and lookalikes read at
                                    // startup.
                                    engine.updateQuery(
                                        userIdAndSession.userId,
                                        userIdAndSession.sessionId,
                                        tpd,
                                        segments.second,
                                        lookalikes
                                    )
                                }, { Metric.engineOperationTime(it) })
                                // Flushed outside the timed block, so the engine timing excludes
                                // flushing. The online status and query state size are then
                                // tracked.
                                metricTracker.flush()
                                // isOnline is true for any network status other than
                                // NOT_CONNECTED.
                                metricTracker.track(Metric.onlineStatus(isOnline))
                                // Records the size from the preference as stored after any
                                // migration write above.
                                trackQueryStatesSize()
                            }
                    }
                    .observeOn(Schedulers.io())
                    .map { (_, _, _, _, _, tpd, lookalikes, segments, _, _) ->
                        Tuple4(engine, tpd, lookalikes, segments)
                    }
            }
        }

    // Left holds legacy event sync states still to be migrated, right the state sync states
    private fun getEventsAndQueryStatesFor(
        currentUserId: String
    ): Single<Triple<Either<Map<String, QueryState.EventSyncQueryState>, Map<String, QueryState.StateSyncQueryState>>, List<EventEntity>, List<Long>>> =
        Single.fromCallable {
            // Legacy states win. If the legacy preference holds states for this user, toEither
            // gives Right and swap turns it into Left. For example, with legacy stored for "u2"
            // and state sync states for "u1", a call for "u1" yields Right of the u1 map. With
            // neither stored, it yields Right of an empty map.
            legacyQueryStateRepository.get()
                .toOption()
                .mapNotNull { if (currentUserId == it.first) it.second else null }
                .toEither {
                    // Evaluated lazily, only when no legacy states exist for the current user.
                    // States stored for another user are ignored.
                    queryStateRepository.get()
                        .toOption()
                        .mapNotNull { if (currentUserId == it.first) it.second else null }
                        .getOrElse { emptyMap() }
                }
                .swap()
        }
            .flatMap { eventOrStateQueries ->
                eventOrStateQueries.fold(
                    {
                        // The fold appends into the two mutable lists in place. For example,
                        // events with ids 1 and 2, where only 1 has a properties.client map whose
                        // type is a ClientEventType name, give kept [1] and ids to delete [2].
                        eventDao.processedEventsForUser(currentUserId)
                            .map { events ->
                                // Keeps known client events, everything else is marked for deletion
                                events.fold(Pair(mutableListOf<EventEntity>(), mutableListOf<Long>())) { acc, event ->
                                    if (isKnownClientEvent(event)) {
                                        // A known client event is kept for ingestion.
                                        Pair(acc.first.also { it.add(event) }, acc.second)
                                    } else {
                                        // Any other event contributes only its id, which is
                                        // deleted after migration.
                                        Pair(acc.first, acc.second.also { it.add(event.id) })
                                    }
                                }
                            }
                            .map { (events, idsToDelete) -> Triple(eventOrStateQueries, events, idsToDelete) }
                    },
                    {
                        // On the state sync path, every processed event is kept and none is
                        // deleted.
                        eventDao.processedEventsForUser(currentUserId)
                            .map { Triple(eventOrStateQueries, it, emptyList<Long>()) }
                    }
                )
            }

    /**
     * The list of ClientEventType names is rebuilt on each call and checked for the client map's
     * type value.
     */
    private fun isKnownClientEvent(event: EventEntity): Boolean {
        // A missing client property, or one that isn't a map, gives null, so the type lookup below
        // is also null.
        val client = event.properties["client"] as? Map<*, *>
        return ClientEventType.values().map { it.eventName }.contains(client?.get("type"))
    }

    /**
     * Returns the stored external state only when it belongs to userId. For example, a stored
     * ("u1", state) asked for "u2", or nothing stored at all, gives "{}".
     */
    private fun externalStateFor(userId: String): String =
        externalStateRepository.get()
            .toOption()
            .filter { it.first == userId }
            .map { it.second }
            .getOrElse { "{}" }

    /**
     * Shared by initialiseEngine and persistQueryStates, so the size metric follows each write of
     * the query state preference.
     */
    private fun trackQueryStatesSize() {
        // A null key counts as length 0.
        metricTracker.track(Metric.queryStatesSize(queryStateRepository.getKey()?.length ?: 0))
    }

    /**
     * Each engine state emission is pushed into the shared subject on the io scheduler. The
     * Completable ends only if the state stream ends or errors.
     */
    private fun publishQueryStates(queryStateProvider: QueryStateProvider): Completable =
        queryStateProvider.stateStream
            .observeOn(Schedulers.io())
            .doOnNext { queryStatesSubject.onNext(it) }
            .ignoreElements()

    /**
     * Runs alongside publishQueryStates on the same state stream, so the published and persisted
     * states follow the same emissions.
     */
    private fun persistQueryStates(engine: QueryStateProvider): Completable =
        engine.stateStream
            .observeOn(Schedulers.io())
            .doOnNext {
                // Each emission overwrites the stored pair. The preference therefore holds the
                // latest user id and states, which updateScript and later starts read.
                queryStateRepository.set(it)
                // Tracked after every write so the size metric tracks the stored value.
                trackQueryStatesSize()
            }
            .ignoreElements()

    // Restarts the engine whenever a new script is published
    private fun updateScript(engine: StateSyncEngineOperations, engineScheduler: EngineScheduler): Completable =
        scriptProvider.scriptStream
            .skip(1)
            .switchMapSingle { script ->
                Single.zip(
                    sessionIdProvider.observeSessionIds()
                        .firstOrError()
                        .flatMap { userIdAndSessionId ->
                            eventDao.processedEventsForUser(userIdAndSessionId.userId)
                                .map { events -> events.map { it.toEvent() } }
                                .map { Pair(userIdAndSessionId, it) }
                        },
                    soltaVanProcessor.soltaVanObservable().firstOrError(),
                    lookalikeProvider.lookalikeData().firstOrError(),
                    networkConnectivityProvider.networkStatus()
                        .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                        .firstOrError()
                ) { (userIdAndSessionId, events), soltaVan, lookalikeData, isOnline ->
                    Tuple6(script, userIdAndSessionId, events, soltaVan, lookalikeData, isOnline)
                }
            }
            .observeOn(engineScheduler.scheduler)
            .doOnNext { (script, userIdAndSessionId, events, soltaVan, lookalikeData, isOnline) ->
                metricTracker.trackTime({
                    // Reached only for scripts after the first, because skip(1) leaves the first
                    // to initialiseEngine. switchMapSingle drops any gathering still pending for a
                    // script that has been superseded.
                    engine.clearState(script)
                    // Unlike startup, all processed events for the user are replayed, with no
                    // client-event filtering.
                    engine.ingestEvents(events)
                    // Stored states are restored only if they were saved for the current user;
                    // otherwise the engine starts from an empty map.
                    engine.syncStates(
                        queryStateRepository.get()
                            .toOption()
                            .filter { userIdAndSessionId.userId == it.first }
                            .map { it.second }
                            .getOrElse { emptyMap() }
                    )
                    // The external state is restored after the states, with the same user check as
                    // at startup.
                    engine.updateExternalState(externalStateFor(userIdAndSessionId.userId), false)
                    // blockingFirst waits on the engine scheduler thread until observeSegments has
                    // a value. Segments saved for another user are replaced by an empty set.
                    engine.updateQuery(
                        userIdAndSessionId.userId,
                        userIdAndSessionId.sessionId,
                        soltaVan,
                        segmentEventProcessor.observeSegments()
                            .blockingFirst()
                            .toOption()
                            .filter { userIdAndSessionId.userId == it.first }
                            .map { it.second }
                            .getOrElse { emptySet() },
                        lookalikeData
                    )
                }, { Metric.engineOperationTime(it) })
                // Here the online status is tracked before the flush.
                metricTracker.track(Metric.onlineStatus(isOnline))
                // Flushes the timing recorded above.
                metricTracker.flush()
            }
            .ignoreElements()

    /**
     * Each pairwise emission is a (previous, current) pair. A changed userId counts as a user
     * switch; otherwise only the session changed. switchMap drops any data gathering still pending
     * for older ids.
     */
    private fun updateUserAndSession(engine: StateSyncEngineOperations, engineScheduler: EngineScheduler): Completable =
        sessionIdProvider.observeSessionIds()
            .pairwise()
            .map { (previous, current) -> Pair(current, current.userId != previous.userId) }
            .switchMap { (userIdAndSessionId, userHasChanged) ->
                Single.zip(
                    soltaVanProcessor.soltaVanObservable().firstOrError(),
                    lookalikeProvider.lookalikeData().firstOrError(),
                    networkConnectivityProvider.networkStatus()
                        .firstOrError()
                        .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                ) { tpd, lookalikes, isOnline ->
                    Tuple5(userIdAndSessionId, userHasChanged, tpd, lookalikes, isOnline)
                }
                    .toObservable()
                    .distinctUntilChanged()
                    .observeOn(engineScheduler.scheduler)
                    .doOnNext { (ids, hasChanged, tpd, lookalikes, isOnline) ->
                        if (hasChanged) {
                            // A user switch resets the engine's query for the new user rather than
                            // reusing the old user's data.
                            logger.info { "StateSyncManager - update user" }
                            // Clears the processor's events for the new user by handing it an
                            // empty sequence.
                            segmentEventProcessor.observeEvents(ids.userId, emptySequence())
                            // Timed as engineOperationTime, like the other engine rebuilds.
                            metricTracker.trackTime({
                                // The new user starts with "{}" as external state and no segments.
                                // The current third-party data and lookalikes are still applied.
                                engine.updateEventQuery(ids.userId, ids.sessionId, "{}", tpd, emptySet(), lookalikes)
                            }, { Metric.engineOperationTime(it) })
                            // Flushes the timing before the online status is tracked.
                            metricTracker.flush()
                            // isOnline is the first network status read for this change.
                            metricTracker.track(Metric.onlineStatus(isOnline))
                        } else {
                            // The same user with a new session keeps the engine's states and
                            // query.
                            logger.info { "StateSyncManager - update session" }
                            // Only the environment values are updated, with no query rerun or
                            // metrics.
                            engine.setEnvironmentValue(ids.userId, ids.sessionId)
                        }
                    }
            }
            .ignoreElements()

    /**
     * combineLatest emits once all three sources have a value. The start triple plus
     * distinctUntilChanged and skip(1) pass on only data that differs from what the engine started
     * with. For example, if the first combined triple equals the start triple,
     * distinctUntilChanged drops it and skip drops the start, so nothing is applied; if it
     * differs, only the start is skipped and the new triple reaches the engine.
     */
    private fun updateEngineData(
        engine: StateSyncEngineOperations,
        engineScheduler: EngineScheduler,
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
            // The first value is the data the engine was started with
            .skip(1)
            .observeOn(engineScheduler.scheduler)
            .doOnNext { (soltaVan, lookalikeData, userSegments) ->
                engine.updateLookalikeData(userSegments.first, soltaVan, lookalikeData, userSegments.second)
            }
            .ignoreElements()

    companion object
}
