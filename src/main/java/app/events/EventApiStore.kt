/*
 * Serves the cached Geo/ISP value for 30 minutes after it was received, by the injected clock.
 * Otherwise it calls the API on the io scheduler and caches the result on success. Errors are not
 * cached, and callers that miss the cache at the same time each fetch.
 */
package app.events

import com.permutive.android.event.api.EventApi
import com.permutive.android.event.api.model.GeoIspInformation
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Geo/ISP information from the API, kept for [CACHE_PERIOD_MILLIS] after each fetch so that not
 * every tracked event asks for it.
 */
class EventApiStore(
    private val api: EventApi,
    private val clock: () -> Long
) : GeoIspSource {

    @Volatile
    private var cached: Pair<Long, GeoIspInformation>? = null

    override fun fetchGeoIspInformation(): Single<GeoIspInformation> =
        Single.defer {
            val current = cached
            // If the fetch was at 1,000,000 ms, a call at 2,799,999 is served from the cache,
            // since 1,799,999 is below 1,800,000. At 2,800,000 it fetches again.
            if (current != null && clock() - current.first < CACHE_PERIOD_MILLIS) {
                Single.just(current.second)
            } else {
                // The time is taken on success, so the 30 minutes run from when the response
                // arrived, not from when it was requested.
                api.getGeoIspInformation()
                    .subscribeOn(Schedulers.io())
                    .doOnSuccess { cached = Pair(clock(), it) }
            }
        }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        const val CACHE_PERIOD_MILLIS = 30 * 60 * 1000L
    }
}
