/*
 * Assembles the engine part of one SDK device by hand on top of ApiServer, a Room database and a
 * SharedPreferences store, so engine tests can run it without the full SDK. The constructor sets
 * up the shared pieces: server, parsed configuration, error handler, store and a Retrofit for JSON
 * APIs. start() builds sessions, tracker, event pipeline and either a state-sync or event-sync
 * engine, then subscribes them as one merged loop on the io scheduler. segments(), track(),
 * userId() and sessionId() read that graph, so they need start() first. Failures are collected as
 * strings in reports instead of being thrown.
 */
package engine;

import android.content.Context;

import app.context.DefaultClientContextProvider;
import app.context.DeviceInfoProvider;
import app.core.TrackerModuleKt;
import app.events.DefaultEventStore;
import app.events.EngineStateStoreImpl;
import app.events.EventApiStore;
import app.events.EventFetcher;
import app.events.EventPipeline;
import app.events.LatestEventTimeStoreImpl;
import app.events.ProcessedEventsHandler;
import app.events.PropertyEnricher;
import app.events.WatsonSourceImpl;
import app.events.DeliveryMode;
import app.logging.DefaultLogger;
import app.network.AuthInterceptor;
import app.network.NetworkErrorHandler;
import app.statesync.LegacyStateSyncer;
import app.statesync.QueryStateSynchronizer;
import app.storage.Preference;
import app.storage.StateKeys;
import app.storage.StoreFactory;
import app.storage.UserAgentProvider;
import backend.ApiServer;
import com.permutive.android.EventTrackerImpl;
import com.permutive.android.TriggersProviderImpl;
import com.permutive.android.common.model.RequestError;
import com.permutive.android.common.room.PermutiveDb;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.permutive.android.engine.api.ScriptApi;
import com.permutive.android.engine.model.QueryState;
import com.permutive.android.event.api.EventApi;
import com.permutive.android.event.api.WatsonApi;
import com.permutive.android.identify.api.IdentifyApi;
import com.permutive.android.lookalike.api.LookalikeDataApi;
import com.permutive.android.state.api.QueryStateApi;
import com.permutive.android.thirdparty.api.SoltaVanApi;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import config.ConfigProvider;
import identify.AliasSyncer;
import identity.alias.AliasIdentityPublisher;
import identity.alias.SessionProvider;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import lookalike.LookalikeProvider;
import metrics.ApiName;
import metrics.Metric;
import metrics.MetricSink;
import network.NetworkConnectivityProvider;
import okhttp3.OkHttpClient;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import scriptengine.StandInEngineFactory;
import soltavan.EventQueueProvider;
import soltavan.SoltaVanEventRecorder;
import soltavan.SoltaVanProvider;
import io.reactivex.subjects.BehaviorSubject;

/**
 * One device of the SDK cut down to its engine, joined as DependencyGraph joins it (state sync or
 * event sync), against the stand-in backend serving workspace "ws1" and the stand-in script engine.
 * Its clock only moves when a test moves it.
 */
final class EngineRig {
    final Context context = RuntimeEnvironment.getApplication();
    final Moshi moshi = TrackerModuleKt.provideMoshi();
    final ApiServer server;
    /**
     * Read through clock::get by every component given now, so one set() moves time for all of
     * them at once.
     */
    final AtomicLong clock = new AtomicLong(1_000_000L);
    /**
     * Filled by report(). io threads add to it while the test thread reads it, hence a
     * CopyOnWriteArrayList.
     */
    final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Holds the names of the metrics RecordingMetricSink records, in the order they were taken.
     */
    final List<String> metrics = new CopyOnWriteArrayList<>();
    final StoreFactory store;
    final PermutiveDb db;
    private final SdkConfiguration configuration;
    /**
     * Holds every subscription start() makes, so stop() can dispose of them together.
     */
    private final CompositeDisposable running = new CompositeDisposable();
    private DefaultClientContextProvider clientContext;
    private EventTrackerImpl tracker;
    private events.ClientInfo sessions;
    private final Retrofit api;
    private SyncTask engine;

    /**
     * Every Preference goes through this one namespace via store.
     */
    final storage.LocalRepository repository = new storage.LocalRepository("engine-test", context, moshi);
    final ConfigProvider configProvider;
    /**
     * Emits CONNECTED once and completes; it never reports a change of connectivity.
     */
    final NetworkConnectivityProvider connected = () -> Observable.just(NetworkConnectivityProvider.Status.CONNECTED);
    final NetworkErrorHandler errorHandler;
    final DeviceInfoProvider deviceInfo = new DeviceInfoProvider(context);
    /**
     * Every request, JSON or script, passes through AuthInterceptor with the fixed key and package
     * name.
     */
    final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new AuthInterceptor(new UserAgentProvider(), deviceInfo, "api-key", "com.example"))
            .build();

    EngineRig(Path dataDir, String configuration) throws IOException {
        this.server = new ApiServer(dataDir).start();
        this.configuration = moshi.adapter(SdkConfiguration.class).fromJson(configuration);
        // Each subscriber gets the one configuration parsed above, at once, followed by
        // completion.
        this.configProvider = () -> Observable.just(this.configuration);
        this.errorHandler = new NetworkErrorHandler(connected, moshi.adapter(RequestError.class), DefaultLogger.INSTANCE, this::report, 1000L);
        // Storage errors go to report(), like every other failure here.
        this.store = new StoreFactory(repository, moshi, this::report);
        this.db = TrackerModuleKt.provideDatabase(context, "engine-test");
        // This JSON Retrofit serves every API except the scripts, which start() fetches with a
        // scalars converter.
        this.api = retrofit().addConverterFactory(MoshiConverterFactory.create(moshi)).build();
    }

    <T> Preference<T> preference(StateKeys.Key<T> key) {
        // Binds the key to the shared store, so two calls with the same key read and write the
        // same stored value.
        return key.preference(store);
    }

    /** Builds the engine the way the graph does for the sampling decision given, and runs it. */
    EngineRig start(boolean stateSync) {
        JsonAdapter<RequestError> errorAdapter = moshi.adapter(RequestError.class);
        // Scripts arrive as plain text, hence a separate Retrofit that uses the scalars converter.
        Retrofit scripts = retrofit().addConverterFactory(ScalarsConverterFactory.create()).build();
        // Gives a fresh random id on every call, for session and user ids.
        Function0<String> uuid = () -> UUID.randomUUID().toString();
        Function0<Long> now = clock::get;

        // sessions and aliasPublisher share this one SessionProvider, which keeps its user id
        // under UserIdKey.
        SessionProvider sessionProvider = new SessionProvider(preference(StateKeys.UserIdKey.instance), DefaultLogger.INSTANCE, uuid);
        sessions = new events.ClientInfo(preference(StateKeys.SessionIdKey.instance), preference(StateKeys.SessionTimeKey.instance),
                sessionProvider, configProvider, DefaultLogger.INSTANCE, uuid, now);
        clientContext = new DefaultClientContextProvider(new UserAgentProvider(), deviceInfo);
        database.EventDao eventDao = db.eventDao();
        DefaultEventStore eventStore = new DefaultEventStore(eventDao);
        EventApi eventApi = api.create(EventApi.class);
        // Tracked events go through PropertyEnricher and are stored through eventDao and
        // eventStore. Publishing runs in tracking$core_productionRelease, in the main loop below.
        tracker = new EventTrackerImpl(sessions,
                new PropertyEnricher(new EventApiStore(eventApi, now), new WatsonSourceImpl(api.create(WatsonApi.class)),
                        configProvider, errorHandler, DefaultLogger.INSTANCE),
                eventDao, eventStore, configProvider, this::report, DefaultLogger.INSTANCE);
        // Every metric of the graph goes to this sink, which records names only.
        MetricSink metricSink = new RecordingMetricSink();

        // the engine block of the graph
        EngineStateStoreImpl engineStateStore = new EngineStateStoreImpl(eventDao, sessions, clientContext, configProvider, DefaultLogger.INSTANCE);
        // One recorder is shared: eventQueue hands it API results, and the engine receives it as
        // well.
        SoltaVanEventRecorder soltaVanRecorder = new SoltaVanEventRecorder(eventDao, sessions, clientContext, configProvider, this::report);
        // Fetches third-party data for the stored aliases through SoltaVanProvider, caching it
        // under SoltaVanKey. Its process() is not in the main loop; eventQueue is handed to the
        // engine.
        EventQueueProvider eventQueue = new EventQueueProvider(configProvider,
                new SoltaVanProvider(api.create(SoltaVanApi.class), sessions, preference(StateKeys.SoltaVanKey.instance), errorHandler),
                soltaVanRecorder, db.aliasDao(), DefaultLogger.INSTANCE);
        LookalikeProvider lookalikes = new LookalikeProvider("ws1", api.create(LookalikeDataApi.class), sessions,
                preference(StateKeys.LookalikeDataKey.instance), errorHandler);
        ScriptApi scriptApi = scripts.create(ScriptApi.class);
        // The sampling decision picks both the script endpoint and the key the script is cached
        // under, so state-sync and event-sync scripts never share a stored value.
        Function1<String, Single<String>> fetchScript = stateSync ? scriptApi::getStateSyncScript : scriptApi::getEventSyncScript;
        WorkspaceScriptProvider scriptProvider = new WorkspaceScriptProvider("ws1",
                preference(stateSync ? StateKeys.StateSyncScriptKey.instance : StateKeys.EventSyncScriptKey.instance),
                configProvider, errorHandler, fetchScript::invoke);
        // The supplier always answers device-1.
        DeviceIdProvider deviceIdProvider = new DeviceIdProvider(preference(StateKeys.DeviceIdKey.instance), () -> "device-1");
        EventPipeline eventProcessor = new EventPipeline(sessions, metricSink, eventStore.observeUnprocessedEvents(), DefaultLogger.INSTANCE);
        // Writes processed events back through eventDao. The subscription is held in running, so
        // stop() ends it.
        running.add(new ProcessedEventsHandler(DefaultLogger.INSTANCE).startProcessing(eventProcessor.getEventStream(), eventDao));
        IdentifyApi identifyApi = api.create(IdentifyApi.class);
        AliasIdentityPublisher aliasPublisher = new AliasIdentityPublisher(identifyApi, List.of(), sessionProvider, errorAdapter,
                db.aliasDao(), errorHandler, DefaultLogger.INSTANCE);
        AliasSyncer aliasSyncer = new AliasSyncer(identifyApi, errorAdapter, db.aliasDao(), this::report, DefaultLogger.INSTANCE);
        // Both engines receive this preference, and so does the state-sync one.
        Preference<kotlin.Pair<String, Map<String, QueryState.EventSyncQueryState>>> eventSyncQueryStates =
                preference(StateKeys.EventSyncQueryStatesKey.instance);
        // Starts empty and is handed to whichever engine is built.
        BehaviorSubject<kotlin.Pair<String, Map<String, QueryState>>> queryStateSubject = BehaviorSubject.create();
        StandInEngineFactory engineFactory = new StandInEngineFactory(moshi);
        if (stateSync) {
            QueryStateApi stateApi = api.create(QueryStateApi.class);
            // The state-sync engine also gets QueryStateSynchronizer and LegacyStateSyncer, which
            // share deviceIdProvider and stateApi. It receives LastSyncedStateKey twice, once for
            // the synchronizer and once for itself.
            engine = new StateSyncManager(moshi, queryStateSubject, sessions, scriptProvider, configProvider,
                    new QueryStateSynchronizer(preference(StateKeys.PersistedStateKey.instance), preference(StateKeys.LastSyncedStateKey.instance),
                            deviceIdProvider, configProvider, stateApi, errorHandler, metricSink, now),
                    new LegacyStateSyncer(preference(StateKeys.LegacyStateKey.instance), deviceIdProvider, stateApi, errorHandler),
                    eventProcessor, engineStateStore, lookalikes, eventQueue, soltaVanRecorder, eventDao, aliasPublisher, aliasSyncer,
                    preference(StateKeys.StateSyncQueryStatesKey.instance), eventSyncQueryStates,
                    preference(StateKeys.LastSyncedStateKey.instance), connected, metricSink, this::report, DefaultLogger.INSTANCE,
                    engineFactory, configuration.getEngineEventsCacheSize());
        } else {
            // Event sync tracks the latest fetched event time, and EventFetcher pulls the user's
            // events from eventApi into eventDao.
            LatestEventTimeStoreImpl latestEventTimeStore = new LatestEventTimeStoreImpl(preference(StateKeys.LatestFetchedEventTimeKey.instance));
            EventFetcher eventFetcher = new EventFetcher(sessions, eventDao, eventApi, preference(StateKeys.LastEventFetchKey.instance),
                    latestEventTimeStore, configProvider, lookalikes, eventQueue, engineStateStore, connected, errorHandler, null,
                    this::report, DefaultLogger.INSTANCE, now);
            engine = new EventSyncEngine(moshi, queryStateSubject, sessions, scriptProvider, configProvider, eventFetcher,
                    eventProcessor, engineStateStore, lookalikes, eventQueue, soltaVanRecorder, eventDao, aliasPublisher, aliasSyncer,
                    eventSyncQueryStates, latestEventTimeStore, connected, metricSink, this::report, DefaultLogger.INSTANCE, engineFactory);
        }

        // the graph's main loop, as far as it concerns the engine
        running.add(Completable.mergeArray(engine.run(), tracker.tracking$core_productionRelease(), scriptProvider.start(),
                        lookalikes.updateLookalikes(), sessions.sessionUpdates())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> report("main loop ended", null), error -> report("main loop failed", error)));
        return this;
    }

    /** The segments as the SDK's triggers give them: the ids of the queries that hold. */
    Observable<List<Integer>> segments() {
        // Builds a new TriggersProviderImpl on each call from the engine's query state stream,
        // passing only the states map and dropping the user id.
        return new TriggersProviderImpl(engine.getQueryStateStream().map(kotlin.Pair::getSecond), configProvider,
                this::report, DefaultLogger.INSTANCE).querySegmentsObservable();
    }

    /** Waits up to 20 s for segments that contain all of the ids given. */
    List<Integer> awaitSegments(Integer... ids) {
        // Blocks the calling thread and throws a TimeoutException if no list matches within 20 s.
        // For example, awaitSegments(1001) returns [1001, 1003] as soon as that list is emitted.
        return segments().filter(segments -> segments.containsAll(List.of(ids))).timeout(20, TimeUnit.SECONDS).blockingFirst();
    }

    /** The API as another device of the same user calls it. */
    <T> T api(Class<T> type) {
        return api.create(type);
    }

    void track(String name) {
        // Tracks the event with the device's current client info and server-side delivery.
        tracker.track(name, null, clientContext.info(), null, DeliveryMode.SERVER_SIDE);
    }

    String userId() {
        // blockingFirst waits for the first session ids emitted, so start() must have built
        // sessions.
        return sessions.observeSessionIds().blockingFirst().getUserId();
    }

    String sessionId() {
        return sessions.observeSessionIds().blockingFirst().getSessionId();
    }

    /** Runs the block off the main thread, as the SDK's database calls run. */
    <T> T offMain(java.util.concurrent.Callable<T> block) {
        // Blocks the caller until the block has run on an io thread. An exception from the block
        // is rethrown here, with checked ones wrapped in a RuntimeException.
        return Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet();
    }

    void stop() throws InterruptedException {
        // Disposing first stops the main loop and event handling before the server and the
        // database go away.
        running.dispose();
        // requests still on their way are answered first: the server can't take one while stopping
        Thread.sleep(250);
        server.stop();
        // The database is closed last, after nothing in the graph can reach it.
        db.close();
    }

    /** A Retrofit builder for the stand-in backend, with no converter yet. */
    Retrofit.Builder retrofit() {
        return new Retrofit.Builder().baseUrl(server.url()).client(client).addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    }

    void report(String message, Throwable throwable) {
        // report("x", null) stores x; with an IOException e it stores x, a colon and e's
        // toString().
        reports.add(message + (throwable == null ? "" : ": " + throwable));
    }

    /** Keeps the names of the metrics taken. */
    private final class RecordingMetricSink implements MetricSink {
        @Override
        public <T> T trackTime(Function0<? extends T> func, Function1<? super Long, Metric> create) {
            // func runs untimed, and the metric is built with a duration of 0; the result is
            // returned unchanged.
            T result = func.invoke();
            metrics.add(create.invoke(0L).getName());
            return result;
        }

        @Override
        public void track(Metric metric) {
            metrics.add(metric.getName());
        }

        @Override
        public void flush() {
        }

        @Override
        public <T> T trackApiCall(ApiName name, Function0<? extends T> func) {
            // API calls run untracked, and no metric name is recorded.
            return func.invoke();
        }
    }
}
