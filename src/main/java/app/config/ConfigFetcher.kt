/*
 * Wraps ConfigApi with a TypedStore keyed by workspace id. A successful fetch is written to the
 * store before it is emitted. The store lookup is also exposed on its own, so a caller can start
 * from it before any network call.
 */
package app.config

import app.storage.TypedStore
import com.permutive.android.config.api.ConfigApi
import com.permutive.android.config.api.model.SdkConfiguration
import io.reactivex.Single

/**
 * Fetches a workspace's configuration and keeps the last one fetched in the store, under the
 * workspace id. When a fetch fails, the stored one is served instead, if there is one.
 */
class ConfigFetcher(
    private val api: ConfigApi,
    private val store: TypedStore<SdkConfiguration>
) {
    /**
     * The store is written in doOnSuccess, so a failed fetch never overwrites it. With nothing
     * stored, the original error is passed on.
     */
    fun fetchConfiguration(workspaceId: String): Single<SdkConfiguration> =
        api.getConfiguration(workspaceId)
            .doOnSuccess { store.put(workspaceId, it) }
            .onErrorResumeNext { error: Throwable ->
                cachedConfiguration(workspaceId)?.let { Single.just(it) } ?: Single.error(error)
            }

    fun cachedConfiguration(workspaceId: String): SdkConfiguration? = store.get(workspaceId)
}
