package com.permutive.android.metrics.api.model

import java.util.Date

/**
 * One recorded metric of a [MetricBody].
 */
data class MetricItem(
    val name: String,
    val value: Double,
    val time: Date,
    val dimensions: Map<String, Any>
)
