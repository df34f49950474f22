/*
 * Retrofit asks the "watson" endpoint to analyse the page at the given URL, with the flag sent as
 * a query parameter.
 */
package com.permutive.android.event.api

import com.permutive.android.event.api.model.WatsonInformation
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface WatsonApi {
    @GET("watson")
    fun getWatsonInformation(
        @Query("url") url: String,
        @Query("flag") flag: Boolean
    ): Single<WatsonInformation>
}
