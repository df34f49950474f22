/*
 * Immutable map of event properties, built through Builder or from. Each step copies the map:
 * toBuilder copies so edits never reach the original, and build copies so later with calls never
 * change an instance already built.
 */
package com.permutive.android

/**
 * Properties of a tracked event. Values are primitives, strings, lists, nested EventProperties or
 * one of the markers in the companion, which the SDK replaces with Geo/ISP or Watson data before
 * the event is stored.
 */
class EventProperties internal constructor(
    private val properties: Map<String, Any>
) {

    /**
     * Returns a fresh copy each time, so the caller may change it freely.
     */
    internal fun toMutableMap(): MutableMap<String, Any> = properties.toMutableMap()

    /**
     * A builder that starts from these properties.
     */
    fun toBuilder(): Builder = Builder(properties.toMutableMap())

    override fun toString(): String = "EventProperties(properties=$properties)"

    class Builder internal constructor(
        private val properties: MutableMap<String, Any>
    ) {
        constructor() : this(mutableMapOf())

        /**
         * Sets the value of a key; a later value for the same key replaces an earlier one.
         */
        fun with(key: String, value: Any): Builder {
            properties[key] = value
            return this
        }

        fun build(): EventProperties = EventProperties(properties.toMap())
    }

    /**
     * from builds the map in argument order; a repeated key keeps its last value but its first
     * position.
     */
    companion object {
        /**
         * Escaping the dollar sign stops Kotlin from treating it as a string template, so each
         * marker's text begins with a literal dollar sign.
         */
        val geoCountry: Any = "\$geo_country"
        val geoIsp: Any = "\$geo_isp"
        val geoAsn: Any = "\$geo_asn"
        val watsonKeywords: Any = "\$watson_keywords"
        val watsonCategories: Any = "\$watson_categories"
        val watsonConcepts: Any = "\$watson_concepts"
        val watsonEntities: Any = "\$watson_entities"
        val watsonEmotion: Any = "\$watson_emotion"
        val watsonSentiment: Any = "\$watson_sentiment"
        val watsonLc: Any = "\$watson_lc"
        val watsonTr: Any = "\$watson_tr"

        /**
         * Properties holding the given pairs, in order.
         */
        fun from(vararg pairs: Pair<String, Any>): EventProperties = EventProperties(mapOf(*pairs))
    }
}
