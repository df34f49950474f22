/*
 * An immutable snapshot of SDK status: a new state or timing is recorded by copying it, and the
 * companion supplies the zero starting point.
 */
package com.permutive.android.metrics

/**
 * A snapshot of the SDK's state and timings. Durations are in milliseconds.
 */
data class SdkMetrics(
    val state: SdkState,
    val initialisationTaskDuration: Long,
    val queryLanguageDuration: Long,
    val sdkSegments: Int,
    val eventsProcessed: Int
) {
    /**
     * Each call builds a fresh snapshot, and as a data class two such snapshots compare equal.
     */
    companion object {
        /**
         * The snapshot before anything ran: Idle and all zeros.
         */
        fun initial(): SdkMetrics = SdkMetrics(
            state = SdkState.Idle,
            initialisationTaskDuration = 0L,
            queryLanguageDuration = 0L,
            sdkSegments = 0,
            eventsProcessed = 0
        )
    }
}
