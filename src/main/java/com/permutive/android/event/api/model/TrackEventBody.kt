package com.permutive.android.event.api.model

import java.util.Date

/**
 * One event as it is sent to the API.
 */
data class TrackEventBody(
    val userId: String,
    val name: String,
    val time: Date,
    val sessionId: String,
    val viewId: String?,
    val segments: List<Int>,
    val properties: Map<String, Any>
)
