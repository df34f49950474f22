/*
 * Derives segments and reactions from one stream of query states keyed by query id, and both
 * outputs suppress repeats. A reaction keeps only those of its query ids that are current
 * segments: with segments [12], a reaction listing "12" and "99" gives [12]. Nothing is emitted
 * for reactions until both the states and the configuration have emitted.
 */
package com.permutive.android

import com.permutive.android.engine.model.QueryState
import config.ConfigProvider
import errorreport.AppInfoProvider
import io.reactivex.Observable
import logging.Logger
import arrow.core.Option
import arrow.core.getOrElse

/**
 * Turns the engine's query states into the user's segments (the ids of the queries that hold) and
 * reactions (for each reaction of the configuration, those of its query ids that hold).
 */
class TriggersProviderImpl(
    private val queryStates: Observable<Map<String, QueryState>>,
    private val configProvider: ConfigProvider,
    errorReporter: AppInfoProvider,
    private val logger: Logger
) {
    /**
     * Query ids that are not integers are dropped: states {"12" active, "abc" active, "7"
     * inactive} give [12]. The stream is not shared, so each subscriber maps the states itself.
     */
    private val segments: Observable<List<Int>> =
        queryStates.map { states -> states.filterValues { it.isActive() }.keys.mapNotNull { it.toIntOrNull() } }

    fun querySegmentsObservable(): Observable<List<Int>> =
        segments
            .distinctUntilChanged()
            .doOnNext { logger.debug { "Segments: $it" } }

    /**
     * None gives every reaction, a reaction name only that one.
     */
    fun queryReactionsObservable(reaction: Option<String>): Observable<Map<String, List<Int>>> =
        Observable.combineLatest(
            segments,
            configProvider.configuration.map { it.reactions }
        ) { userSegments, reactions ->
            reactions
                .filterKeys { name -> reaction.map { it == name }.getOrElse { true } }
                .mapValues { (_, queryIds) -> queryIds.mapNotNull { it.toIntOrNull() }.filter { it in userSegments } }
        }
            .distinctUntilChanged()
            .doOnNext { logger.debug { "Reactions: $it" } }
}
