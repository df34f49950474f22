package com.permutive.android.metrics.api.model

/**
 * The metrics recorded in one context (event count, segment count, referrer), sent together.
 */
data class MetricBody(
    val platform: String,
    val eventCount: Int,
    val segmentCount: Int,
    val referrer: String?,
    val metrics: List<MetricItem>
)
