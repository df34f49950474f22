/*
 * Retrofit endpoints that send tracked events in batches, look up the device's geo and ISP
 * details, and fetch a user's earlier events.
 */
package com.permutive.android.event.api

import com.permutive.android.event.api.model.GeoIspInformation
import com.permutive.android.event.api.model.GetEventResponse
import com.permutive.android.event.api.model.TrackBatchEventResponse
import com.permutive.android.event.api.model.TrackEventBody
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each call emits one value or one error through its Single; Retrofit sends the Boolean flag as
 * the text true or false.
 */
interface EventApi {
    /**
     * Sends a batch of events; the answer has one entry per event, in the order sent.
     */
    @POST("events")
    fun trackEvents(
        @Query("flag") flag: Boolean,
        @Body events: List<TrackEventBody>
    ): Single<List<TrackBatchEventResponse>>

    @GET("geoip")
    fun getGeoIspInformation(): Single<GeoIspInformation>

    /**
     * The user's events since the given ISO-8601 time (all of them when null).
     */
    @GET("users/{userId}/events")
    fun getEvents(
        @Path("userId") userId: String,
        @Query("since") since: String?
    ): Single<List<GetEventResponse>>
}
