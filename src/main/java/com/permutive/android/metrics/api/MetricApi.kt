/*
 * Retrofit posts one body of metrics to "metrics"; the Completable only reports success or
 * failure.
 */
package com.permutive.android.metrics.api

import com.permutive.android.metrics.api.model.MetricBody
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

interface MetricApi {
    @POST("metrics")
    fun trackMetrics(@Body body: MetricBody): Completable
}
