package com.permutive.android.config.api.model

/**
 * The workspace's SDK configuration as the CDN serves it. Every field has a default, so a
 * configuration that leaves fields out still reads. The one-letter functions are the names the
 * SDK's callers use for some of the fields.
 */
data class SdkConfiguration(
    val enableSdk: Boolean = true,
    val storageNamespace: String = "core",
    val trimUsageOnStart: Boolean = true,
    val maxUsageRows: Int = 1000,
    val stateSyncChance: Int = 100,
    val engineEventsCacheSize: Int = 1000,
    val metricChance: Int = 0,
    val stateSyncMetricChance: Int = 0,
    val maxStoredMetrics: Int = 1000,
    val mediaEngagementEnabled: Boolean = true,
    val mediaEngagementIntervalSeconds: Long = 10,
    val pageEngagementEnabled: Boolean = true,
    val pageEngagementIntervalSeconds: Long = 10,
    val trimMemoryLevels: List<Int> = emptyList(),
    val batchSize: Int = 20,
    val publishDelaySeconds: Long = 5,
    val geoIspTimeoutSeconds: Int = 5,
    val watsonTimeoutSeconds: Int = 5,
    val stateSyncDebounceInSeconds: Long = 5,
    val syncEventsWaitInSeconds: Long = 60,
    val scriptPollingIntervalSeconds: Long = 3600,
    val eventsCacheSizeLimit: Int = 1000,
    val errorReportWindowSeconds: Int = 3600,
    val maxErrorsPerWindow: Int = 10,
    val sessionTimeoutSeconds: Long = 1800,
    val reactions: Map<String, List<String>> = emptyMap()
) {
    /** Name of the database and of the key-value store. */
    fun u(): String = storageNamespace

    /** Whether the third-party usage table is trimmed when the database opens. */
    fun m(): Boolean = trimUsageOnStart

    /** Rows the usage table keeps when trimmed. */
    fun l(): Int = maxUsageRows

    /** Chance limit (1..100) under which a device uses state sync. */
    fun x(): Int = stateSyncChance

    /** Events the engine keeps in its cache. */
    fun t(): Int = engineEventsCacheSize

    /** Chance limit (1..100) under which metrics are stored. */
    fun F(): Int = metricChance

    /** Wider chance limit under which metrics are stored on state-sync devices. */
    fun A(): Int = stateSyncMetricChance

    /** Stored metric rows above which new metrics are dropped. */
    fun r(): Int = maxStoredMetrics

    fun a(): Boolean = mediaEngagementEnabled

    fun b(): Long = mediaEngagementIntervalSeconds

    fun f(): Boolean = pageEngagementEnabled

    fun g(): Long = pageEngagementIntervalSeconds
}
