package com.permutive.android.identify.api.model

/**
 * The user id the server settled on for the aliases.
 */
data class IdentifyResponse(
    val userId: String
)
