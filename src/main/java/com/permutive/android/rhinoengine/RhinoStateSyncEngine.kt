/*
 * Adapts a script engine to the combined state-sync interface, mostly by forwarding each call
 * inside call so that failures are reported under the call's name. It keeps the environment last
 * handed to the engine, the states the engine last reported, and the events last ingested, which
 * updateQueryWithLookalike replays. Methods that copy the current environment need updateQuery,
 * updateQueryWithLookalike or updateEventQuery to have run first.
 */
package com.permutive.android.rhinoengine

import com.permutive.android.engine.model.Environment
import com.permutive.android.engine.model.Event
import com.permutive.android.engine.model.LookalikeData
import com.permutive.android.engine.model.QueryState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import engine.CombinedEngine
import engine.Engine
import engine.EngineException
import engine.EngineFactory
import errorreport.AppInfoProvider
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject
import logging.Logger
import querystate.toSegments

/**
 * The state-sync engine over the script engine the SDK's caller supplies. Its callers call it on
 * the factory's scheduler, which it gives as its own. The script engine reports its query states
 * as JSON through its first callback; they are published, with the current user, on the state
 * stream and, as the ids of the queries that hold, on the segment stream. Both streams replay
 * their latest value.
 */
internal class RhinoStateSyncEngine(
    moshi: Moshi,
    private val engineFactory: EngineFactory,
    private val errorReporter: AppInfoProvider,
    private val logger: Logger,
    maxCachedEvents: Int
) : CombinedEngine {

    /**
     * The same adapter decodes the engine's reports and the versionPair snapshot, so both must be
     * JSON maps from query id to state.
     */
    private val statesAdapter: JsonAdapter<Map<String, QueryState.StateSyncQueryState>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, QueryState.StateSyncQueryState::class.java)
    )
    private val stateSubject = BehaviorSubject.create<Pair<String, Map<String, QueryState.StateSyncQueryState>>>()
    private val segmentSubject = BehaviorSubject.create<Pair<String, List<Int>>>()

    // Nothing is published before the first environment names the user
    private var environment: Environment? = null
    /**
     * Replaced whole by each report and emptied by updateEventQuery; it is never merged.
     */
    private var states: Map<String, QueryState.StateSyncQueryState> = emptyMap()
    /**
     * Only ingestEvents replaces this list, and pushed events are never added, so a replay runs
     * the last ingested list again.
     */
    private var cachedEvents: List<Event> = emptyList()

    private val engine: Engine = engineFactory.createEngine(maxCachedEvents).apply {
        setCallbacks({ onStates(it) }, { onError(it) })
    }

    override fun getScheduler(): Scheduler = engineFactory.scheduler

    override fun getStateStream(): Observable<Pair<String, Map<String, QueryState.StateSyncQueryState>>> =
        stateSubject.hide()

    override fun getSegmentIds(): Observable<Pair<String, List<Int>>> = segmentSubject.hide()

    /**
     * Loads the script, replacing whatever was loaded.
     */
    override fun clearState(name: String) = call("clearState") { engine.removeQuery(name) }

    /**
     * The list is replaced, not appended to; for example, ingesting 10 events and then 3 leaves
     * only the 3 for a later replay.
     */
    override fun ingestEvents(events: List<Event>) = call("ingestEvents") {
        cachedEvents = events
        engine.ingestEvents(events)
    }

    override fun onEvents(events: List<Event>) = call("onEvents") { engine.pushEvents(events) }

    override fun syncStates(states: Map<String, QueryState.StateSyncQueryState>) =
        call("syncStates") { engine.syncQueryStates(states) }

    override fun persistStates(states: Map<String, QueryState.StateSyncQueryState>) =
        call("persistStates") { engine.persistStates(states) }

    /**
     * Returns the engine's merge result as it came, without decoding it or changing the states
     * field.
     */
    override fun mergeStates(
        current: Map<String, QueryState.StateSyncQueryState>,
        incoming: Map<String, QueryState.StateSyncQueryState>
    ): String = call("mergeStates") { engine.mergeStates(current, incoming) }

    override fun getStateSnapshot(): Pair<Map<String, QueryState.StateSyncQueryState>, String> =
        call("getStateSnapshot") {
            // versionPair holds the states as JSON together with the external state; the JSON is
            // decoded as in decode, and a JSON null gives an empty map.
            val (statesJson, externalState) = engine.versionPair
            Pair(decode(statesJson), externalState)
        }

    override fun updateExternalState(externalStateName: String, isJson: Boolean): String =
        call("updateExternalState") { engine.getQueryLabel(externalStateName) }

    override fun updateQuery(
        first: String,
        second: String,
        values: Map<String, List<String>>,
        ids: Set<String>,
        lookalikeData: LookalikeData
    ) = call("updateQuery") {
        setEnvironment(Environment(first, second, values, ids, lookalikeData))
        // Publishes at once, so the held states are sent under the new user id before the engine
        // reports again.
        publish()
    }

    /**
     * Sets the environment and replays the cached events through the engine.
     */
    override fun updateQueryWithLookalike(
        first: String,
        second: String,
        values: Map<String, List<String>>,
        ids: Set<String>,
        lookalikeData: LookalikeData
    ) = call("updateQueryWithLookalike") {
        setEnvironment(Environment(first, second, values, ids, lookalikeData))
        // Replays the cached events under the new environment; before any ingestEvents call the
        // list is empty.
        engine.ingestEvents(cachedEvents)
    }

    override fun setEnvironmentValue(key: String, value: String) = call("setEnvironmentValue") {
        // key becomes the user id and value becomes the session id; the rest of the environment is
        // kept.
        updateEnvironment(currentEnvironment().copy(userId = key, sessionId = value))
    }

    override fun updateLookalikeData(
        name: String,
        values: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        ids: Set<String>
    ) = call("updateLookalikeData") {
        updateEnvironment(
            currentEnvironment().copy(userId = name, thirdPartyData = values, segments = ids, lookalikeData = lookalikeData)
        )
    }

    /**
     * Starts over for a new user: the engine drops its states and takes the external state.
     */
    override fun updateEventQuery(
        first: String,
        second: String,
        third: String,
        values: Map<String, List<String>>,
        ids: Set<String>,
        lookalikeData: LookalikeData
    ) = call("updateEventQuery") {
        val environment = Environment(first, second, values, ids, lookalikeData)
        // The field is set before the reset so that a report made during it is published under the
        // new user. The old states are cleared so the last publish cannot pair them with that
        // user.
        this.environment = environment
        states = emptyMap()
        engine.resetEnvironment(environment)
        // The third argument goes to getQueryLabel after the reset, and its result is discarded.
        engine.getQueryLabel(third)
        publish()
    }

    /**
     * Closes the script engine on its scheduler, once the call running there has ended.
     */
    override fun close() {
        engineFactory.scheduler.scheduleDirect {
            engine.close()
            stateSubject.onComplete()
            segmentSubject.onComplete()
        }
    }

    /**
     * Throws NullPointerException when no environment is set; call then reports it and rethrows it
     * as an engine error.
     */
    private fun currentEnvironment(): Environment = environment!!

    /**
     * Both setters record the environment before handing it over, so publish uses its user id;
     * they differ only in the engine method they call.
     */
    private fun setEnvironment(environment: Environment) {
        this.environment = environment
        engine.setEnvironment(environment)
    }

    private fun updateEnvironment(environment: Environment) {
        this.environment = environment
        engine.updateEnvironment(environment)
    }

    private fun onStates(json: String) {
        states = decode(json)
        publish()
    }

    /**
     * Publishes the states for the current user.
     */
    private fun publish() {
        // Reports that arrive before any environment still replace states, so the next publish,
        // for example from updateQuery, sends them.
        val userId = environment?.userId ?: return
        stateSubject.onNext(Pair(userId, states))
        segmentSubject.onNext(Pair(userId, states.toSegments()))
    }

    private fun onError(message: String) {
        logger.error { "Engine error: $message" }
        errorReporter.report("Engine error", EngineException(message, RuntimeException(message)))
    }

    /**
     * A JSON null decodes to null and becomes an empty map; malformed JSON makes fromJson throw.
     */
    private fun decode(json: String): Map<String, QueryState.StateSyncQueryState> =
        statesAdapter.fromJson(json) ?: emptyMap()

    private inline fun <T> call(context: String, block: () -> T): T = errorReporter.engineCall(context, block)
}
