/*
 * Declares syncing of query segments from a SegmentSource, seeded with an initial user id and list
 * of segment ids.
 */
package soltavan

import engine.SegmentSource
import io.reactivex.Completable

/**
 * Follows the query segments (user id and segment ids) an engine reports, starting from the given
 * ones.
 */
interface SegmentQuerySource {
    fun syncQuerySegments(
        initialQuerySegments: Pair<String, List<Int>>,
        querySegmentsProvider: SegmentSource
    ): Completable
}
