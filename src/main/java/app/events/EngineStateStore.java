/*
 * Defines the storage contract the engine works through: it takes observed events and updated
 * query states per user id, persists a query-state source as a Completable, and streams pairs of a
 * user id with that user's segment set.
 */
package app.events;

import com.permutive.android.engine.model.QueryState;

import engine.QueryStateSource;

import entities.EventEntity;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public interface EngineStateStore {
    void observeEvents(String userId, kotlin.sequences.Sequence<EventEntity> events);

    void updateQueryStates(String userId, Map<String, ? extends QueryState> queryStates);

    Completable saveState(QueryStateSource state);

    Observable<Pair<String, Set<String>>> observeSegments();
}
