package com.permutive.android.state.api.model

/**
 * The server's external state for the user (JSON) and the lastSeen to send next time.
 */
data class StateResponse(
    val state: String,
    val lastSeen: Long
)
