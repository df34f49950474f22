/*
 * Callers tell the states apart by type: Running and Idle are single objects, and Stopped is a
 * data class.
 */
package com.permutive.android.metrics

/**
 * Whether the SDK runs. Idle until a dependency graph runs; Stopped carries the cause, if any.
 */
sealed class SdkState {
    data object Running : SdkState()

    data object Idle : SdkState()

    data class Stopped(val throwable: Throwable?) : SdkState()
}
