package com.permutive.android.state.api.model

/**
 * A state sync request: the JSON delta of the user's query states since lastSeen.
 */
data class StateBody(
    val userId: String,
    val deviceId: String,
    val state: String,
    val lastSeen: Long
)
