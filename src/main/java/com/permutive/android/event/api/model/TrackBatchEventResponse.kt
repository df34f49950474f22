package com.permutive.android.event.api.model

import arrow.core.Either
import com.permutive.android.common.model.RequestError

/**
 * The outcome for one event of a batch: its status code and, by that code, either the accepted
 * event (Right) or the request error (Left).
 */
data class TrackBatchEventResponse(
    val code: Int,
    val body: Either<RequestError, TrackEventResponse>
)
