/*
 * Declares a stream of third-party data for an alias map, with each emission paired with its
 * Source.
 */
package soltavan

import io.reactivex.Observable

/**
 * Third-party data (segments by provider) for a user's aliases, each value tagged with where it
 * came from.
 */
interface SoltaVanSource {
    fun observeSoltaVan(aliases: Map<String, String>): Observable<Pair<Map<String, List<String>>, Source>>

    enum class Source {
        API,
        CACHE
    }
}
