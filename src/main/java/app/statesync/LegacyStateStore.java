package app.statesync;

import io.reactivex.Completable;

/**
 * Interface for an Object which is able to save and observe updates to legacy state.
 */
public interface LegacyStateStore {
    /**
     * Save legacy state to later be synced to the backend API.
     * @param userId User ID we are saving state for
     * @param state Serialised string of state
     */
    void saveLegacyState(String userId, String state);

    /**
     * Observe state and sync it to the backend API. Previously persisted state is included
     * when subscribed.
     * @return completable that syncs the legacy state
     */
    Completable observeLegacyState();
}
