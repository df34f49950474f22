package com.permutive.android.state

import com.permutive.android.engine.model.QueryState

/**
 * The query states last sent to the server for a user, with the server's lastSeen of that sync.
 */
data class PersistedState(
    val userId: String,
    val lastSeen: Long,
    val states: Map<String, QueryState.StateSyncQueryState>
)
