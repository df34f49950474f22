/*
 * Supplies third-party segment data for an alias map, preferring the API and caching the last
 * successful response together with its aliases. observeSoltaVan first emits one result: an API
 * fetch, or the cached value if that fetch fails. After 100 ms it follows session ids, skips the
 * first, and refetches on each later one; switchMapSingle cancels any fetch still pending. Only
 * these later fetches go through networkErrorHandler before falling back to the cache. Every
 * result is tagged as coming from API or CACHE.
 */
package soltavan

import app.events.SessionIdProvider
import app.storage.Preference
import arrow.core.getOrElse
import arrow.core.toOption
import com.permutive.android.thirdparty.api.SoltaVanApi
import com.permutive.android.thirdparty.api.model.SoltaVanBody
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import network.NetworkErrorHandler

internal class SoltaVanProvider(
    private val api: SoltaVanApi,
    private val sessionIdProvider: SessionIdProvider,
    private val repository: Preference<Pair<Map<String, String>, Map<String, List<String>>>>,
    private val networkErrorHandler: NetworkErrorHandler
) : SoltaVanSource {

    override fun observeSoltaVan(
        aliases: Map<String, String>
    ): Observable<Pair<Map<String, List<String>>, SoltaVanSource.Source>> {

        // defer builds the fetch at subscription time, so each subscriber triggers its own
        // request.
        return Single.defer { fetchOrCache(aliases) }
            .toObservable()
            .concatWith(
                Single.timer(100, TimeUnit.MILLISECONDS).flatMapObservable {
                    // skip(1) drops the first session id emitted, so a refetch happens only on a
                    // second or later emission.
                    sessionIdProvider
                        .observeSessionIds()
                        .skip(1)
                        .switchMapSingle {
                            fetchWithErrorHandling(aliases)
                        }
                }
            )
            .subscribeOn(Schedulers.io())
    }

    private fun fetchWithErrorHandling(
        aliases: Map<String, String>
    ): Single<Pair<Map<String, List<String>>, SoltaVanSource.Source>> {
        return fetchAndPersist(aliases)
            .compose(networkErrorHandler.applyDefaultObservableErrorHandling())
            .onErrorResumeNext { _: Throwable ->
                readFromCache(aliases)
            }
    }

    private fun fetchOrCache(
        aliases: Map<String, String>
    ): Single<Pair<Map<String, List<String>>, SoltaVanSource.Source>> {
        return fetchAndPersist(aliases)
            .onErrorResumeNext { _: Throwable ->
                readFromCache(aliases)
            }
    }

    private fun fetchAndPersist(
        aliases: Map<String, String>
    ): Single<Pair<Map<String, List<String>>, SoltaVanSource.Source>> {
        // Empty aliases never reach the network or the repository; they yield an empty map
        // labelled CACHE.
        return if (aliases.isEmpty()) {
            Single.just(emptyMap<String, List<String>>() to SoltaVanSource.Source.CACHE)
        } else {
            Single
                .defer {
                    // Deferring means the request is created per subscription, so a resubscribe
                    // makes a new call.
                    api.getData(SoltaVanBody(aliases))
                }
                .doOnSuccess { repository.set(aliases to it) } // side effect here to persist
                .map{ it to SoltaVanSource.Source.API }
        }
    }

    private fun readFromCache(
        aliases: Map<String, String>
    ): Single<Pair<Map<String, List<String>>, SoltaVanSource.Source>> {
        return Single
            .fromCallable {
                // A cached response is used only when its stored aliases equal the requested ones;
                // otherwise, or when nothing is stored, the result is an empty map. For example, a
                // cache stored for {"x" to "1"} gives an empty map when {"x" to "2"} is requested.
                repository.get().toOption()
                    .filter { cachedResponse -> cachedResponse.first == aliases}
                    .map { soltaVan -> soltaVan.second }
                    .getOrElse { emptyMap() }
            }
            .map{ it to SoltaVanSource.Source.CACHE }
    }
}
