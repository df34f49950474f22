package com.permutive.android.event.api.model

import java.util.Date

/**
 * One of the user's earlier events as the API returns it.
 */
data class GetEventResponse(
    val id: String,
    val userId: String,
    val name: String,
    val time: Date,
    val sessionId: String?,
    val viewId: String?,
    val segments: List<Int>,
    val properties: Map<String, Any>
)
