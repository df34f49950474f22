package app.events;

import io.reactivex.Observable;

import java.util.List;

import entities.EventEntity;

/**
 * Collects events to publish, and also hands back the unprocessed events that were kept across
 * restarts.
 */
public interface EventStore {

    /**
     * Add an event to the store.
     */
    void addEvent(EventEntity eventEntity);

    /**
     * Observe an observable which notifies when entries are added and persists over restarts.
     *
     * @return observable of events
     */
    Observable<List<EventEntity>> observeUnprocessedEvents();
}
