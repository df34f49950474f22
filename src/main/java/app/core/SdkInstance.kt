/*
 * Builds an SDK object that, on an IO thread at construction, loads remote configuration and, each
 * time the config turns the SDK on, creates a dependency graph of database, repository, Retrofit
 * clients and trackers. It tears that graph down again when the config turns the SDK off. Public
 * calls go through host and wrapper objects that read `currentDependencies` or `dependencyHolder`
 * at call time. Before a graph exists they run untracked, return null or drop reports. Every write
 * to `metrics` goes through the synchronized `metricsUpdater`, which moves the state among Idle,
 * Running and Stopped. Rx subscriptions are collected in `disposables`, which `close()` clears on
 * an IO thread.
 */
package app.core

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import app.config.ConfigFetcher
import config.ConfigProvider
import app.config.ConfigProviderImpl
import app.config.isSdkEnabled
import context.ClientContext as ClientContextProvider
import context.ClientContextRecorder
import app.context.DefaultClientContextProvider
import app.context.DeviceInfoProvider
import app.events.ClosableTrackingSession
import app.events.EngagementContext
import app.events.EventTracker
import app.events.ClosableTrackingSession as PageTracker
import app.events.HttpClientExtensionsKt
import app.identity.AliasListener
import identity.AliasStore
import app.logging.DefaultLogger
import logging.Logger
import app.memory.MemoryTrimObserver
import app.memory.Resumable as LifecycleProvider
import app.memory.SdkLifecycleController
import metrics.ApiName
import metrics.Metric
import metrics.MetricSink as MetricTracker
import metrics.MetricUpdater
import app.metrics.MetricsInterceptor
import app.network.AuthInterceptor
import network.NetworkConnectivityProvider as NetworkConnectivity
import app.network.NetworkConnectivityProvider
import app.network.NetworkErrorHandler
import app.network.OverrideCacheInterceptor
import storage.LocalRepository as NamespacedRepository
import app.storage.Preference
import app.storage.UserAgentProvider
import com.permutive.android.Alias
import com.permutive.android.EventProperties
import com.permutive.android.common.model.RequestError
import com.permutive.android.config.api.ConfigApi
import com.permutive.android.config.api.model.SdkConfiguration
import com.permutive.android.identity.AliasProvider
import com.permutive.android.metrics.SdkMetrics
import com.permutive.android.metrics.SdkState
import com.squareup.moshi.Moshi
import engine.EngineFactory
import errorreport.AppInfoProvider as ErrorReporter
import app.core.WebTracking as PageContextHost
import app.core.PageTracking as PageTrackingHost
import app.core.EventTracker as AdTrackerHost
import app.core.MediaTracking as MediaTrackerHost
import app.core.ContextTracking as PlayerTrackerHost
import app.core.IdentityTracking as IdentityHost
import app.core.Dispatcher as DependencyProvider
import app.events.TrackingSession
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.Closeable
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import arrow.core.Option
import arrow.core.None
import arrow.core.Some
import arrow.core.getOrElse
import arrow.core.toOption

/**
 * SDK instance that wires configuration, networking, identity and trackers together.
 */
@Suppress("TooManyFunctions")
class SdkInstance(
    private val context: Context,
    private val workspaceId: String,
    private val apiKey: String,
    private val aliasProviders: List<AliasProvider>,
    private val baseUrl: String,
    private val cdnBaseUrl: String,
    private val engineFactoryCreator: (Moshi) -> EngineFactory,
    private val syncIntervalMs: Long,
    private val loggingEnabled: Boolean
) : EngagementContext, Closeable {

    /**
     * Each constant tells createRetrofitBuilder how to build one client: whether to use baseUrl or
     * cdnBaseUrl, whether to attach the shared disk cache, whether to add
     * OverrideCacheInterceptor, and whether MetricsInterceptor records network calls. CDN uses the
     * CDN URL with both the cache and the override. API uses the base URL with metrics and no
     * cache. CACHED_API is API plus the cache.
     */
    private enum class EndpointType(
        private val baseUrlFlag: Boolean,
        private val cacheFlag: Boolean,
        private val overrideCacheFlag: Boolean,
        private val metricsFlag: Boolean
    ) {
        CDN(baseUrlFlag = false, cacheFlag = true, overrideCacheFlag = true, metricsFlag = false),
        API(baseUrlFlag = true, cacheFlag = false, overrideCacheFlag = false, metricsFlag = true),
        CACHED_API(baseUrlFlag = true, cacheFlag = true, overrideCacheFlag = false, metricsFlag = true);

        fun usesBaseUrl() = baseUrlFlag
        fun usesCache() = cacheFlag
        fun tracksMetrics() = metricsFlag
        fun overridesCache() = overrideCacheFlag
    }

    /**
     * Public snapshot that starts from SdkMetrics.initial(); the dependency graph also receives
     * metricsUpdater, so its changes land here too.
     */
    var metrics: SdkMetrics = SdkMetrics.initial()
        private set

    private val aliasStore = AliasStore()

    private val metricsUpdater = object : MetricUpdater {
        // Locks the updater object, so each read-modify-write through func cannot interleave with
        // another updateMetrics call from a different Rx thread; plain reads of metrics take no
        // lock.
        @Synchronized
        override fun updateMetrics(func: (SdkMetrics) -> SdkMetrics) {
            func(metrics)?.let { metrics = it }
        }
    }

    private val disposables = CompositeDisposable()

    /**
     * These three are created once and shared by the auth interceptor and by every dependency
     * graph, so re-enabling the SDK reuses the same instances.
     */
    private val storage by lazy { UserAgentProvider() }
    private val deviceInfo by lazy { DeviceInfoProvider(context) }
    private val clientContextProvider by lazy { DefaultClientContextProvider(storage, deviceInfo) }

    /**
     * Stays None until the config enables the SDK. Until then the wrappers run calls
     * untracked and drop reports.
     */
    private var currentDependencies: Option<DependencyGraph> = None

    // Forwards to the metric tracker of the current dependencies, or runs the call untracked without them.
    private val metricTrackerWrapper by lazy {
        // Evaluated on every call rather than captured, so the wrapper starts forwarding as soon
        // as initialize() publishes a graph, without being rebuilt.
        fun metricTracker(): Option<MetricTracker> = currentDependencies.map { it.metricTrackerProvider }

        object : MetricTracker {
            /**
             * Without a graph, func still runs and its result is returned; the metric factory is
             * never called.
             */
            override fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T =
                when (val tracker = metricTracker()) {
                    is None -> func()
                    is Some -> tracker.t.trackTime(func, create)
                }

            /**
             * With no graph, flush and track are no-ops, so metrics recorded before the SDK is
             * enabled are dropped rather than queued.
             */
            override fun flush() {
                when (val tracker = metricTracker()) {
                    is None -> Unit
                    is Some -> tracker.t.flush()
                }
            }

            override fun track(metric: Metric) {
                when (val tracker = metricTracker()) {
                    is None -> Unit
                    is Some -> tracker.t.track(metric)
                }
            }

            override fun <T> trackApiCall(name: ApiName, func: () -> T): T =
                when (val tracker = metricTracker()) {
                    is None -> func()
                    is Some -> tracker.t.trackApiCall(name, func)
                }
        }
    }

    /**
     * Handed to the connectivity provider, config store and network error handler, which exist
     * before any graph; their reports are dropped until a graph supplies an appInfoProvider.
     */
    private val errorReporter by lazy {
        object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {
                when (val reporter = currentDependencies.map { it.appInfoProvider }) {
                    is None -> Unit
                    is Some -> reporter.t.report(message, throwable)
                }
            }
        }
    }

    /**
     * OkHttp disk cache of 1048576 bytes (1 MiB) in a subdirectory of the app cache dir, shared by
     * the CDN and CACHED_API clients.
     */
    private val cache by lazy { Cache(File(context.cacheDir, "permutive"), 1048576L) }
    /**
     * Starts at WARN, so info-level messages stay hidden until setDebugLogging(true) lowers the
     * level.
     */
    private val internalLogger by lazy { DefaultLogger.apply { setLogLevel(Log.WARN) } }
    private val moshi by lazy { TrackerModuleKt.provideMoshi() }
    /**
     * Built once and used both by configProvider and by every dependency graph.
     */
    private val cdnRetrofit by lazy {
        createRetrofitBuilder(EndpointType.CDN).addConverterFactory(MoshiConverterFactory.create(moshi)).build()
    }
    private val networkConnectivity: NetworkConnectivity by lazy { NetworkConnectivityProvider(context, errorReporter) }
    private val networkErrorHandler by lazy {
        // The adapter parses error response bodies into RequestError for the handler.
        val errorAdapter = moshi.adapter(RequestError::class.java)
        NetworkErrorHandler(networkConnectivity, errorAdapter, internalLogger, errorReporter, syncIntervalMs)
    }
    /**
     * Must exist before any graph, because its configuration stream is what decides whether a
     * graph is built at all.
     */
    private val configProvider by lazy {
        val repository = TrackerModuleKt.provideConfigStore(context, moshi, errorReporter)
        val api = cdnRetrofit.create(ConfigApi::class.java)
        ConfigProviderImpl(workspaceId, ConfigFetcher(api, repository), internalLogger, networkErrorHandler)
    }

    /**
     * The block runs when the controller starts the SDK. It marks the state Running and subscribes
     * to the graph's mainLoop. It returns a Closeable that marks the state Idle and disposes that
     * subscription. If mainLoop errors, every Rx subscription is disposed and the error is handled
     * as fatal.
     */
    val lifecycleController = SdkLifecycleController(configProvider) {
        metricsUpdater.updateMetrics { it.copy(state = SdkState.Running) }
        // Throws when no graph is set. initialize() therefore publishes currentDependencies before
        // it subscribes to lifecycleController.createPipeline().
        val disposable = currentDependencies.map { it.mainLoop() }
            .getOrElse { throw IllegalStateException("Dependencies is null") }
            .subscribeBy(onError = { throwable ->
                disposables.dispose()
                handleFatalError("Unhandled error when starting", throwable)
            })
        Closeable {
            metricsUpdater.updateMetrics { it.copy(state = SdkState.Idle) }
            disposable.dispose()
        }
    }

    /**
     * The Dispatcher that every host hands to its trackers. Its graph is set only as the last
     * source of the enabled merge, and cleared on disable, dispose and fatal error.
     */
    private val dependencyHolder = DependencyHolder()

    /**
     * All hosts share lifecycleController, dependencyHolder and metricTrackerWrapper, so every
     * tracker sees the same lifecycle, graph and metric sink.
     */
    private val pageContextHost = object : PageContextHost {
        override fun getDelegate(): LifecycleProvider = lifecycleController
        override fun getDispatcher(): DependencyProvider = dependencyHolder
    }

    private val pageTrackingHost = object : PageTrackingHost {
        override fun getWebTracking(): PageContextHost = this@SdkInstance.pageContextHost
        override fun getApiTracker(): MetricTracker = metricTrackerWrapper
    }

    private val adTrackerHost = object : AdTrackerHost {
        override fun getDelegate(): LifecycleProvider = lifecycleController
        override fun getDispatcher(): DependencyProvider = dependencyHolder
        override fun getApiTracker(): MetricTracker = metricTrackerWrapper
    }

    private val pageTrackerHost = object : PageTrackerHost {
        // Guarded by synchronized(this) on this host object in both addView and removeView.
        var currentPageTracker: PageTracker? = null
        override val lifecycle: LifecycleProvider = lifecycleController
        override val dependencyProvider = dependencyHolder
        override val metricTracker = metricTrackerWrapper
        override val adTrackerHost = this@SdkInstance.adTrackerHost
        override val configProvider = this@SdkInstance.configProvider
        override val clientContextRecorder = pageContextHost
        override val clientContextProvider: ClientContextProvider = this@SdkInstance.clientContextProvider
        override val logger: Logger = internalLogger

        // Only one page tracker may be active; registering a new one closes the previous one.
        override fun addView(tracker: PageTracker) {
            // The old tracker is closed before the check, so the warning is logged only when one
            // was actually replaced, and only after it has been closed.
            synchronized(this) {
                currentPageTracker?.close()
                if (currentPageTracker != null) {
                    logger.warn {
                        "PageTracker closed due to creation of a new PageTracker.\n                         Permutive currently only supports a single active tracker instance."
                    }
                }
                currentPageTracker = tracker
            }
        }

        // Clears the slot only for the tracker that holds it, so an older tracker closing after a
        // newer one registered leaves the newer one in place.
        override fun removeView(tracker: PageTracker) {
            synchronized(this) {
                if (tracker == currentPageTracker) {
                    currentPageTracker = null
                }
            }
        }
    }

    private val mediaTrackerHost = object : MediaTrackerHost {
        var currentMediaTracker: TrackingSession? = null
        override fun getEventTracker(): AdTrackerHost = this@SdkInstance.adTrackerHost
        override fun getRecorder(): ConfigProvider = this@SdkInstance.configProvider
        override fun getClientInfoTracker(): ClientContextRecorder = pageContextHost
        override fun getClientContextProvider(): ClientContextProvider = this@SdkInstance.clientContextProvider
        override fun getAnalytics(): Logger = internalLogger
        override fun getDispatcher(): DependencyProvider = dependencyHolder
        override fun getApiTracker(): MetricTracker = metricTrackerWrapper
        override fun getDelegate(): LifecycleProvider = lifecycleController

        // Only one media tracker may be active; registering a new one stops the previous one.
        override fun addEvent(tracker: TrackingSession) {
            // Same single-slot rule as page trackers, but the previous tracker is stopped rather
            // than closed.
            synchronized(this) {
                currentMediaTracker?.stop()
                if (currentMediaTracker != null) {
                    internalLogger.warn {
                        "MediaTracker stopped due to creation of a new MediaTracker.\n                         Permutive currently only supports a single active tracker instance."
                    }
                }
                currentMediaTracker = tracker
            }
        }

        // Only the registered tracker clears the slot; removing any other tracker has no effect.
        override fun removeEvent(tracker: TrackingSession) {
            synchronized(this) {
                if (tracker == currentMediaTracker) {
                    currentMediaTracker = null
                }
            }
        }
    }

    private val playerTrackerHost = object : PlayerTrackerHost {
        override fun getDelegate(): LifecycleProvider = lifecycleController
        override fun getDispatcher(): DependencyProvider = dependencyHolder
        override fun getApiTracker(): MetricTracker = metricTrackerWrapper
    }

    private val identityHost = object : IdentityHost {
        override fun getDelegate(): LifecycleProvider = lifecycleController
        override fun getDispatcher(): DependencyProvider = dependencyHolder
        override fun getApiTracker(): MetricTracker = metricTrackerWrapper
        override fun getAliasStore() = this@SdkInstance.aliasStore
    }

    /**
     * Holds segments and reactions in memory and reaches persisted copies through createStateSlot.
     * Those slots resolve against the current graph, so writing before a graph exists throws.
     */
    private val audienceState = object : AudienceState {
        // In-memory values, null until first set.
        private var segments: List<Int>? = null; override fun getSegments() = segments; override fun setSegments(set: List<Int>?) { segments = set }
        private var reactions: Map<String, List<Int>>? = null; override fun getReactions() = reactions; override fun setReactions(set: Map<String, List<Int>>?) { reactions = set }
        private val logger: Logger = internalLogger
        // The slot names are only used in the error message thrown when writing without a graph.
        private val segmentsPreference: Preference<List<Int>> =
            createStateSlot("CurrentSegments") { currentDependencies.map { it.segmentIdsProvider } }
        private val reactionsPreference: Preference<Map<String, List<Int>>> =
            createStateSlot("CurrentReactions") { currentDependencies.map { it.segmentIdMapProvider } }
        override fun segmentsState() = segmentsPreference
        override fun reactionsState() = reactionsPreference

        // Hands back the graph option as it is at call time, None before the SDK is enabled.
        override fun reactionsFlow(): Option<DependencyGraph> = currentDependencies
    }

    init {
        internalLogger.info { "Starting Permutive v1.5.12" }
        // initialize() runs on the IO scheduler, so the constructor returns before the config is
        // loaded. Any exception it throws ends up in handleFatalError.
        disposables.add(
            Completable.fromCallable { initialize() }
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = { handleFatalError("Error initialising permutive", it) })
        )
    }

    /** The current audience segments. */
    val currentSegments: List<Int> get() = AudienceState.AudienceStateKt.getSegmentsOrDefault(audienceState)

    /**
     * Switches the log level between info (enabled) and warning (disabled).
     */
    fun setDebugLogging(enabled: Boolean) {
        // INFO when enabled, WARN when disabled; this changes only the internal logger's
        // threshold.
        internalLogger.setLogLevel(if (enabled) Log.INFO else Log.WARN)
    }

    // region lifecycle

    override fun close() {
        // Recorded as the CLOSE API call. The work runs on an IO thread, so close() returns before
        // shutdown finishes.
        metricTrackerWrapper.trackApiCall(ApiName.CLOSE) {
            disposables.add(
                Completable.fromCallable {
                    lifecycleController.close()
                    // clear() disposes the main loop, which fires its doOnDispose cleanup. Unlike
                    // dispose(), it leaves the composite usable, so initialize's isDisposed check
                    // still passes.
                    disposables.clear()
                }
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onError = { internalLogger.error(it) { "Error closing permutive" } })
            )
        }
    }

    /**
     * Returns an empty string when no id is stored.
     */
    override fun currentUserId(): String = AudienceState.AudienceStateKt.getId(audienceState) ?: ""

    fun identify(identity: String) {
        IdentityHost.IdentityTrackingKt.identify(identityHost, identity)
    }

    fun setAliases(aliases: List<Alias>) {
        IdentityHost.IdentityTrackingKt.setAliases(identityHost, aliases)
    }

    /**
     * Navigation is recorded as the page-tracking host's referrer, and trackScreen sets its title.
     */
    fun trackPageNavigation(uri: Uri) {
        pageTrackingHost.setReferrer(uri)
    }

    fun trackScreen(screenName: String) {
        pageTrackingHost.setTitle(screenName)
    }

    /** Gets the current reactions. */
    override fun getCurrentReactions(): Map<String, List<Int>> =
        AudienceState.AudienceStateKt.getReactionsOrDefault(audienceState)

    fun trackMediaUri(uri: Uri) {
        // The media URI is set on the page-tracking host, not on the media tracker host.
        pageTrackingHost.setUrl(uri)
    }

    /**
     * Create a new instance of a page tracker.
     */
    fun createPageTracker(
        properties: EventProperties?,
        title: String?,
        url: Uri?,
        referrer: Uri?
    ): PageTracker =
        pageTrackerHost.createPageTracker(properties, title, url, referrer)

    /**
     * Builds the tracker from adTrackerHost plus the shared clientContextProvider.
     */
    fun createAdTracker(): ClosableTrackingSession = app.core.EventTracker.EventTrackerKt.createClientContextTracker(adTrackerHost, clientContextProvider)

    override fun logger(): Logger = internalLogger

    /**
     * blockingMostRecent does not wait. The first next() gives the latest session id, or
     * None if none has been emitted yet, which becomes null.
     */
    override fun sessionId(): String? = when (val dependencies = currentDependencies) {
        is None -> null
        is Some -> dependencies.t.clientInfoProvider.observeSessionIds()
            .map<Option<String>> { userIdAndSessionId -> Some(userIdAndSessionId.sessionId) }
            .blockingMostRecent(None)
            .iterator()
            .next()
            .orNull()
    }

    /**
     * Null until a graph exists; otherwise it is the graph's current context id.
     */
    override fun viewId(): String? = when (val dependencies = currentDependencies) {
        is None -> null
        is Some -> dependencies.t.clientContextProvider.contextId()
    }

    /**
     * Runs func untracked while no graph exists, via metricTrackerWrapper.
     */
    override fun <T> trackApiCall(name: ApiName, func: () -> T): T {
        return metricTrackerWrapper.trackApiCall(name, func)
    }

    /**
     * Create a new instance of a media tracker.
     */
    fun createMediaTracker(
        contentId: Long,
        properties: EventProperties?,
        title: String?,
        url: Uri?,
        referrer: Uri?
    ): MediaTracker =
        MediaTrackerHost.MediaTrackingKt.createMediaTracker(mediaTrackerHost, contentId, properties, title, url, referrer)

    fun createPlayerTracker(): EventTracker = PlayerTrackerHost.ContextTrackingKt.createTracker(playerTrackerHost)

    override fun workspaceId(): String = workspaceId

    private fun handleFatalError(message: String, throwable: Throwable) {
        // Listeners are detached and the holder is cleared first, so no alias updates or tracker
        // dispatch reach the graph. currentDependencies is left set, so the report still reaches
        // the graph's reporter. The state then becomes Stopped with the cause.
        registerListener(null)
        dependencyHolder.graph = null
        errorReporter.report(message, throwable)
        metricsUpdater.updateMetrics { it.copy(state = SdkState.Stopped(throwable)) }
    }

    private fun initialize() {
        // disposables is disposed only by the mainLoop error path. When it is, this throws outside
        // the try, and the init subscriber's onError reports it.
        check(!disposables.isDisposed) { "Permutive has already been initialized" }
        try {
            // Config sync and config watching run in parallel. distinctUntilChanged compares only
            // the enabled flag, so new configs with the same flag do not rebuild the graph.
            // switchMapCompletable disposes the previous branch when the flag flips. For example,
            // configs arriving enabled, enabled, disabled build one graph and then run the disable
            // branch once.
            disposables.add(
                Completable.mergeArray(
                    configProvider.sync(),
                    configProvider.configuration
                        .map { Pair(shouldEnable(it), it) }
                        .distinctUntilChanged { old, new -> old.first == new.first }
                        .switchMapCompletable { (enabled, config) ->
                            if (enabled) {
                                // The graph is built synchronously on the thread delivering the
                                // config, and is published before the pipeline below is
                                // subscribed.
                                val dependencies = createDependencies(config)
                                currentDependencies = dependencies.toOption()
                                metricsUpdater.updateMetrics { it.copy(state = SdkState.Idle) }
                                // Requires context to be an Application. Any other Context throws
                                // ClassCastException, which reaches the main loop's onError as a
                                // fatal error.
                                val appStateTracker = MemoryTrimObserver(context as Application, lifecycleController)
                                // mergeArray subscribes these sources in order: alias listener
                                // registration, trim-memory observation, the lifecycle pipeline,
                                // the reaction and segment triggers, and finally publishing the
                                // graph to dependencyHolder.
                                Completable.mergeArray(
                                    Completable.fromCallable { registerListener(dependencies.syncEventProvider) },
                                    appStateTracker.observeTrimMemory(),
                                    lifecycleController.createPipeline(),
                                    createReactionsTrigger(dependencies),
                                    createSegmentsTrigger(dependencies),
                                    Completable.fromCallable { dependencyHolder.graph = dependencies }
                                )
                            } else {
                                // The disable branch clears the holder and detaches alias
                                // listeners; currentDependencies is not reset here.
                                Completable.fromCallable {
                                    dependencyHolder.graph = null
                                    registerListener(null)
                                }
                            }
                        }
                ).doOnDispose {
                    // Runs when the main subscription is disposed, for example by close() clearing
                    // disposables. It marks the state Stopped without a cause and detaches the
                    // graph and listeners.
                    metricsUpdater.updateMetrics { it.copy(state = SdkState.Stopped(null)) }
                    dependencyHolder.graph = null
                    registerListener(null)
                }
                    .subscribeBy(onError = { throwable ->
                        handleFatalError("Unhandled error in main reactive loop", throwable)
                    })
            )
        } catch (throwable: Throwable) {
            // Catches synchronous failures while assembling the chain, such as a lazy property
            // like configProvider throwing on first access.
            handleFatalError("Unhandled error starting main reactive loop", throwable)
        }
    }

    private fun shouldEnable(configuration: SdkConfiguration): Boolean {
        val version = try {
            // versionName becomes null when the package is not found, and the null is then passed
            // on as an empty string.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (ignored: PackageManager.NameNotFoundException) {
            null
        }
        // The decision combines device manufacturer, OS release, package name, app version and the
        // SDK version string with the rules in the configuration.
        return isSdkEnabled(
            Build.MANUFACTURER,
            Build.VERSION.RELEASE,
            context.packageName,
            version ?: "",
            "1.5.12",
            configuration
        )
    }

    /**
     * Each emission updates the audience state. Errors are reported and then turned into
     * completion by onErrorComplete, so a failing trigger ends quietly instead of erroring the
     * whole main loop.
     */
    private fun createReactionsTrigger(dependencies: DependencyGraph): Completable = dependencies.triggersProvider
        .queryReactionsObservable(Option.empty())
        .doOnNext { audienceState.updateReactions(it) }
        .doOnError { errorReporter.report("Error listening for reaction changes", it) }
        .ignoreElements()
        .onErrorComplete()

    /**
     * Same pattern as the reactions trigger, applied to segment ids.
     */
    private fun createSegmentsTrigger(dependencies: DependencyGraph): Completable = dependencies.triggersProvider
        .querySegmentsObservable()
        .doOnNext { audienceState.updateSegments(it) }
        .doOnError { errorReporter.report("Error listening for segment changes", it) }
        .ignoreElements()
        .onErrorComplete()

    /**
     * Keeps the OkHttp builder chain fluent when a step is conditional: update is applied only
     * when predicate is true.
     */
    private fun OkHttpClient.Builder.applyIf(
        predicate: Boolean,
        update: (OkHttpClient.Builder) -> OkHttpClient.Builder
    ): OkHttpClient.Builder =
        if (predicate) update(this) else this

    /**
     * Passing null detaches the listener from the alias store and from every alias provider.
     */
    private fun registerListener(listener: AliasListener?) {
        aliasStore.register(listener)
        aliasProviders.forEach { it.register(listener) }
    }

    // Reads and writes go to the preference of the current dependencies, if there are any.
    private fun <T> createStateSlot(name: String, getter: () -> Option<Preference<T>>): Preference<T> =
        object : Preference<T> {
            // Writing without a graph throws IllegalStateException naming the slot, while get and
            // getKey return null in that case.
            override fun set(value: T) {
                when (val preference = getter()) {
                    is None -> throw IllegalStateException("$name not initialised - cannot write")
                    is Some -> preference.t.set(value)
                }
            }

            override fun getKey(): String? = when (val preference = getter()) {
                is None -> null
                is Some -> preference.t.getKey()
            }

            override fun get(): T? = when (val preference = getter()) {
                is None -> null
                is Some -> preference.t.get()
            }
        }

    /**
     * Creates a fresh graph for each enable. It gets a database and repository scoped to
     * storageNamespace and new API and cached-API Retrofit instances. It reuses cdnRetrofit and
     * also gets a new CDN builder with no converter.
     */
    private fun createDependencies(configuration: SdkConfiguration): DependencyGraph {
        val db = TrackerModuleKt.provideDatabase(context, configuration.storageNamespace)

        // Trimming runs synchronously before the database is handed to anything else, keeping at
        // most configuration.maxUsageRows rows.
        if (configuration.trimUsageOnStart) {
            db.thirdPartyUsageDao().trim(configuration.maxUsageRows)
        }

        val repository = NamespacedRepository(configuration.storageNamespace, context, moshi)
        val apiRetrofit = createRetrofitBuilder(EndpointType.API)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
        val cachedApiRetrofit = createRetrofitBuilder(EndpointType.CACHED_API)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
        val cdnRetrofitBuilder = createRetrofitBuilder(EndpointType.CDN)

        return DependencyGraph(
            workspaceId,
            context,
            apiRetrofit,
            cachedApiRetrofit,
            cdnRetrofit,
            cdnRetrofitBuilder,
            moshi,
            configProvider,
            storage,
            deviceInfo,
            networkConnectivity,
            repository,
            db,
            metricsUpdater,
            aliasProviders,
            internalLogger,
            engineFactoryCreator(moshi),
            networkErrorHandler,
            clientContextProvider,
            clientContextProvider,
            loggingEnabled,
            configuration.stateSyncChance,
            configuration.engineEventsCacheSize
        )
    }

    private fun createRetrofitBuilder(endpoint: EndpointType): Retrofit.Builder {
        // Application interceptors run in the order added, so OverrideCacheInterceptor comes
        // before AuthInterceptor. MetricsInterceptor is a network interceptor, so OkHttp does not
        // invoke it for responses served from the cache.
        val client = OkHttpClient.Builder()
            .applyIf(endpoint.usesCache()) { it.cache(cache) }
            .applyIf(endpoint.overridesCache()) { it.addInterceptor(OverrideCacheInterceptor) }
            .addInterceptor(AuthInterceptor(storage, deviceInfo, apiKey, context.packageName ?: ""))
            .applyIf(endpoint.tracksMetrics()) { it.addNetworkInterceptor(MetricsInterceptor(metricTrackerWrapper)) }
            .let(HttpClientExtensionsKt::configureBuilder)
            .build()

        // API and CACHED_API use baseUrl; CDN uses cdnBaseUrl.
        val url = if (endpoint.usesBaseUrl()) baseUrl else cdnBaseUrl

        // Returns an unbuilt builder without a converter, so each caller adds its own converter
        // before build(), or leaves the builder open as with the CDN builder passed to the graph.
        return Retrofit
            .Builder()
            .client(client)
            .baseUrl(url)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    companion object
}
