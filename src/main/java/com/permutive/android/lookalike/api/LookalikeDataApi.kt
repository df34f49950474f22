/*
 * Retrofit fetches a workspace's lookalike models from "{workspaceId}/lookalikes" and emits them
 * once as a Single.
 */
package com.permutive.android.lookalike.api

import com.permutive.android.engine.model.LookalikeData
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface LookalikeDataApi {
    @GET("{workspaceId}/lookalikes")
    fun getLookalikeData(@Path("workspaceId") workspaceId: String): Single<LookalikeData>
}
