package model

import entities.EventEntity
import java.util.Date

/**
 * A new events-table row (id 0, so the database assigns one), built with named arguments.
 */
fun Event(
    userId: String?,
    category: String,
    timestamp: Date,
    sessionId: String?,
    viewId: String?,
    segments: List<Int>,
    attributes: Map<String, Any>,
    status: String
): EventEntity = EventEntity(0L, userId, category, timestamp, sessionId, viewId, segments, attributes, status)
