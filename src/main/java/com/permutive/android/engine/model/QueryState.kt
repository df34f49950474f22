/*
 * Two shapes of per-query state, one for each engine kind, share one test of whether a query
 * holds.
 */
package com.permutive.android.engine.model

/**
 * The state of one query as an engine reports it, keyed by query id.
 */
sealed class QueryState {

    /**
     * Whether the query holds for the user.
     */
    abstract fun isActive(): Boolean

    /**
     * A query state of the state-sync engine: the query's internal state and its result.
     */
    data class StateSyncQueryState(
        val state: Map<String, Any?> = emptyMap(),
        val result: Any? = null
    ) : QueryState() {
        /**
         * Only a Boolean true counts; null, false or any other value, such as the number 1, leaves
         * the query inactive.
         */
        override fun isActive(): Boolean = result == true
    }

    /**
     * A query state of the event-sync engine: its result only.
     */
    data class EventSyncQueryState(
        val result: Any? = null
    ) : QueryState() {
        override fun isActive(): Boolean = result == true
    }
}
