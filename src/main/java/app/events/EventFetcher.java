/*
 * fetchEvents pairs the current user id with the configured wait and starts a fetch schedule for
 * each distinct pair. fetchPeriodically picks the first delay from lastEventFetch. fetch waits for
 * connectivity and asks for events since the latest fetched time. store sets aside events already
 * held, updates the engine state and both time stores, and records when the fetch happened.
 * lastEventFetch and LatestEventTimeStore carry state from one schedule to the next.
 */
package app.events;

import app.storage.Preference;

import com.permutive.android.common.moshi.DateAdapter;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.permutive.android.event.api.EventApi;
import com.permutive.android.event.api.model.GetEventResponse;

import config.ConfigProvider;

import database.EventDao;

import entities.EventEntity;

import errorreport.AppInfoProvider;

import events.ClientInfo;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import logging.Logger;

import lookalike.LookalikeProvider;

import metrics.MetricsRecorder;

import network.NetworkConnectivityProvider;
import network.NetworkErrorHandler;

import soltavan.EventQueueProvider;

/**
 * In event-sync mode, fetches the current user's events that other devices published: those
 * after the latest fetched event time, at most once per configured wait (lastEventFetch keeps the
 * user and time of the last fetch), each time once the device is connected. New events are stored
 * and the user's events handed to the engine state store.
 */
public final class EventFetcher {
    private final ClientInfo sessionIdProvider;
    private final EventDao eventDao;
    private final EventApi api;
    /**
     * Holds the user id and the clock time at which the last successful store ended.
     */
    private final Preference<Pair<String, Long>> lastEventFetch;
    private final LatestEventTimeStore latestEventTimeStore;
    private final ConfigProvider configProvider;
    private final EngineStateStore engineStateStore;
    private final NetworkConnectivityProvider networkConnectivityProvider;
    private final NetworkErrorHandler networkErrorHandler;
    private final AppInfoProvider errorReporter;
    private final Logger logger;
    private final Function0<Long> clock;

    public EventFetcher(ClientInfo sessionIdProvider, EventDao eventDao, EventApi api, Preference<Pair<String, Long>> lastEventFetch, LatestEventTimeStoreImpl latestEventTimeStore, ConfigProvider configProvider, LookalikeProvider lookalikeProvider, EventQueueProvider eventQueueProvider, EngineStateStore engineStateStore, NetworkConnectivityProvider networkConnectivityProvider, NetworkErrorHandler networkErrorHandler, MetricsRecorder metricsRecorder, AppInfoProvider errorReporter, Logger logger, Function0<Long> clock) {
        this.sessionIdProvider = sessionIdProvider;
        this.eventDao = eventDao;
        this.api = api;
        this.lastEventFetch = lastEventFetch;
        this.latestEventTimeStore = latestEventTimeStore;
        this.configProvider = configProvider;
        this.engineStateStore = engineStateStore;
        this.networkConnectivityProvider = networkConnectivityProvider;
        this.networkErrorHandler = networkErrorHandler;
        this.errorReporter = errorReporter;
        this.logger = logger;
        this.clock = clock;
    }

    /**
     * Runs until disposed; a new user or a new wait starts over. A failed fetch is logged and
     * tried again after the wait.
     */
    public Completable fetchEvents() {
        // Only the user id is taken from each session emission, so a new session for the same user
        // does not change the pair.
        Observable<String> userIds = sessionIdProvider.observeSessionIds()
                .map(UserIdAndSessionId::getUserId);
        Observable<Long> waits = configProvider.getConfiguration()
                .map(SdkConfiguration::getSyncEventsWaitInSeconds);
        // distinctUntilChanged drops equal pairs, so re-emitting the same wait for the same user
        // does not reset the schedule. switchMapCompletable disposes the old schedule when either
        // changes. A wait of 60 seconds becomes 60,000 ms.
        return Observable.combineLatest(userIds, waits, Pair::new)
                .distinctUntilChanged()
                .switchMapCompletable(userAndWait -> fetchPeriodically(userAndWait.getFirst(), userAndWait.getSecond() * 1000L));
    }

    private Completable fetchPeriodically(String userId, long waitMillis) {
        Pair<String, Long> last = lastEventFetch.get();
        // Suppose the last fetch for this user was at 100,000 ms with a wait of 60,000. At 130,000
        // the delay is 30,000, and at 200,000 it is 0. A different user, or no record, starts at
        // once.
        long delay = last != null && userId.equals(last.getFirst())
                ? Math.max(0L, last.getSecond() + waitMillis - clock.invoke())
                : 0L;
        // A configured wait of 0 or less becomes a 1 ms period.
        return Observable.interval(delay, Math.max(1L, waitMillis), TimeUnit.MILLISECONDS)
                .concatMapCompletable(tick -> fetch(userId));
    }

    private Completable fetch(String userId) {
        // This is read on each tick. Null means nothing has been fetched for this user yet, and it
        // is sent as a null since.
        Date since = latestEventTimeStore.getLatestFetchedTime(userId);
        // The request waits for the first status other than NOT_CONNECTED, so a tick while offline
        // holds until the device is connected. onErrorComplete ends only this tick on failure;
        // without it, an error would stop the interval and the whole schedule.
        return networkConnectivityProvider.networkStatus()
                .filter(status -> status != NetworkConnectivityProvider.Status.NOT_CONNECTED)
                .firstOrError()
                .flatMap(status -> api.getEvents(userId, since == null ? null : DateAdapter.INSTANCE.toDateString(since))
                        .compose(networkErrorHandler.<List<GetEventResponse>>applyCompletableErrorHandling(false, () -> "Cannot fetch the events of " + userId)))
                .flatMapCompletable(events -> Completable.fromAction(() -> store(userId, events))
                        .subscribeOn(Schedulers.io())
                        .doOnError(error -> errorReporter.report("Cannot store fetched events", error)))
                .onErrorComplete();
    }

    // Events already stored (published from here or fetched before) carry the server's id as their
    // status and are left out.
    private void store(String userId, List<GetEventResponse> events) {
        Set<String> storedIds = new HashSet<>();
        // blockingGet runs on the io thread that store was subscribed on. Each processed event's
        // status holds the server id, as noted above.
        for (EventEntity stored : eventDao.processedEventsForUser(userId).blockingGet()) {
            storedIds.add(stored.getStatus());
        }
        List<EventEntity> fetched = new ArrayList<>();
        Date latest = null;
        for (GetEventResponse event : events) {
            // Events already held are not added, but they still count toward the latest time, so
            // the next since moves past them.
            if (!storedIds.contains(event.getId())) {
                fetched.add(new EventEntity(0L, event.getUserId(), event.getName(), event.getTime(), event.getSessionId(),
                        event.getViewId(), event.getSegments(), event.getProperties(), event.getId()));
            }
            if (latest == null || event.getTime().after(latest)) {
                latest = event.getTime();
            }
        }
        // Only when something new arrived are the user's processed events read again and handed to
        // the engine state store.
        if (!fetched.isEmpty()) {
            eventDao.removeEvents(fetched);
            engineStateStore.observeEvents(userId, CollectionsKt.asSequence(eventDao.processedEventsForUser(userId).blockingGet()));
        }
        // An empty response leaves the latest fetched time as it was.
        if (latest != null) {
            latestEventTimeStore.setLatestFetchedTime(userId, latest);
        }
        // This is set even when nothing was new, so the next schedule's delay counts from this
        // successful run. A failed fetch never reaches it.
        lastEventFetch.set(new Pair<>(userId, clock.invoke()));
        logger.debug(() -> "Fetched " + fetched.size() + " new events of " + userId);
    }
}
