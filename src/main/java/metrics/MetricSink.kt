/*
 * Declares what code calls to record metrics. The timing methods wrap a block and hand back its
 * result, so a call can be measured in place.
 */
package metrics

/**
 * Takes metrics: single values, timed blocks and timed public calls.
 */
interface MetricSink {
    /**
     * Runs func and records create(duration in ms); the result of func is returned.
     */
    fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T

    fun track(metric: Metric)

    /**
     * Records a snapshot of the current memory use.
     */
    fun flush()

    /**
     * Runs func and records its duration under name.
     */
    fun <T> trackApiCall(name: ApiName, func: () -> T): T
}
