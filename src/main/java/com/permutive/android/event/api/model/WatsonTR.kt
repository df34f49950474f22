package com.permutive.android.event.api.model

/**
 * One category found by Watson.
 */
data class WatsonTR(
    val label: String?
)
