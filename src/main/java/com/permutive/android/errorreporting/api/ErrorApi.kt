/*
 * Retrofit posts one error body to "errors"; the Completable only signals success or failure.
 */
package com.permutive.android.errorreporting.api

import com.permutive.android.errorreporting.api.model.ErrorBody
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

interface ErrorApi {
    @POST("errors")
    fun reportError(@Body body: ErrorBody): Completable
}
