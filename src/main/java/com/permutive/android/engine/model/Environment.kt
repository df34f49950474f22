package com.permutive.android.engine.model

/**
 * What the engine evaluates queries against besides events: the user and session, third-party
 * data by provider, the user's segments and the lookalike data.
 */
data class Environment(
    val userId: String,
    val sessionId: String,
    val thirdPartyData: Map<String, List<String>>,
    val segments: Set<String>,
    val lookalikeData: LookalikeData
)
