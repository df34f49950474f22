/*
 * Defines the metric value type and the factories that give each metric its fixed name. The
 * duration factories go through millisToSeconds. Counts and sizes become doubles unchanged. Only
 * the API-call and HTTP-request metrics carry labels; every other metric keeps the empty default.
 */
package metrics

/**
 * One measured value with its labels. Durations are given in milliseconds and kept in seconds.
 */
data class Metric(
    val name: String,
    val value: Double,
    val labels: Map<String, Any> = emptyMap()
) {
    companion object {
        /**
         * For example, a 250 ms SET_TITLE call on the main thread gives a value of 0.25, with the
         * labels api = SET_TITLE and main_thread = true. The main_thread label holds a Boolean,
         * not a string.
         */
        fun fromApiCall(apiName: ApiName, duration: Long, onMainThread: Boolean): Metric = Metric(
            name = "sdk_api_call_duration_seconds",
            value = duration.millisToSeconds(),
            labels = mapOf("api" to apiName.name, "main_thread" to onMainThread)
        )

        /**
         * Used heap in bytes.
         */
        fun memoryUsage(bytes: Long): Metric = Metric("sdk_memory_usage_bytes", bytes.toDouble())

        /**
         * Used heap as a share of the allocated heap.
         */
        fun memoryRatio(ratio: Double): Metric = Metric("sdk_memory_usage_ratio", ratio)

        /**
         * Counts convert to Double exactly, so 42 is recorded as 42.0.
         */
        fun eventsPublished(count: Int): Metric = Metric("sdk_events_published_count", count.toDouble())

        fun eventsFailed(count: Int): Metric = Metric("sdk_events_publish_failed_count", count.toDouble())

        /**
         * Time the query language took to process tracked events.
         */
        fun fromId(duration: Long): Metric =
            Metric("sdk_events_querylanguage_seconds", duration.millisToSeconds())

        /**
         * Time of an engine start, restart or user switch.
         */
        fun engineOperationTime(duration: Long): Metric =
            Metric("sdk_initialisation_task_duration_seconds", duration.millisToSeconds())

        /**
         * Time of one external update during state sync.
         */
        fun updateExternal(duration: Long): Metric =
            Metric("sdk_state_sync_update_external_seconds", duration.millisToSeconds())

        /**
         * Time taken to calculate one state-sync delta.
         */
        fun calculateDelta(duration: Long): Metric =
            Metric("sdk_state_sync_calculate_delta_seconds", duration.millisToSeconds())

        /**
         * The three migration timings below share one conversion and differ only in name.
         */
        fun migrationDirectTime(duration: Long): Metric =
            Metric("sdk_migration_direct_seconds", duration.millisToSeconds())

        fun migrationViaCacheTime(duration: Long): Metric =
            Metric("sdk_migration_via_cache_seconds", duration.millisToSeconds())

        fun mergeStatesMigrationTime(duration: Long): Metric =
            Metric("sdk_migration_merge_states_seconds", duration.millisToSeconds())

        /**
         * 1 when online, 0 when not.
         */
        fun onlineStatus(isOnline: Boolean): Metric = Metric("sdk_online_status", if (isOnline) 1.0 else 0.0)

        /**
         * Length of the stored query states text.
         */
        fun queryStatesSize(size: Int): Metric = Metric("sdk_query_states_size_characters", size.toDouble())

        /**
         * Time of one HTTP request, labelled with its path.
         */
        fun requestTime(duration: Long, path: String): Metric = Metric(
            name = "sdk_http_request_duration_seconds",
            value = duration.millisToSeconds(),
            labels = mapOf("path" to path)
        )

        /**
         * Uses floating division: 1500 ms gives 1.5 s, where a Long division would have given 1.
         */
        private fun Long.millisToSeconds(): Double = this / 1000.0
    }
}
