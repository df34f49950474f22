package app.events;

import hh.k_2;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import database.EventDao;

import entities.EventEntity;

import rg.b_2;

import vg.o_2;

/**
 * Merges the events added in memory with the unprocessed events that are read back from the DAO.
 */
public final class DefaultEventStore implements EventStore {

    private final EventDao eventDao;
    private final b_2<List<EventEntity>> eventSubject;
    private final Observable<List<EventEntity>> unprocessedEvents;

    public DefaultEventStore(EventDao eventDao) {
        k_2.f(eventDao, "eventDao");
        this.eventDao = eventDao;
        b_2<List<EventEntity>> e = b_2.e();
        k_2.e(e, "create()");
        this.eventSubject = e;
        DefaultEventStore store = this;
        // The DAO's unprocessed events reach the stream only after it reports some exist. Events
        // from addEvent join the same stream.
        Observable<List<EventEntity>> mergeWith = eventDao.hasUnprocessedEvents()
                .debounce(500L, TimeUnit.MILLISECONDS, qg.a_2.a())
                .filter(hasUnprocessedEvents -> {
                    k_2.f(hasUnprocessedEvents, "hasUnprocessedEvents");
                    return hasUnprocessedEvents.booleanValue();
                })
                .flatMapSingle(it -> {
                    k_2.f(it, "it");
                    return store.eventDao.unprocessedEvents();
                })
                .toObservable()
                .mergeWith(eventSubject);
        k_2.e(mergeWith, "eventDao.hasUnprocessedE\u2026 .mergeWith(eventSubject)");
        this.unprocessedEvents = mergeWith;
    }

    public void addEvent(EventEntity eventEntity) {
        k_2.f(eventEntity, "eventEntity");
        // Wrapped in a list so it matches the stream's element type. Nothing here writes it to the
        // DAO.
        eventSubject.onNext(o_2.e(eventEntity));
    }

    public Observable<List<EventEntity>> observeUnprocessedEvents() {
        return unprocessedEvents;
    }
}
