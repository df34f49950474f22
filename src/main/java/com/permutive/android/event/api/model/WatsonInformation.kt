package com.permutive.android.event.api.model

/**
 * Watson's analysis of a page: keywords, categories, concepts, entities, emotion and sentiment.
 * Each part may be missing.
 */
data class WatsonInformation(
    val keywords: List<Any>?,
    val categories: List<WatsonTR>?,
    val concepts: List<Any>?,
    val entities: List<WatsonLC>?,
    val emotion: WatsonEmotion?,
    val sentiment: WatsonSentiment?
)
