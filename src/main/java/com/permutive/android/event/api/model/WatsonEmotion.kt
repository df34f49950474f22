/*
 * Nested optional levels of the emotion analysis: any level, and any single score, may be absent
 * and then reads as null.
 */
package com.permutive.android.event.api.model

/**
 * Watson's emotion analysis; the document level holds the scores for the whole page.
 */
data class WatsonEmotion(
    val document: Document?
) {
    data class Document(
        val emotion: Emotion?
    )

    data class Emotion(
        val anger: Double?,
        val disgust: Double?,
        val fear: Double?,
        val joy: Double?,
        val sadness: Double?
    )
}
