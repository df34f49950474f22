package com.permutive.android

/**
 * An identity of the user under a tag. A null identity removes the alias stored for that tag.
 */
data class Alias(
    val tag: String,
    val identity: String?
)
