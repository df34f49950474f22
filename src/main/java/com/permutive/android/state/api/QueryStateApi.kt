/*
 * Retrofit endpoints that post a state body, each with a fetchUnseenEvents flag sent as a query
 * parameter.
 */
package com.permutive.android.state.api

import com.permutive.android.state.api.model.StateBody
import com.permutive.android.state.api.model.StateResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query
import arrow.core.Option

interface QueryStateApi {
    /**
     * A JSON null answer reads as None, any other answer as Some holding the
     * response (see adapters.CollectionAdapterFactory).
     */
    @POST("state")
    fun synchroniseState(
        @Body body: StateBody,
        @Query("fetchUnseenEvents") fetchUnseenEvents: Boolean
    ): Single<Option<StateResponse>>

    /**
     * Emits Unit once the call succeeds; the response is not turned into a value.
     */
    @POST("state/legacy")
    fun synchroniseLegacyState(
        @Body body: StateBody,
        @Query("fetchUnseenEvents") fetchUnseenEvents: Boolean
    ): Single<Unit>
}
