package com.permutive.android.engine.model

/**
 * An event as the engine receives it; the time is an ISO-8601 string.
 */
data class Event(
    val name: String,
    val properties: Map<String, Any?>,
    val time: String,
    val sessionId: String?,
    val viewId: String?
)
