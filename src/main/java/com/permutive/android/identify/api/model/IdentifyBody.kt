package com.permutive.android.identify.api.model

/**
 * Identifies a user by their aliases.
 */
data class IdentifyBody(
    val userId: String,
    val aliases: List<AliasIdentity>
)
