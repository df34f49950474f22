/*
 * Adapts a script engine to the event-sync store interface. Each public call is forwarded to the
 * engine inside call, and the engine answers through callbacks whose JSON reports replace the
 * states field and are then published. The environment and states fields are the shared state.
 * Because addEventBatch and updateLookalikeData copy the current environment, updateEventState or
 * processEventBatch must run first.
 */
package com.permutive.android.rhinoengine

import com.permutive.android.engine.model.Environment
import com.permutive.android.engine.model.Event
import com.permutive.android.engine.model.LookalikeData
import com.permutive.android.engine.model.QueryState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import engine.Engine
import engine.EngineException
import engine.EngineFactory
import engine.EngineStore
import errorreport.AppInfoProvider
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject
import logging.Logger
import querystate.toMigratedQueryState
import querystate.toSegments

/**
 * The event-sync engine over the script engine the SDK's caller supplies: its query states follow
 * from the user's events, which come in batches. Its callers call it on the factory's scheduler,
 * which it gives as its own. Stored event-sync states enter the script engine as state-sync
 * states, and the states it reports come back as event-sync states on the state stream and, as
 * the ids of the queries that hold, on the segment stream. Both streams replay their latest value.
 */
internal class RhinoEventSyncEngine(
    moshi: Moshi,
    private val engineFactory: EngineFactory,
    private val errorReporter: AppInfoProvider,
    private val logger: Logger
) : EngineStore {

    /**
     * Reports are decoded in state-sync shape, with internal state and result, even though only
     * the results are published as event-sync states.
     */
    private val statesAdapter: JsonAdapter<Map<String, QueryState.StateSyncQueryState>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, QueryState.StateSyncQueryState::class.java)
    )
    private val stateSubject = BehaviorSubject.create<Pair<String, Map<String, QueryState.EventSyncQueryState>>>()
    private val segmentSubject = BehaviorSubject.create<Pair<String, List<Int>>>()

    // Nothing is published before the first environment names the user
    private var environment: Environment? = null
    /**
     * Replaced whole by each report and emptied by processEventBatch; it is never merged.
     */
    private var states: Map<String, QueryState.StateSyncQueryState> = emptyMap()

    // The batches bring their events, so the script engine keeps no events cache of its own
    private val engine: Engine = engineFactory.createEngine(0).apply {
        setCallbacks({ onStates(it) }, { onError(it) })
    }

    override fun getScheduler(): Scheduler = engineFactory.scheduler

    override fun getEventStates(): Observable<Pair<String, Map<String, QueryState.EventSyncQueryState>>> =
        stateSubject.hide()

    override fun getSegmentIds(): Observable<Pair<String, List<Int>>> = segmentSubject.hide()

    /**
     * Starts the engine: the script, the stored states, the environment, then the latest count of
     * the events.
     */
    override fun updateEventState(
        first: String,
        second: String,
        third: String,
        states: Map<String, QueryState.EventSyncQueryState>,
        events: List<Event>,
        otherEvents: List<Event>,
        values: Map<String, List<String>>,
        ids: Set<String>,
        lookalikeData: LookalikeData,
        count: Int
    ) = call("updateEventState") {
        engine.removeQuery(third)
        engine.syncQueryStates(states.mapValues { it.value.toMigratedQueryState() })
        setEnvironment(Environment(first, second, values, ids, lookalikeData))
        // Joins events and then otherEvents and keeps the newest count of them. For example, 3 in
        // events, 4 in otherEvents and a count of 5 keep the last of events and all of
        // otherEvents; a negative count throws.
        engine.ingestEvents((events + otherEvents).takeLast(count))
        // The states field is not reset here, so unless the engine reported during the calls
        // above, this publish sends the states held before, under the user id from the first
        // argument.
        publish()
    }

    /**
     * Starts over for a new user with the latest count of the user's events.
     */
    override fun processEventBatch(
        first: String,
        second: String,
        events: List<Event>,
        values: Map<String, List<String>>,
        ids: Set<String>,
        lookalikeData: LookalikeData,
        count: Int
    ) = call("processEventBatch") {
        // The field is set before the engine resets, so a state report made during the reset or
        // the ingest is published under the new user.
        val environment = Environment(first, second, values, ids, lookalikeData)
        this.environment = environment
        // Clearing the old states keeps the final publish from pairing them with the new user id.
        states = emptyMap()
        engine.resetEnvironment(environment)
        // For example, 50 events with a count of 20 ingest only events 31 to 50.
        engine.ingestEvents(events.takeLast(count))
        publish()
    }

    /**
     * Moves to the user's session and adds the events.
     */
    override fun addEventBatch(first: String, second: String, events: List<Event>) = call("addEventBatch") {
        // The !! throws when no environment has been set, and call then reports it and rethrows it
        // as an engine error; copy keeps the other environment values.
        updateEnvironment(environment!!.copy(userId = first, sessionId = second))
        if (events.isNotEmpty()) {
            engine.pushEvents(events)
        }
    }

    override fun updateLookalikeData(
        name: String,
        values: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        ids: Set<String>
    ) = call("updateLookalikeData") {
        updateEnvironment(
            environment!!.copy(userId = name, thirdPartyData = values, segments = ids, lookalikeData = lookalikeData)
        )
    }

    override fun onEvents(events: List<Event>) = call("onEvents") { engine.pushEvents(events) }

    /**
     * Closes the script engine on its scheduler, once the call running there has ended.
     */
    override fun close() {
        // close returns at once; both subjects complete inside the same task, and only after the
        // engine has closed.
        engineFactory.scheduler.scheduleDirect {
            engine.close()
            stateSubject.onComplete()
            segmentSubject.onComplete()
        }
    }

    private fun setEnvironment(environment: Environment) {
        this.environment = environment
        engine.setEnvironment(environment)
    }

    private fun updateEnvironment(environment: Environment) {
        this.environment = environment
        engine.updateEnvironment(environment)
    }

    private fun onStates(json: String) {
        states = statesAdapter.fromJson(json) ?: emptyMap()
        publish()
    }

    /**
     * Publishes the states for the current user.
     */
    private fun publish() {
        // Reports that arrive before an environment still replace states, so the first publish
        // after one is set sends them.
        val userId = environment?.userId ?: return
        // Each state keeps only its result; for example, a state with the internal map {n: 2} and
        // the result true becomes an event-sync state with the result true.
        stateSubject.onNext(Pair(userId, states.mapValues { QueryState.EventSyncQueryState(it.value.result) }))
        segmentSubject.onNext(Pair(userId, states.toSegments()))
    }

    /**
     * Errors the engine reports are logged and reported, but nothing is thrown from here.
     */
    private fun onError(message: String) {
        logger.error { "Engine error: $message" }
        errorReporter.report("Engine error", EngineException(message, RuntimeException(message)))
    }

    private inline fun <T> call(context: String, block: () -> T): T = errorReporter.engineCall(context, block)
}
