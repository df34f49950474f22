/*
 * Builds and wires the runtime objects for one workspace from injected network clients, database,
 * key-value storage, config and logger. Almost all of them are created in Kotlin lazy
 * initializers, so each is built on first use and then reused. A random number from 1 to 100 is
 * stored once and compared with stateSyncChance; the result chooses between a state sync engine
 * and an event sync engine, and the same cached decision chooses the script endpoint and the key
 * the script is stored under. The objects share one StoreFactory, one query-state subject, one
 * error reporter and one network error handler. Small helper classes in this package reach private
 * parts through the static access methods. mainLoop() gathers the long-running work of the engine,
 * trackers and publishers into one merged Completable.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.permutive.android.EventTrackerImpl;
import com.permutive.android.TriggersProviderImpl;
import com.permutive.android.common.model.RequestError;
import com.permutive.android.common.room.PermutiveDb;
import com.permutive.android.engine.api.ScriptApi;
import com.permutive.android.engine.model.LookalikeData;
import com.permutive.android.engine.model.QueryState;
import com.permutive.android.errorreporting.api.ErrorApi;
import com.permutive.android.event.api.EventApi;
import com.permutive.android.event.api.WatsonApi;
import com.permutive.android.identify.api.IdentifyApi;
import com.permutive.android.identity.AliasProvider;
import com.permutive.android.lookalike.api.LookalikeDataApi;
import com.permutive.android.metrics.api.MetricApi;
import com.permutive.android.state.PersistedState;
import com.permutive.android.state.api.QueryStateApi;
import com.permutive.android.thirdparty.api.SoltaVanApi;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import config.ConfigProvider;

import context.ClientContext;
import context.ClientContextRecorder;
import context.PlatformProvider;

import engine.DeviceIdProvider;
import engine.DeviceIdSource;
import engine.SyncTask;
import engine.EngineFactory;
import engine.EventSyncEngine;
import engine.StateSyncManager;
import engine.WorkspaceScriptProvider;

import errorreport.AppInfoProvider;
import errorreport.ErrorPublisher;
import errorreport.ErrorReporter;

import database.EventDao;

import events.ClientInfo;
import app.events.DefaultEventStore;
import app.events.EventApiStore;
import app.events.EventFetcher;
import app.events.EventPipeline;
import app.events.EngineStateStore;
import app.events.EngineStateStoreImpl;
import app.events.EventPublisher;
import app.events.EventStore;
import app.events.GeoIspSource;
import app.events.LatestEventTimeStoreImpl;
import app.events.ProcessedEventsHandler;
import app.events.PropertyEnricher;
import app.events.UserIdSyncer;
import app.events.WatsonSource;
import app.events.WatsonSourceImpl;

import identity.alias.AliasAssociator;
import identity.alias.AliasIdentityPublisher;
import identify.AliasSyncer;
import identity.alias.IdentityProvider;
import identity.alias.SessionDataProvider;
import identity.alias.SessionProvider;
import identity.alias.SyncEventProvider;

import io.reactivex.Completable;

import logging.Logger;

import lookalike.LookalikeProvider;

import app.metrics.MetricDao;

import metrics.MetricPublisher;
import metrics.MetricUpdater;
import metrics.MetricsRecorder;

import network.NetworkConnectivityProvider;
import network.NetworkErrorHandler;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import app.statesync.LegacyStateSyncer;
import app.statesync.QueryStateSynchronizer;

import app.storage.KeyValueStore;
import app.storage.Preference;
import app.storage.StateKeys;
import app.storage.StoreFactory;
import app.storage.UserAgentProvider;

import soltavan.EventQueueProvider;
import soltavan.SoltaVanEventRecorder;
import soltavan.SoltaVanProvider;
import soltavan.ThirdPartyRecorder;
import soltavan.ThirdPartyUsagePublisher;

import java.util.Date;
import java.util.List;
import java.util.Map;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.random.Random;
import io.reactivex.subjects.BehaviorSubject;
import arrow.core.None;
import arrow.core.Option;
import arrow.core.OptionKt;
import arrow.core.Some;

public final class DependencyGraph {
	private final String workspaceId;
	private final Context appContext;
	/**
	 * Source of the API proxies for events, identify, query state, errors, metrics and the
	 * SoltaVan endpoint; cachedApiRetrofit serves only WatsonApi, and cdnRetrofit serves only
	 * LookalikeDataApi.
	 */
	private final Retrofit apiRetrofit;
	private final Retrofit cachedApiRetrofit;
	private final Retrofit cdnRetrofit;
	/**
	 * Used once, in the script provider initializer, which adds a scalars converter so the script
	 * API can return the script body as a plain String.
	 */
	private final Retrofit.Builder cdnRetrofitBuilder;
	private final Moshi moshi;
	private final ConfigProvider configProvider;
	private final UserAgentProvider userAgentProvider;
	private final PlatformProvider platformProvider;
	private final NetworkConnectivityProvider networkConnectivityProvider;
	/**
	 * Raw key-value storage; nothing here reads it directly, and it is only wrapped by the
	 * StoreFactory in stateStore.
	 */
	private final KeyValueStore repository;
	/**
	 * Supplies every DAO used here: events, metrics, errors, aliases and third-party usage.
	 */
	private final PermutiveDb database;
	private final MetricUpdater metricUpdater;
	private final List<AliasProvider> aliasProviders;
	private final Logger logger;
	private final EngineFactory engineFactory;
	private final NetworkErrorHandler networkErrorHandler;
	private final ClientContext clientContextProvider;
	private final ClientContextRecorder clientContextRecorder;
	/**
	 * Only forwarded to MetricPublisher in mainLoop().
	 */
	private final boolean metricsEnabled;
	/**
	 * Inclusive upper bound for the stored draw: for draws from 1 to 100, a value of 0 or less
	 * never selects state sync, and 100 or more always does.
	 */
	private final int stateSyncChance;
	/**
	 * Passed only to StateSyncManager; the event sync engine does not receive it.
	 */
	private final int engineEventsCacheSize;
	/**
	 * Preferences handed to callers; each is made from the shared StoreFactory on first access.
	 */
	private final Lazy segmentIdsProvider;
	private final Lazy segmentIdMapProvider;
	private final Lazy aliasAssociator;
	private final Lazy sessionManager;
	private final Lazy clientInfoProvider;
	private final Lazy eventStore;
	private final Lazy appInfoProvider;
	private final Lazy metricTrackerProvider;
	private final Lazy eventTracker;
	private final Lazy triggersProvider;
	private final Lazy syncEventProvider;
	private final Lazy sampleDecision;
	/**
	 * Shared query-state stream: both engines receive it, while MetricsRecorder and
	 * ThirdPartyRecorder read from it. As a BehaviorSubject, it replays the latest pair to each
	 * new subscriber.
	 */
	private final BehaviorSubject<kotlin.Pair<String, Map<String, QueryState>>> queryStateSubject;
	private final Lazy scriptProvider;
	private final Lazy deviceIdProvider;
	private final Lazy lookalikeProvider;
	private final Lazy eventStoreProvider;
	private final Lazy watsonSource;
	private final Lazy identityProvider;
	/**
	 * Every Preference in the graph is created from this single factory through a StateKeys key
	 * object.
	 */
	private final Lazy<StoreFactory> stateStore;
	private final Lazy thirdPartyProvider;
	private final Lazy soltaVanEventRecorder;
	private final Lazy eventQueueProvider;
	private final Lazy processedEventsHandler;
	private final Lazy engineProvider;

	/**
	 * Only stores the arguments and defines initializers; apart from the query-state subject,
	 * nothing is constructed until a getter or mainLoop() first asks for it.
	 */
	public DependencyGraph(String workspaceId, Context context, Retrofit apiRetrofit, Retrofit cachedApiRetrofit, Retrofit cdnRetrofit, Retrofit.Builder cdnRetrofitBuilder, Moshi moshi, ConfigProvider configProvider, UserAgentProvider userAgentProvider, PlatformProvider platformProvider, NetworkConnectivityProvider networkConnectivityProvider, KeyValueStore repository, PermutiveDb database, MetricUpdater metricUpdater, List<? extends AliasProvider> aliasProviders, Logger logger, EngineFactory engineFactory, NetworkErrorHandler networkErrorHandler, ClientContext clientContextProvider, ClientContextRecorder clientContextRecorder, boolean enableMetrics, int stateSyncChance, int engineEventsCacheSize) {
		super();
		this.workspaceId = workspaceId;
		this.appContext = context;
		this.apiRetrofit = apiRetrofit;
		this.cachedApiRetrofit = cachedApiRetrofit;
		this.cdnRetrofit = cdnRetrofit;
		this.cdnRetrofitBuilder = cdnRetrofitBuilder;
		this.moshi = moshi;
		this.configProvider = configProvider;
		this.userAgentProvider = userAgentProvider;
		this.platformProvider = platformProvider;
		this.networkConnectivityProvider = networkConnectivityProvider;
		this.repository = repository;
		this.database = database;
		this.metricUpdater = metricUpdater;
		this.aliasProviders = (List<AliasProvider>) aliasProviders;
		this.logger = logger;
		this.engineFactory = engineFactory;
		this.networkErrorHandler = networkErrorHandler;
		this.clientContextProvider = clientContextProvider;
		this.clientContextRecorder = clientContextRecorder;
		this.metricsEnabled = enableMetrics;
		this.stateSyncChance = stateSyncChance;
		this.engineEventsCacheSize = engineEventsCacheSize;
		// key.preference(factory) turns the shared StoreFactory into a typed Preference for that
		// key; the same step recurs for every stored value below.
		this.segmentIdsProvider = LazyKt.lazy(() -> StateKeys.SegmentsKey.instance.preference(accessStateStore(this).getValue()));
		this.segmentIdMapProvider = LazyKt.lazy(() -> StateKeys.SegmentIdMapKey.instance.preference(accessStateStore(this).getValue()));
		this.aliasAssociator = LazyKt.lazy(() -> new AliasAssociator(getIdentityProvider()));
		// The session manager is given the UserIdKey preference and a random UUID-string
		// generator; ClientInfo, UserIdSyncer, AliasIdentityPublisher, MetricsRecorder and
		// IdentityStreamAdapter all use this one instance.
		this.sessionManager = LazyKt.lazy(() -> new SessionProvider(StateKeys.UserIdKey.instance.preference(accessStateStore(this).getValue()), this.logger, UuidGenerator::randomUUIDString));
		// Session id and session time live under separate keys. The UUID generator and millisecond
		// clock are passed as functions, so ClientInfo calls them whenever it needs an id or a
		// time instead of getting fixed values.
		this.clientInfoProvider = LazyKt.lazy(() -> new ClientInfo(StateKeys.SessionIdKey.instance.preference(accessStateStore(this).getValue()), StateKeys.SessionTimeKey.instance.preference(accessStateStore(this).getValue()), getSessionManager(), this.configProvider, this.logger, UuidGenerator::randomUUIDString, System::currentTimeMillis));
		// Its unprocessed-events stream is what the EventPipeline in the engine initializer
		// consumes.
		this.eventStore = LazyKt.lazy(() -> new DefaultEventStore(this.database.eventDao()));
		this.appInfoProvider = LazyKt.lazy(() -> {
			String versionName = null;
			try {
				versionName = this.appContext.getPackageManager().getPackageInfo(this.appContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// the version stays empty when the package can't be looked up
			}
			// Neither adapter touches the graph until one of its methods runs. Resolving the
			// script provider here instead would re-enter this initializer, because building it
			// calls isStateSync(), whose state store needs getAppInfoProvider().
			UserIdSourceAdapter scriptSource = new UserIdSourceAdapter(this);
			IdentityStreamAdapter identityStream = new IdentityStreamAdapter(this);
			String manufacturer;
			String release;
			String packageName;
			// Each Build or package value that comes back null, and a version that could not be
			// read, becomes an empty string, so the reporter never receives null for these four
			// fields.
			return new ErrorReporter(this.configProvider, scriptSource, this.database.errorDao(), identityStream, this.userAgentProvider,
					(manufacturer = Build.MANUFACTURER) != null ? manufacturer : "", (release = Build.VERSION.RELEASE) != null ? release : "",
					(packageName = this.appContext.getPackageName()) != null ? packageName : "",
					versionName == null ? "" : versionName, this.logger, System::currentTimeMillis);
		});
		// MetricsRecorder keeps only the query-state map from each pair on the shared subject,
		// draws numbers through RandomNumberFunction and stamps times with TimestampProvider.
		this.metricTrackerProvider = LazyKt.lazy(() -> {
			io.reactivex.Observable queryStates = accessQueryStateSubject(this).map(pair -> pair.getSecond());
			ClientContext clientContext = getClientContextProvider();
			EventDao eventDao = this.database.eventDao();
			MetricDao metricDao = this.database.metricDao();
			SessionDataProvider sessions = getSessionManager();
			// RandomNumberKey is the same key that sampleDecision reads and writes for the engine
			// choice.
			Preference<kotlin.Pair<String, Integer>> metricChance = StateKeys.MetricChanceKey.instance.preference(accessStateStore(this).getValue());
			Preference<Integer> randomNumber = StateKeys.RandomNumberKey.instance.preference(accessStateStore(this).getValue());
			AppInfoProvider errorReporter = getAppInfoProvider();
			RandomNumberFunction randomNumberFunction = new RandomNumberFunction(this);
			return new MetricsRecorder(queryStates, this.configProvider, sessions, metricChance, randomNumber, eventDao, metricDao, clientContext, errorReporter, this.logger, this.metricUpdater, randomNumberFunction, TimestampProvider.INSTANCE);
		});
		this.eventTracker = LazyKt.lazy(() -> {
			ClientInfo clientInfo = getClientInfoProvider();
			// Geo/ISP lookups go through EventApiStore on the main API client, and Watson lookups
			// go through the cached client.
			PropertyEnricher propertyEnricher = new PropertyEnricher(getEventStoreProvider(), getWatsonSource(), this.configProvider, this.networkErrorHandler, this.logger);
			EventDao eventDao = this.database.eventDao();
			EventStore eventStore = getEventStore();
			AppInfoProvider errorReporter = getAppInfoProvider();
			return new EventTrackerImpl(clientInfo, propertyEnricher, eventDao, eventStore, this.configProvider, errorReporter, this.logger);
		});
		// Reads the engine's own query-state stream instead of the shared subject. The first
		// getTriggersProvider() call therefore also builds the engine and hands the pipeline's
		// output to the processed-events handler.
		this.triggersProvider = LazyKt.lazy(() -> {
			io.reactivex.Observable queryStates = getEngine().getQueryStateStream().map(pair -> pair.getSecond());
			AppInfoProvider errorReporter = getAppInfoProvider();
			return new TriggersProviderImpl(queryStates, this.configProvider, errorReporter, this.logger);
		});
		this.syncEventProvider = LazyKt.lazy(() -> new SyncEventProvider(getIdentityProvider(), getAppInfoProvider()));
		// a random number from 1 to 100 is stored once and compared with the sample limit
		this.sampleDecision = LazyKt.lazy(() -> {
			// Runs once per graph because the lazy caches its result; the draw itself is written
			// through the preference and reused by later reads of the key.
			Preference<Integer> randomNumber = StateKeys.RandomNumberKey.instance.preference(accessStateStore(this).getValue());
			// A None value draws a new number and writes it back through the preference. A
			// Some value is reused as the stored number.
			Option stored = OptionKt.toOption(randomNumber.get());
			int number;
			if (stored instanceof None) {
				number = randomNumberFrom1To100Generator();
				randomNumber.set(number);
			} else {
				// Any other value ends in NoWhenBranchMatchedException being thrown, so the engine choice fails instead
				// of picking a default.
				if (!(stored instanceof Some)) {
					throw new NoWhenBranchMatchedException();
				}
				number = ((Number) ((Some) stored).getT()).intValue();
			}
			// With stateSyncChance 20, a stored 15 gives true and state sync, while a stored 21
			// gives false and event sync.
			return number <= this.stateSyncChance;
		});
		// Assigning this after the initializers that use it is fine, since none of them runs
		// during the constructor.
		this.queryStateSubject = BehaviorSubject.create();
		this.scriptProvider = LazyKt.lazy(() -> {
			Retrofit retrofit = this.cdnRetrofitBuilder.addConverterFactory(ScalarsConverterFactory.create()).build();
			ScriptSettingRef scriptPreference = new ScriptSettingRef(this);
			ErrorHandlingDelegate errorHandler = new ErrorHandlingDelegate(this);
			ScriptApi api = retrofit.create(ScriptApi.class);
			Function1 fetchScript;
			// Uses the same cached decision as ScriptSettingRef's key choice, so within one graph
			// the fetched script and its storage key always belong to the same engine type.
			if (isStateSync()) {
				fetchScript = new StateSyncScriptFetcher(api);
			} else {
				fetchScript = new EventSyncScriptFetcher(api);
			}
			return new WorkspaceScriptProvider(this.workspaceId, scriptPreference, this.configProvider, errorHandler, fetchScript);
		});
		// This backs getDeviceIdProvider(), which both state syncers receive.
		this.deviceIdProvider = LazyKt.lazy(() -> new DeviceIdProvider(StateKeys.DeviceIdKey.instance.preference(accessStateStore(this).getValue()), UuidGenerator::randomUUIDString));
		// Lookalike data is fetched through the CDN client and cached under LookalikeDataKey.
		this.lookalikeProvider = LazyKt.lazy(() -> {
			LookalikeDataApi api = this.cdnRetrofit.create(LookalikeDataApi.class);
			Preference<LookalikeData> lookalikeData = StateKeys.LookalikeDataKey.instance.preference(accessStateStore(this).getValue());
			ClientInfo clientInfo = getClientInfoProvider();
			return new LookalikeProvider(this.workspaceId, api, clientInfo, lookalikeData, this.networkErrorHandler);
		});
		// Exposed as the GeoIspSource that only PropertyEnricher receives; it wraps EventApi with
		// a millisecond clock.
		this.eventStoreProvider = LazyKt.lazy(() -> {
			EventApi api = this.apiRetrofit.create(EventApi.class);
			return new EventApiStore(api, System::currentTimeMillis);
		});
		this.watsonSource = LazyKt.lazy(() -> {
			WatsonApi api = this.cachedApiRetrofit.create(WatsonApi.class);
			return new WatsonSourceImpl(api);
		});
		// One identity provider over the alias DAO, shared by AliasAssociator and
		// SyncEventProvider.
		this.identityProvider = LazyKt.lazy(() -> new IdentityProvider(this.database.aliasDao(), getAppInfoProvider(), this.logger));
		// Building the factory resolves the error reporter, so the first preference lookup
		// anywhere in the graph also constructs the ErrorReporter.
		this.stateStore = LazyKt.lazy(() -> new StoreFactory(this.repository, this.moshi, getAppInfoProvider()));
		// The SoltaVan preference holds a pair of maps; the resulting provider feeds
		// EventQueueProvider.
		this.thirdPartyProvider = LazyKt.lazy(() -> {
			SoltaVanApi api = this.apiRetrofit.create(SoltaVanApi.class);
			Preference<kotlin.Pair<Map<String, String>, Map<String, List<String>>>> soltaVan = StateKeys.SoltaVanKey.instance.preference(accessStateStore(this).getValue());
			ClientInfo clientInfo = getClientInfoProvider();
			return new SoltaVanProvider(api, clientInfo, soltaVan, this.networkErrorHandler);
		});
		this.soltaVanEventRecorder = LazyKt.lazy(() -> new SoltaVanEventRecorder(this.database.eventDao(), getClientInfoProvider(), getClientContextProvider(), this.configProvider, getAppInfoProvider()));
		// Cached, so EventFetcher and the engine both receive this same queue provider.
		this.eventQueueProvider = LazyKt.lazy(() -> new EventQueueProvider(this.configProvider, getThirdPartyProvider(), getSoltaVanEventRecorder(), this.database.aliasDao(), this.logger));
		this.processedEventsHandler = LazyKt.lazy(() -> new ProcessedEventsHandler(this.logger));
		// Builds the parts both engines need, then picks one with isStateSync(). Because the
		// engine is cached, its type cannot change for the life of the graph.
		this.engineProvider = LazyKt.lazy(() -> {
			EventDao eventDao = this.database.eventDao();
			ClientInfo clientInfo = getClientInfoProvider();
			ClientContext clientContext = getClientContextProvider();
			// One engine state store over the event DAO, given to EventFetcher and to whichever
			// engine is built.
			EngineStateStore eventPipeline = new EngineStateStoreImpl(eventDao, clientInfo, clientContext, this.configProvider, this.logger);
			Preference<kotlin.Pair<String, Date>> latestFetchedEventTime = StateKeys.LatestFetchedEventTimeKey.instance.preference(accessStateStore(this).getValue());
			// EventFetcher and EventSyncEngine both receive this same instance.
			LatestEventTimeStoreImpl latestEventTimeStore = new LatestEventTimeStoreImpl(latestFetchedEventTime);
			ClientInfo fetcherClientInfo = getClientInfoProvider();
			EventApi eventApi = this.apiRetrofit.create(EventApi.class);
			LookalikeProvider lookalikes = getLookalikeProvider();
			Preference<kotlin.Pair<String, Long>> lastEventFetch = StateKeys.LastEventFetchKey.instance.preference(accessStateStore(this).getValue());
			EventQueueProvider eventQueue = getEventQueueProvider();
			MetricsRecorder metricsRecorder = getMetricTrackerProvider();
			AppInfoProvider errorReporter = getAppInfoProvider();
			EventFetcher eventFetcher = new EventFetcher(fetcherClientInfo, eventDao, eventApi, lastEventFetch, latestEventTimeStore, this.configProvider, lookalikes, eventQueue, eventPipeline, this.networkConnectivityProvider, this.networkErrorHandler, metricsRecorder, errorReporter, this.logger, System::currentTimeMillis);
			Preference<kotlin.Pair<String, Map<String, QueryState.EventSyncQueryState>>> eventSyncQueryStates = StateKeys.EventSyncQueryStatesKey.instance.preference(accessStateStore(this).getValue());
			// Moshi adapter for RequestError bodies, shared by the alias publisher and the alias
			// syncer.
			JsonAdapter errorAdapter = this.moshi.adapter(RequestError.class);
			IdentifyApi identifyApi = this.apiRetrofit.create(IdentifyApi.class);
			AliasIdentityPublisher aliasIdentityPublisher = new AliasIdentityPublisher(identifyApi, this.aliasProviders, getSessionManager(), errorAdapter, this.database.aliasDao(), this.networkErrorHandler, this.logger);
			// Consumes the event store's unprocessed events; its output goes to the
			// processed-events handler on the next line, and the pipeline itself goes to the
			// engine.
			EventPipeline eventProcessor = new EventPipeline(getClientInfoProvider(), getMetricTrackerProvider(), getEventStore().observeUnprocessedEvents(), this.logger);
			// Runs as a side effect of building the engine, so it happens once, on the first
			// getEngine() call from mainLoop() or getTriggersProvider().
			getProcessedEventsHandler().startProcessing(eventProcessor.getEventStream(), eventDao);
			AliasSyncer aliasSyncer = new AliasSyncer(identifyApi, errorAdapter, this.database.aliasDao(), getAppInfoProvider(), this.logger);
			SyncTask engine;
			// a positive sampling decision selects the state sync engine
			if (isStateSync()) {
				// State sync needs the persisted-state, last-synced-state and legacy-state
				// preferences; the synchronizer also reports through the metrics recorder.
				Preference<PersistedState> persistedState = StateKeys.PersistedStateKey.instance.preference(accessStateStore(this).getValue());
				StateKeys.LastSyncedStateKey lastSyncedStateKey = StateKeys.LastSyncedStateKey.instance;
				Preference<kotlin.Pair<String, String>> lastSyncedState = lastSyncedStateKey.preference(accessStateStore(this).getValue());
				QueryStateSynchronizer queryStateSynchronizer = new QueryStateSynchronizer(persistedState, lastSyncedState, getDeviceIdProvider(), this.configProvider, this.apiRetrofit.create(QueryStateApi.class), this.networkErrorHandler, getMetricTrackerProvider(), System::currentTimeMillis);
				Preference<kotlin.Pair<String, String>> legacyState = StateKeys.LegacyStateKey.instance.preference(accessStateStore(this).getValue());
				LegacyStateSyncer legacyStateSyncer = new LegacyStateSyncer(legacyState, getDeviceIdProvider(), this.apiRetrofit.create(QueryStateApi.class), this.networkErrorHandler);
				ClientInfo engineClientInfo = getClientInfoProvider();
				WorkspaceScriptProvider scripts = getScriptProvider();
				Preference<kotlin.Pair<String, Map<String, QueryState.StateSyncQueryState>>> stateSyncQueryStates = StateKeys.StateSyncQueryStatesKey.instance.preference(accessStateStore(this).getValue());
				// A second preference on LastSyncedStateKey goes to the manager, while the
				// synchronizer keeps the one made above.
				Preference<kotlin.Pair<String, String>> engineLastSyncedState = lastSyncedStateKey.preference(accessStateStore(this).getValue());
				EventQueueProvider engineEventQueue = getEventQueueProvider();
				SoltaVanEventRecorder eventRecorder = getSoltaVanEventRecorder();
				LookalikeProvider engineLookalikes = getLookalikeProvider();
				AppInfoProvider engineErrorReporter = getAppInfoProvider();
				MetricsRecorder engineMetrics = getMetricTrackerProvider();
				// StateSyncManager receives both the state sync and the event sync query-state
				// preferences, whereas EventSyncEngine receives only the event sync one.
				engine = new StateSyncManager(this.moshi, this.queryStateSubject, engineClientInfo, scripts, this.configProvider, queryStateSynchronizer, legacyStateSyncer, eventProcessor, eventPipeline, engineLookalikes, engineEventQueue, eventRecorder, eventDao, aliasIdentityPublisher, aliasSyncer, stateSyncQueryStates, eventSyncQueryStates, engineLastSyncedState, this.networkConnectivityProvider, engineMetrics, engineErrorReporter, this.logger, this.engineFactory, this.engineEventsCacheSize);
			} else {
				ClientInfo engineClientInfo = getClientInfoProvider();
				WorkspaceScriptProvider scripts = getScriptProvider();
				EventQueueProvider engineEventQueue = getEventQueueProvider();
				SoltaVanEventRecorder eventRecorder = getSoltaVanEventRecorder();
				LookalikeProvider engineLookalikes = getLookalikeProvider();
				AppInfoProvider engineErrorReporter = getAppInfoProvider();
				MetricsRecorder engineMetrics = getMetricTrackerProvider();
				// Event sync path: EventFetcher and the latest-event-time store take the place of
				// the two state syncers.
				engine = new EventSyncEngine(this.moshi, this.queryStateSubject, engineClientInfo, scripts, this.configProvider, eventFetcher, eventProcessor, eventPipeline, engineLookalikes, engineEventQueue, eventRecorder, eventDao, aliasIdentityPublisher, aliasSyncer, eventSyncQueryStates, latestEventTimeStore, this.networkConnectivityProvider, engineMetrics, engineErrorReporter, this.logger, this.engineFactory);
			}
			return engine;
		});
	}

	/**
	 * These static accessors let ScriptSettingRef, ErrorHandlingDelegate, RandomNumberFunction and
	 * UserIdSourceAdapter reach private members; the metrics initializer also uses
	 * accessQueryStateSubject.
	 */
	public static final Lazy<StoreFactory> accessStateStore(DependencyGraph graph) {
		return graph.stateStore;
	}

	public static final BehaviorSubject<kotlin.Pair<String, Map<String, QueryState>>> accessQueryStateSubject(DependencyGraph graph) {
		return graph.queryStateSubject;
	}

	public static final WorkspaceScriptProvider accessScriptProvider(DependencyGraph graph) {
		return graph.getScriptProvider();
	}

	public static final boolean accessIsStateSync(DependencyGraph graph) {
		return graph.isStateSync();
	}

	public static final NetworkErrorHandler accessNetworkErrorHandler(DependencyGraph graph) {
		return graph.networkErrorHandler;
	}

	public static final int accessRandomNumber(DependencyGraph graph) {
		return graph.randomNumberFrom1To100Generator();
	}

	/**
	 * Each private getter casts the lazy's value; the first call runs the initializer, and later
	 * calls return the cached object.
	 */
	private final IdentityProvider getIdentityProvider() {
		return (IdentityProvider) this.identityProvider.getValue();
	}

	private final DeviceIdSource getDeviceIdProvider() {
		return (DeviceIdSource) this.deviceIdProvider.getValue();
	}

	private final SyncTask getEngine() {
		return (SyncTask) this.engineProvider.getValue();
	}

	private final GeoIspSource getEventStoreProvider() {
		return (GeoIspSource) this.eventStoreProvider.getValue();
	}

	private final LookalikeProvider getLookalikeProvider() {
		return (LookalikeProvider) this.lookalikeProvider.getValue();
	}

	private final ProcessedEventsHandler getProcessedEventsHandler() {
		return (ProcessedEventsHandler) this.processedEventsHandler.getValue();
	}

	private final WorkspaceScriptProvider getScriptProvider() {
		return (WorkspaceScriptProvider) this.scriptProvider.getValue();
	}

	private final SoltaVanEventRecorder getSoltaVanEventRecorder() {
		return (SoltaVanEventRecorder) this.soltaVanEventRecorder.getValue();
	}

	private final EventQueueProvider getEventQueueProvider() {
		return (EventQueueProvider) this.eventQueueProvider.getValue();
	}

	private final SoltaVanProvider getThirdPartyProvider() {
		return (SoltaVanProvider) this.thirdPartyProvider.getValue();
	}

	/**
	 * Unboxes the cached sampling decision; the first call may draw a number and persist it.
	 */
	private final boolean isStateSync() {
		return (Boolean) this.sampleDecision.getValue();
	}

	private final WatsonSource getWatsonSource() {
		return (WatsonSource) this.watsonSource.getValue();
	}

	// reports a failed loop and lets it complete so the merged loop keeps running
	private static final Completable logErrorsAndComplete(Completable completable, DependencyGraph graph, String errorMessage) {
		// The ErrorReporter is looked up only when an error arrives; onErrorComplete then turns
		// that error into completion, so the failing source just stops.
		return completable.doOnError(error -> graph.getAppInfoProvider().report(errorMessage, error)).onErrorComplete();
	}

	private final int randomNumberFrom1To100Generator() {
		// nextInt(100) yields 0 to 99, so adding 1 gives 1 to 100 inclusive; a raw 0 becomes 1 and
		// a raw 99 becomes 100.
		return Random.Default.nextInt(100) + 1;
	}

	/**
	 * Public getters follow the same cast-and-cache pattern; code outside the graph reaches the
	 * shared instances through them.
	 */
	public final SyncEventProvider getSyncEventProvider() {
		return (SyncEventProvider) this.syncEventProvider.getValue();
	}

	/**
	 * Returned as injected, not built lazily.
	 */
	public final ClientContext getClientContextProvider() {
		return this.clientContextProvider;
	}

	public final ClientContextRecorder getClientContextRecorder() {
		return this.clientContextRecorder;
	}

	public final Preference<Map<String, List<Integer>>> getSegmentIdMapProvider() {
		return (Preference) this.segmentIdMapProvider.getValue();
	}

	public final Preference<List<Integer>> getSegmentIdsProvider() {
		return (Preference) this.segmentIdsProvider.getValue();
	}

	public final AliasAssociator getAliasAssociator() {
		return (AliasAssociator) this.aliasAssociator.getValue();
	}

	public final AppInfoProvider getAppInfoProvider() {
		return (AppInfoProvider) this.appInfoProvider.getValue();
	}

	public final EventStore getEventStore() {
		return (EventStore) this.eventStore.getValue();
	}

	public final EventTrackerImpl getEventTracker() {
		return (EventTrackerImpl) this.eventTracker.getValue();
	}

	public final MetricsRecorder getMetricTrackerProvider() {
		return (MetricsRecorder) this.metricTrackerProvider.getValue();
	}

	public final ClientInfo getClientInfoProvider() {
		return (ClientInfo) this.clientInfoProvider.getValue();
	}

	public final TriggersProviderImpl getTriggersProvider() {
		return (TriggersProviderImpl) this.triggersProvider.getValue();
	}

	public final SessionDataProvider getSessionManager() {
		return (SessionDataProvider) this.sessionManager.getValue();
	}

	/**
	 * Creates new EventPublisher, UserIdSyncer and ErrorPublisher objects on every call but reuses
	 * the graph's cached engine, trackers and providers; getEngine() may build the engine during
	 * this call.
	 */
	public final Completable mainLoop() {
		EventApi eventApi = this.apiRetrofit.create(EventApi.class);
		EventDao eventDao = this.database.eventDao();
		MetricsRecorder metricsRecorder = getMetricTrackerProvider();
		EventPublisher eventPublisher = new EventPublisher(eventApi, eventDao, this.networkErrorHandler, metricsRecorder, this.logger, this.configProvider);
		SessionDataProvider sessions = getSessionManager();
		EventDao userIdEventDao = this.database.eventDao();
		UserIdSyncer userIdSyncer = new UserIdSyncer(sessions, userIdEventDao);
		ErrorApi errorApi = this.apiRetrofit.create(ErrorApi.class);
		ErrorPublisher errorPublisher = new ErrorPublisher(errorApi, this.database.errorDao(), this.networkConnectivityProvider, this.networkErrorHandler, this.logger);
		// These three lazies are resolved while the argument list below is built, so each call
		// constructs all three.
		Lazy<ThirdPartyUsagePublisher> usagePublisher = LazyKt.lazy(() -> {
			SoltaVanApi api = this.apiRetrofit.create(SoltaVanApi.class);
			return new ThirdPartyUsagePublisher(api, this.database.thirdPartyUsageDao(), this.networkConnectivityProvider, this.networkErrorHandler, this.logger);
		});
		Lazy<ThirdPartyRecorder> usageRecorder = LazyKt.lazy(() -> new ThirdPartyRecorder(this.queryStateSubject, this.configProvider, getAppInfoProvider(), this.database.thirdPartyUsageDao(), this.logger, CurrentDateProvider.INSTANCE));
		Lazy<MetricPublisher> metricPublisher = LazyKt.lazy(() -> {
			MetricApi api = this.apiRetrofit.create(MetricApi.class);
			MetricDao metricDao = this.database.metricDao();
			return new MetricPublisher(api, metricDao, this.networkErrorHandler, this.logger, this.configProvider, this.metricsEnabled, this.platformProvider);
		});
		// mergeArray subscribes to every source at once and completes only when all of them
		// complete. An error from any of the first seven ends the whole merge, while the five
		// wrapped sources report their error and complete instead.
		return Completable.mergeArray(getEngine().run(), getEventTracker().tracking$core_productionRelease(), eventPublisher.publishEvents(), userIdSyncer.syncUserId(),
				getScriptProvider().start(), getLookalikeProvider().updateLookalikes(), getClientInfoProvider().sessionUpdates(),
				logErrorsAndComplete(errorPublisher.publishErrors(), this, "Stop ErrorPublisher in main reactive loop"),
				logErrorsAndComplete(getMetricTrackerProvider().observeMetrics(), this, "Stop MetricTracker in main reactive loop"),
				logErrorsAndComplete(metricPublisher.getValue().publishMetrics(), this, "Stop MetricPublisher in main reactive loop"),
				logErrorsAndComplete(usagePublisher.getValue().publishOnConnectivity(), this, "Stop TpdUsagePublisher in main reactive loop"),
				logErrorsAndComplete(usageRecorder.getValue().recordUsage(), this, "Stop TpdUsageRecorder in main reactive loop"));
	}
}
