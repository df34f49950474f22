/*
 * Watches the engine's query states and writes a usage row whenever a user's third-party usage
 * changes. Each emission is reduced to the user id plus a map from query id to the value that
 * query's state keeps under USAGE_KEY. Pairs equal to the previous one are dropped, and so are
 * empty maps. Each remaining pair becomes one insert on the io scheduler. concatMapCompletable
 * runs these inserts one at a time, in arrival order.
 */
package soltavan

import com.permutive.android.engine.model.QueryState
import config.ConfigProvider
import dao.ThirdPartyDbStore
import entity.UsageEntity
import errorreport.AppInfoProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import logging.Logger
import java.util.Date

/**
 * Stores the third-party data usage the engine reports with its query states, once per change
 * and user, for ThirdPartyUsagePublisher to send. The user id is stored as the session id.
 */
internal class ThirdPartyRecorder(
    private val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>>,
    private val configProvider: ConfigProvider,
    private val errorReporter: AppInfoProvider,
    private val dao: ThirdPartyDbStore,
    private val logger: Logger,
    private val currentDateFunc: () -> Date
) {

    fun recordUsage(): Completable =
        queryStatesObservable
            .map { (userId, queryStates) -> userId to queryStates.thirdPartyUsage() }
            .distinctUntilChanged()
            .filter { (_, usage) -> usage.isNotEmpty() }
            .concatMapCompletable { (userId, usage) ->
                Completable
                    .fromAction {
                        logger.debug { "Recording third-party data usage for $userId: $usage" }
                        // The timestamp comes from currentDateFunc at insert time, not from the
                        // moment the query states arrived.
                        dao.insert(UsageEntity(sessionId = userId, timestamp = currentDateFunc(), usageData = usage))
                    }
                    .subscribeOn(Schedulers.io())
                    // A failed insert is reported and the recording goes on.
                    .doOnError { errorReporter.report("Cannot record third party data usage", it) }
                    .onErrorComplete()
            }

    companion object {
        /**
         * Key of a query's state under which the engine reports the third-party data that query
         * used.
         */
        const val USAGE_KEY = "thirdPartyUsage"

        /**
         * The usage reported by each query that reports one, by query id.
         */
        private fun Map<String, QueryState>.thirdPartyUsage(): Map<String, Any> =
            mapNotNull { (queryId, queryState) ->
                (queryState as? QueryState.StateSyncQueryState)?.state?.get(USAGE_KEY)?.let { queryId to it }
            }.toMap()
    }
}
