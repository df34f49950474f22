/*
 * Declares the two POST calls for third-party data: one returns segments keyed by provider for a
 * set of aliases, and the other reports usage and returns no body.
 */
package com.permutive.android.thirdparty.api

import com.permutive.android.thirdparty.api.model.SoltaVanBody
import com.permutive.android.thirdparty.api.model.SoltaVanUsageBody
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface SoltaVanApi {
    /**
     * Third-party segments by provider for the given aliases.
     */
    @POST("tpd/segments")
    fun getData(@Body body: SoltaVanBody): Single<Map<String, List<String>>>

    @POST("tpd/usage")
    fun reportUsage(@Body body: SoltaVanUsageBody): Completable
}
