/*
 * Holds the configuration in a BehaviorSubject, so each new subscriber at once gets the latest
 * value. sync() is the write side and configuration is the read side. The subject is made on first
 * use, seeded from the store when a configuration is cached there, and otherwise stays empty until
 * the first successful sync.
 */
package app.config

import com.permutive.android.config.api.model.SdkConfiguration
import config.ConfigProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import logging.Logger
import network.NetworkErrorHandler

/**
 * Starts with the stored configuration, if any; sync() fetches a new one. Equal configurations
 * in a row are emitted once.
 */
class ConfigProviderImpl(
    private val workspaceId: String,
    private val configFetcher: ConfigFetcher,
    private val logger: Logger,
    private val networkErrorHandler: NetworkErrorHandler
) : ConfigProvider {

    /**
     * Because the subject is lazy, the store is read on first use of configuration or on the first
     * successful sync, not at construction.
     */
    private val subject: BehaviorSubject<SdkConfiguration> by lazy {
        configFetcher.cachedConfiguration(workspaceId)
            ?.let { BehaviorSubject.createDefault(it) }
            ?: BehaviorSubject.create()
    }

    /**
     * Each get builds a new distinctUntilChanged view, so every subscriber filters repeats on its
     * own, comparing by equals.
     */
    override val configuration: Observable<SdkConfiguration>
        get() = subject.distinctUntilChanged()

    /**
     * Fetches the configuration once and emits it. While none can be fetched or read from the
     * store, the fetch is retried once connected.
     */
    fun sync(): Completable =
        configFetcher.fetchConfiguration(workspaceId)
            .compose(networkErrorHandler.applyCompletableErrorHandling<SdkConfiguration>(true) {
                "Error fetching configuration for workspace $workspaceId"
            })
            .doOnSuccess {
                logger.debug { "Configuration synced" }
                // Subscribers see this value only if it differs from the one they saw last.
                subject.onNext(it)
            }
            .ignoreElement()
}
