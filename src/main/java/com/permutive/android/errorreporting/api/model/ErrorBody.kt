package com.permutive.android.errorreporting.api.model

import java.util.Date

/**
 * One stored error as it is reported to the API.
 */
data class ErrorBody(
    val timestamp: Date,
    val userId: String,
    val hostApp: String,
    val device: String,
    val scriptVersion: String,
    val message: String,
    val stackTrace: String?,
    val sdkVersion: String,
    val userAgent: String
)
