package querystate

import com.permutive.android.engine.model.QueryState

/**
 * A legacy event-sync state as a state-sync state: the result carries over, with no internal state.
 */
fun QueryState.EventSyncQueryState.toMigratedQueryState(): QueryState.StateSyncQueryState =
    QueryState.StateSyncQueryState(result = result)

/**
 * The ids of the queries that hold; keys that are not integers are no segments.
 */
fun Map<String, QueryState.StateSyncQueryState>.toSegments(): List<Int> =
    filterValues { it.isActive() }.keys.mapNotNull { it.toIntOrNull() }
