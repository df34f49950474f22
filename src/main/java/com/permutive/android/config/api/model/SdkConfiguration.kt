package com.permutive.android.config.api.model

/**
 * The workspace's SDK configuration as the CDN serves it. Every field has a default, so a
 * configuration that leaves fields out still reads.
 */
data class SdkConfiguration(
    val enableSdk: Boolean = true,
    /** Name of the database and of the key-value store. */
    val storageNamespace: String = "core",
    /** Whether the third-party usage table is trimmed when the database opens. */
    val trimUsageOnStart: Boolean = true,
    /** Rows the usage table keeps when trimmed. */
    val maxUsageRows: Int = 1000,
    /** Chance limit (1..100) under which a device uses state sync. */
    val stateSyncChance: Int = 100,
    /** Events the engine keeps in its cache. */
    val engineEventsCacheSize: Int = 1000,
    /** Chance limit (1..100) under which metrics are stored. */
    val metricChance: Int = 0,
    /** Wider chance limit under which metrics are stored on state-sync devices. */
    val stateSyncMetricChance: Int = 0,
    /** Stored metric rows above which new metrics are dropped. */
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
)
