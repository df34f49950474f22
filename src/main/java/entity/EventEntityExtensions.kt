package entity

import com.permutive.android.common.moshi.DateAdapter
import com.permutive.android.engine.model.Event
import entities.EventEntity

/**
 * The stored event as the engine receives it, with its own session and view ids.
 */
fun EventEntity.toEvent(): Event =
    Event(name, properties, DateAdapter.toDateString(time), sessionId, viewId)
