package com.permutive.android.common.model

/**
 * The error body the API sends with a failed request.
 */
data class RequestError(
    val message: String
)
