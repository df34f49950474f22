package app.statesync;

import engine.SchedulerHolder;
import engine.StateEngine;
import engine.StateSource;

import io.reactivex.Completable;

/**
 * Builds the legacy state sync from the given engine, state source and schedulers.
 */
public interface LegacyStateSyncFactory {

    /** Creates a completable that syncs the legacy state to the backend.
     *
     * @return A {@link Completable} which syncs the legacy state.
     */
    Completable createSyncCompletable(StateEngine engine, StateSource stateSource, SchedulerHolder schedulers);
}
