/*
 * Retrofit posts a user's aliases to "identify" and emits the server's response once through a
 * Single.
 */
package com.permutive.android.identify.api

import com.permutive.android.identify.api.model.IdentifyBody
import com.permutive.android.identify.api.model.IdentifyResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface IdentifyApi {
    @POST("identify")
    fun identify(@Body body: IdentifyBody): Single<IdentifyResponse>
}
