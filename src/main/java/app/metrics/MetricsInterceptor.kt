/*
 * Wraps each call to the next interceptor in the metric sink's timer, then builds a request-time
 * metric labelled by the encoded path, which leaves out the host and the query.
 */
package app.metrics

import metrics.Metric
import metrics.MetricSink
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Records the time of each HTTP request, labelled with its path. Used as a network interceptor,
 * so responses from the cache are not timed.
 */
class MetricsInterceptor(
    private val metricSink: MetricSink
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return metricSink.trackTime({ chain.proceed(request) }) { Metric.requestTime(it, request.url.encodedPath) }
    }
}
