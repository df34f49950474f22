package com.permutive.android.event.api.model

/**
 * One entity found by Watson.
 */
data class WatsonLC(
    val label: String?
)
