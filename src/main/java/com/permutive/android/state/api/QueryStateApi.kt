package com.permutive.android.state.api

import com.permutive.android.state.api.model.StateBody
import com.permutive.android.state.api.model.StateResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query
import tuples.Result

interface QueryStateApi {
    /**
     * A JSON null answer reads as ResultEmpty, any other answer as ResultFailure holding the
     * response (see adapters.CollectionAdapterFactory).
     */
    @POST("state")
    fun synchroniseState(
        @Body body: StateBody,
        @Query("fetchUnseenEvents") fetchUnseenEvents: Boolean
    ): Single<Result<StateResponse>>

    @POST("state/legacy")
    fun synchroniseLegacyState(
        @Body body: StateBody,
        @Query("fetchUnseenEvents") fetchUnseenEvents: Boolean
    ): Single<Unit>
}
