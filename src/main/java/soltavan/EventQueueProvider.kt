/*
 * Turns the stored aliases into a tag-to-identity map and fetches third-party data again each time
 * that map changes. Each result goes into a BehaviorSubject, which soltaVanObservable exposes
 * read-only. Nothing reaches that subject until process() is subscribed, and it stops updating
 * once that subscription ends. Every result is published, but only results tagged API go to the
 * recorder.
 */
package soltavan

import config.ConfigProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import logging.Logger
import dao.ProfileDbStore
import thirdparty.ThirdPartyDataProcessor

/**
 * Fetches the third-party data for the stored aliases whenever they change and keeps the latest
 * for the engine. Data from the API is also stored as events; data from the cache was stored when
 * it was fetched.
 */
internal class EventQueueProvider(
    private val configProvider: ConfigProvider,
    private val soltaVanProvider: SoltaVanProvider,
    private val soltaVanRecorder: SoltaVanEventRecorder,
    private val aliasDao: ProfileDbStore,
    private val logger: Logger
) : ThirdPartyDataProcessor {

    private val soltaVanSubject = BehaviorSubject.create<Map<String, List<String>>>()

    override fun process(): Completable =
        aliasDao.aliases()
            .map { aliases -> aliases.associate { it.tag to it.identity } }
            .distinctUntilChanged()
            .toObservable()
            // A change of aliases drops the data still being fetched for the old ones.
            .switchMap { soltaVanProvider.observeSoltaVan(it) }
            .doOnNext { (soltaVan, source) ->
                logger.debug { "Third-party data from $source: $soltaVan" }
                soltaVanSubject.onNext(soltaVan)
                if (source == SoltaVanSource.Source.API) {
                    soltaVanRecorder.recordSoltaVan(soltaVan)
                }
            }
            .ignoreElements()

    override fun soltaVanObservable(): Observable<Map<String, List<String>>> = soltaVanSubject.hide()
}
