package com.permutive.android.event.api.model

import java.util.Date

/**
 * The server's id and time for an accepted event.
 */
data class TrackEventResponse(
    val id: String,
    val time: Date
)
