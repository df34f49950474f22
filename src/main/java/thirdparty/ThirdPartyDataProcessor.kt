/*
 * Declares the pair that EventQueueProvider implements: process() does the fetching while
 * subscribed, and soltaVanObservable() carries the results.
 */
package thirdparty

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Keeps the third-party data of the current user up to date while process() runs.
 */
interface ThirdPartyDataProcessor {
    fun process(): Completable

    /**
     * The latest third-party data by provider; a new subscriber gets the latest value at once.
     */
    fun soltaVanObservable(): Observable<Map<String, List<String>>>
}
