package com.permutive.android.thirdparty.api.model

import java.util.Date

/**
 * Reports how third-party data was used in a session.
 */
data class SoltaVanUsageBody(
    val sessionId: String,
    val timestamp: Date,
    val usageData: Map<String, Any>
)
