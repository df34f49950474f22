package com.permutive.android.engine.model

/**
 * The workspace's lookalike models, handed to the engine as they came; empty when there are none.
 */
data class LookalikeData(
    val lookalikeModels: List<Map<String, Any?>> = emptyList()
)
