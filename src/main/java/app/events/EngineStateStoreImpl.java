/*
 * observeEvents and updateQueryStates each replace part of the state and then recompute the
 * segment set. That set is pushed to a BehaviorSubject, and saveState routes a QueryStateSource's
 * stream into updateQueryStates. Both writers are synchronized on the instance, so each
 * recomputation sees one state and emissions follow call order. Query states count only when they
 * belong to the user of the latest call, so after observeEvents for a new user the events decide
 * until that user's query states arrive.
 */
package app.events;

import com.permutive.android.engine.model.QueryState;

import config.ConfigProvider;

import context.ClientContext;

import database.EventDao;

import engine.QueryStateSource;

import entities.EventEntity;

import events.ClientInfo;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.sequences.Sequence;

import logging.Logger;

/**
 * The engine state of the current user: the user's events and query states, and from them the
 * user's segment set. The segments are the ids of the queries that hold; before any query state
 * of the user is known they are the segments of the user's latest event. observeSegments replays
 * the latest (user id, segments) pair.
 */
public final class EngineStateStoreImpl implements EngineStateStore {
    private final Logger logger;
    /**
     * A late subscriber gets the latest pair at once. Nothing is emitted before the first publish.
     */
    private final BehaviorSubject<Pair<String, Set<String>>> segments = BehaviorSubject.create();
    private String userId;
    private List<EventEntity> events = Collections.emptyList();
    private String queryStatesUserId;
    private Map<String, ? extends QueryState> queryStates = Collections.emptyMap();

    public EngineStateStoreImpl(EventDao eventDao, ClientInfo sessionIdProvider, ClientContext clientContext, ConfigProvider configProvider, Logger logger) {
        this.logger = logger;
    }

    /**
     * Replaces the events kept, which now belong to this user.
     */
    @Override
    public synchronized void observeEvents(String userId, Sequence<EventEntity> events) {
        // The sequence is iterated once and copied, so later reads do not run it again.
        List<EventEntity> kept = new ArrayList<>();
        for (Iterator<EventEntity> iterator = events.iterator(); iterator.hasNext(); ) {
            kept.add(iterator.next());
        }
        this.userId = userId;
        this.events = kept;
        publishSegments();
    }

    @Override
    public synchronized void updateQueryStates(String userId, Map<String, ? extends QueryState> queryStates) {
        this.userId = userId;
        // This records whose query states these are, so that publishSegments can tell them from a
        // later user's events.
        this.queryStatesUserId = userId;
        this.queryStates = queryStates;
        publishSegments();
    }

    /**
     * Takes every query state the source emits, for as long as the source runs.
     */
    @Override
    public Completable saveState(QueryStateSource state) {
        // Each emission runs updateQueryStates on the source's thread, under this object's lock.
        // The values are dropped, and only completion or an error passes on.
        return state.getQueryStateStream()
                .doOnNext(userStates -> updateQueryStates(userStates.getFirst(), userStates.getSecond()))
                .ignoreElements();
    }

    @Override
    public Observable<Pair<String, Set<String>>> observeSegments() {
        // hide() hands the subject out as a plain Observable, so callers cannot push values into
        // it.
        return segments.hide();
    }

    private void publishSegments() {
        Set<String> userSegments = new LinkedHashSet<>();
        // Empty query states also fall back to events, so updateQueryStates("u", {}) publishes the
        // segments of the latest event.
        if (userId.equals(queryStatesUserId) && !queryStates.isEmpty()) {
            for (Map.Entry<String, ? extends QueryState> entry : queryStates.entrySet()) {
                // States {"12": active, "40": inactive} give the set ["12"].
                if (entry.getValue().isActive()) {
                    userSegments.add(entry.getKey());
                }
            }
        } else {
            // The events come in time order, so the last one is the latest.
            List<Integer> latest = events.isEmpty() ? null : events.get(events.size() - 1).getSegments();
            // A latest event with segments [3, 7] gives {"3", "7"}. No events, or a null segment
            // list, gives an empty set.
            if (latest != null) {
                for (Integer segment : latest) {
                    userSegments.add(String.valueOf(segment));
                }
            }
        }
        // The field is copied into a local because the lambda needs an effectively final value,
        // and the log may run after the field has changed.
        String user = userId;
        logger.debug(() -> "Segments of " + user + ": " + userSegments);
        segments.onNext(new Pair<>(userId, userSegments));
    }
}
