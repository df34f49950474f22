/*
 * Adds the recording of fetched third-party data to segment syncing.
 */
package soltavan

/**
 * Stores fetched third-party data, as well as following the engine's query segments.
 */
interface SoltaVanWriter : SegmentQuerySource {
    fun recordSoltaVan(soltaVan: Map<String, List<String>>)
}
