/*
 * Retrofit fetches a workspace's SDK configuration from "{workspaceId}/config" and emits it once
 * as a Single.
 */
package com.permutive.android.config.api

import com.permutive.android.config.api.model.SdkConfiguration
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface ConfigApi {
    @GET("{workspaceId}/config")
    fun getConfiguration(@Path("workspaceId") workspaceId: String): Single<SdkConfiguration>
}
