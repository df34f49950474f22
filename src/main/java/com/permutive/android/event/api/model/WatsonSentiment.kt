package com.permutive.android.event.api.model

/**
 * Watson's sentiment analysis; the document level is passed on as it came.
 */
data class WatsonSentiment(
    val document: Map<String, Any>?
)
