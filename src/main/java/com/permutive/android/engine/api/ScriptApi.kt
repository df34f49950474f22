/*
 * Retrofit endpoints that fetch a workspace's state-sync and event-sync scripts; each path takes
 * the workspace id, and each Single emits the whole response body once.
 */
package com.permutive.android.engine.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The workspace's query scripts, as plain text.
 */
interface ScriptApi {
    @GET("{workspaceId}/state-sync-script")
    fun getStateSyncScript(@Path("workspaceId") workspaceId: String): Single<String>

    @GET("{workspaceId}/event-sync-script")
    fun getEventSyncScript(@Path("workspaceId") workspaceId: String): Single<String>
}
