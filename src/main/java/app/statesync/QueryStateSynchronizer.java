package app.statesync;

import com.permutive.android.config.api.model.SdkConfiguration;
import com.permutive.android.engine.model.QueryState;
import com.permutive.android.state.PersistedState;
import com.permutive.android.state.api.QueryStateApi;
import com.permutive.android.state.api.model.StateBody;
import com.permutive.android.state.api.model.StateResponse;

import app.storage.Preference;
import config.ConfigProvider;
import engine.DeviceIdSource;
import engine.SchedulerHolder;
import engine.StateEngine;
import engine.StateSource;

import tuples.Quadruple;
import arrow.core.Option;
import arrow.core.None;
import arrow.core.Some;
import arrow.core.OptionKt;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import metrics.Metric;
import metrics.MetricSink;

import network.NetworkErrorHandler;

/** Client that sends the current state to the server to sync. */
public final class QueryStateSynchronizer implements LegacyStateSyncFactory
{
    private final DeviceIdSource deviceIdProvider;
    private final Preference<PersistedState> lastSentStateRepository;
    private final Preference<Pair<String, String>> externalStateRepository;
    private final MetricSink metricTracker;
    private final QueryStateApi queryStateApi;
    private final NetworkErrorHandler networkErrorHandler;
    private final ConfigProvider configProvider;
    private final Function0<Long> currentTimeFunction;

    public QueryStateSynchronizer(
        Preference<PersistedState> lastSentStateRepository,
        Preference<Pair<String, String>> externalStateRepository,
        DeviceIdSource deviceIdProvider,
        ConfigProvider configProvider,
        QueryStateApi api,
        NetworkErrorHandler networkErrorHandler,
        MetricSink metricTracker,
        Function0<Long> currentTimeFunction)
    {
        // Persisted state last sent to the backend
        this.lastSentStateRepository = lastSentStateRepository;
        // Persisted external state, paired with its user id
        this.externalStateRepository = externalStateRepository;
        // Provider of the device id sent with each state body
        this.deviceIdProvider = deviceIdProvider;
        // Provider of latest API config
        this.configProvider = configProvider;
        // API layering interface for communication with state management backend
        this.queryStateApi = api;
        // Provides a way to handle/record network errors
        this.networkErrorHandler = networkErrorHandler;
        // Client that sends metrics about client performance
        this.metricTracker = metricTracker;
        // Returns the current time in milliseconds
        this.currentTimeFunction = currentTimeFunction;
    }

    /**
     * Creates and sets up the flow of events that will result on a network call to synchronise the
     * local state with the server. This flow debounces events emitted by [queryStateProvider] by the
     * value retrieved from the [ConfigProvider] config, unless the user id has changed.
     */
    @Override
    public Completable createSyncCompletable(
        StateEngine stateSyncEngine,
        StateSource queryStateProvider,
        SchedulerHolder engineScheduler)
    {
        // Time (ms) last stored after a sync attempt
        Ref.LongRef lastFetchedUnseenEventsTime = new Ref.LongRef();

        // Any error ends the whole flow: it goes to the network error handler and then the
        // returned Completable completes instead of signalling it.
        return queryStateWithLastSent(queryStateProvider)
            .flatMapCompletable(data ->
                syncWhenChanged(
                    engineScheduler,
                    this,
                    stateSyncEngine,
                    lastFetchedUnseenEventsTime,
                    data
                )
            )
            .compose(networkErrorHandler.applyObservableErrorHandling(true, SyncErrorMessage.INSTANCE))
            .onErrorComplete();
    }

    /**
     * Handles the result of a sync request.
     *
     * @param lastFetchedUnseenEventsTime Receives the time stored alongside the result
     * @param queryState The query state the delta was calculated from
     * @param lastSentState The persisted state last synchronised with the state management backend
     * @param stateSyncEngine The engine whose external state is updated
     * @param stateSyncEngineScheduler The scheduler the engine runs on
     * @param pair The result from the state management backend and the time to store
     */
    private static CompletableSource resolveSyncResponse(
        Ref.LongRef lastFetchedUnseenEventsTime,
        QueryStateSynchronizer mMe,
        PersistedState lastSentState,
        Map<String, QueryState.StateSyncQueryState> queryState,
        StateEngine stateSyncEngine,
        SchedulerHolder stateSyncEngineScheduler,
        Pair<Option<StateResponse>, Long> pair
    )
    {
        // The time is stored before branching, so an empty result updates it as well.
        Option<StateResponse> response = pair.component1();
        lastFetchedUnseenEventsTime.element = pair.component2();

        CompletableSource completable;

        // The persisted user id and lastSeen are kept, so the next delta is computed against this
        // query state.
        if(response instanceof None)
        {
            // Nothing was sent, only persist the new query state
            completable = mMe.persistLastSentState(lastSentState, queryState);
        }
        else if(response instanceof Some)
        {
            StateResponse stateResponse = ((Some<StateResponse>) response).getT();

            // The user id always matches the query state's user, because queryStateWithLastSent
            // keeps a cached state only for that user or builds a fresh one for it.
            completable = mMe.syncQueryStates(
              stateSyncEngine,
              stateSyncEngineScheduler,
              lastSentState.getUserId(),
              queryState,
              stateResponse
            );
        }
        else
        {
            // Any other Option type throws, which ends the sync flow through the error handling in
            // createSyncCompletable.
            throw new NoWhenBranchMatchedException();
        }

        return completable;
    }

    /**
     * Only the states are replaced. The write runs on the io scheduler, off the engine's
     * scheduler.
     */
    private Completable persistLastSentState(PersistedState persistedState, Map<String, QueryState.StateSyncQueryState> mergedState)
    {
        return Completable
            .fromAction(() ->
                lastSentStateRepository.set(
                    new PersistedState(
                        persistedState.getUserId(),
                        persistedState.getLastSeen(),
                        mergedState
                    )
                )
            )
            .subscribeOn(Schedulers.io());
    }

    /**
     * Given a response from the API, this updates the engine's external state and persists it
     * together with the query state the delta was calculated from.
     */
    private Completable syncQueryStates(
        StateEngine stateSyncEngine,
        SchedulerHolder stateSyncEngineScheduler,
        String userId,
        Map<String, QueryState.StateSyncQueryState> mergedState,
        StateResponse response
    )
    {
        // The engine update runs on the engine scheduler and the writes on io. Both writes happen
        // only after the update succeeds, with the external state stored before the last sent
        // state.
        return Single
            .fromCallable(() ->
                // Update the engine's external state with the response from the backend
                metricTracker.trackTime(
                    () -> StateEngine.Defaults.updateExternalState(stateSyncEngine, response.getState(), false, 2, null),
                    time -> Metric.Companion.updateExternal(time)
                )
            )
            .subscribeOn(stateSyncEngineScheduler.getScheduler())
            .observeOn(Schedulers.io())
            .doOnSuccess(externalState ->
            {
                // Persist the external state to disk
                externalStateRepository.set(new Pair<>(userId, externalState));
                // Persist the query state the delta was calculated from
                lastSentStateRepository.set(
                    new PersistedState(
                        userId,
                        response.getLastSeen(),
                        mergedState
                    )
                );
            })
            .ignoreElement();
    }

    /**
     * Combines each [queryStateProvider] emission with the latest [ConfigProvider] config and the
     * last sent state for that user. Emissions are debounced by the configured interval, unless the
     * user id has changed.
     */
    private Observable<Quadruple<
        Map<String, QueryState.StateSyncQueryState>,
        PersistedState,
        SdkConfiguration,
        Boolean
    >> queryStateWithLastSent(StateSource queryStateProvider)
    {
        // This is shared by all emissions of this stream. It starts null, so the first non-null
        // user id counts as a change.
        Ref.ObjectRef<String> lastUserId = new Ref.ObjectRef<>();
        // withLatestFrom drops state emissions until the config has emitted at least once.
        return queryStateProvider
            .getStateStream()
            .withLatestFrom(
                // The latest config supplies the debounce interval
                configProvider.getConfiguration(),
                (userIdAndQueryStates, config) -> new Pair<>(userIdAndQueryStates, config)
            )
            .map(pair ->
            {
                Pair<String, Map<String, QueryState.StateSyncQueryState>> userIdAndQueryStates = pair.component1();
                SdkConfiguration config = pair.component2();
                String queryStateUserId = userIdAndQueryStates.component1();
                Map<String, QueryState.StateSyncQueryState> queryState = userIdAndQueryStates.component2();

                // A stored state is reused only if it belongs to this user. Otherwise the fallback
                // has lastSeen 0 and no states, so the delta covers the whole query state.
                Option<PersistedState> cachedState = OptionKt
                    .toOption(lastSentStateRepository.get())
                    .filter(it -> Intrinsics.areEqual(it.getUserId(), queryStateUserId));

                // This compares against the previous emission's user id, before debouncing.
                boolean hasUserIdChanged = !Intrinsics.areEqual(queryStateUserId, lastUserId.element);
                lastUserId.element = queryStateUserId;

                // The fourth value selects the debounce below. It is 0 seconds when the user
                // changed, otherwise stateSyncDebounceInSeconds. A newer emission inside that
                // window replaces this one.
                return new Quadruple<>(
                    queryState,
                    OptionKt.getOrElse(
                        cachedState,
                        () -> new PersistedState(queryStateUserId, 0L, MapsKt.emptyMap())
                    ),
                    config,
                    hasUserIdChanged
                );
            })
            .debounce(data ->
                Observable.timer(
                    data.getFourth() ? 0L : data.getThird().getStateSyncDebounceInSeconds(), TimeUnit.SECONDS
                )
            );
    }

    /**
     * Synchronises the [deltaStates] with the server and identifies the current user using the
     * provided [lastSentState]. Emits an empty result without a request when there is nothing to send.
     */
    private Single<Option<StateResponse>> synchroniseState(
        String deltaStates,
        PersistedState lastSentState,
        boolean fetchUnseenEvents
    )
    {
        // The request is skipped only when unseen events are not fetched and the delta is exactly
        // "{}". A user change always sends a request, even with an empty delta.
        return (
            !fetchUnseenEvents && Intrinsics.areEqual(deltaStates, "{}")
                ? Single.<Option<StateResponse>>just(Option.Companion.empty())
                : queryStateApi.synchroniseState(
                    new StateBody(
                        lastSentState.getUserId(),
                        deviceIdProvider.getDeviceId().getValue(),
                        deltaStates,
                        lastSentState.getLastSeen()
                    ),
                    fetchUnseenEvents
                )
            )
            .subscribeOn(Schedulers.io());
    }

    /**
     * Flow that sends states to sync to the remote backend.
     */
    private static CompletableSource syncWhenChanged(
        SchedulerHolder engineScheduler,
        QueryStateSynchronizer mMe,
        StateEngine stateSyncEngine,
        Ref.LongRef lastFetchedUnseenEventsTime,
        Quadruple<Map<String, QueryState.StateSyncQueryState>, PersistedState, SdkConfiguration, Boolean> data)
    {
        Map<String, QueryState.StateSyncQueryState> queryState = data.getFirst();
        PersistedState lastSentState = data.getSecond();
        SdkConfiguration config = data.getThird();
        boolean userHasChanged = data.getFourth();

        // The delta is computed on the engine scheduler and the request is made on io.
        return
            Single.fromCallable(
                () -> mMe.metricTracker.trackTime(
                    // Calculate the delta for the state that needs to be sent to the backend
                    () -> stateSyncEngine.mergeStates(queryState, lastSentState.getStates()),
                    time -> Metric.Companion.calculateDelta(time)
                )
            )
            .subscribeOn(engineScheduler.getScheduler())
            .flatMap(
                deltaStates ->
                {
                    // With a stored time of 10000 ms and a 5 s wait, the stored time is kept while
                    // the current time is below 15000. From 15000 on, the current time is stored.
                    // The initial value 0 means the first sync usually stores the current time.
                    long currentTime = mMe.currentTimeFunction.invoke();

                    // Keep the stored time while it is within the configured wait,
                    // otherwise store the current time.
                    long newLastFetchedUnseenEventsTime =
                        lastFetchedUnseenEventsTime.element + config.getSyncEventsWaitInSeconds() * 1000L > currentTime
                            ? lastFetchedUnseenEventsTime.element
                            : currentTime;

                    // Unseen events are fetched only when the user id has changed
                    return mMe.synchroniseState(deltaStates, lastSentState, userHasChanged).map(
                        result -> new Pair<>(result, newLastFetchedUnseenEventsTime)
                    );
                }
            )
            .flatMapCompletable(
                pair ->
                    resolveSyncResponse(
                        lastFetchedUnseenEventsTime,
                        mMe,
                        lastSentState,
                        queryState,
                        stateSyncEngine,
                        engineScheduler,
                        pair
                    )
            );
    }
}
