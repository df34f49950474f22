package com.permutive.android.identify.api.model

/**
 * One alias of an identify request; a lower priority ranks first.
 */
data class AliasIdentity(
    val identity: String,
    val tag: String,
    val priority: Int
)
