/*
 * Supplies one stream of unprocessed-event lists drawn from two sources: batches read back from
 * the database whenever it reports unprocessed rows, and single events pushed in memory through
 * addEvent. The database flag is debounced for 500 ms, so a burst of changes leads to one query.
 * False values are dropped before any read.
 */
package app.events;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import database.EventDao;

import entities.EventEntity;

import io.reactivex.subjects.PublishSubject;

import kotlin.collections.CollectionsKt;
import io.reactivex.schedulers.Schedulers;

public final class DefaultEventStore implements EventStore {

    private final EventDao eventDao;
    /**
     * In-memory path for addEvent. A PublishSubject delivers only to observers that are already
     * subscribed, so events added before a subscription are not replayed to it.
     */
    private final PublishSubject<List<EventEntity>> eventSubject;
    private final Observable<List<EventEntity>> unprocessedEvents;

    public DefaultEventStore(EventDao eventDao) {
        Intrinsics.checkNotNullParameter(eventDao, "eventDao");
        this.eventDao = eventDao;
        PublishSubject<List<EventEntity>> e = PublishSubject.create();
        Intrinsics.checkNotNullExpressionValue(e, "create()");
        this.eventSubject = e;
        // Built once here. Every call to observeUnprocessedEvents returns this same stream
        // instance.
        Observable<List<EventEntity>> mergeWith = eventDao.hasUnprocessedEvents()
                .debounce(500L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .filter(hasUnprocessedEvents -> {
                    Intrinsics.checkNotNullParameter(hasUnprocessedEvents, "hasUnprocessedEvents");
                    return hasUnprocessedEvents.booleanValue();
                })
                .flatMapSingle(it -> {
                    Intrinsics.checkNotNullParameter(it, "it");
                    return this.eventDao.unprocessedEvents();
                })
                .toObservable()
                .mergeWith(eventSubject);
        Intrinsics.checkNotNullExpressionValue(mergeWith, "eventDao.hasUnprocessedE\u2026 .mergeWith(eventSubject)");
        this.unprocessedEvents = mergeWith;
    }

    public void addEvent(EventEntity eventEntity) {
        Intrinsics.checkNotNullParameter(eventEntity, "eventEntity");
        // Each added event is wrapped in a one-element list, so it has the same list type as the
        // batches read from the database.
        eventSubject.onNext(CollectionsKt.listOf(eventEntity));
    }

    public Observable<List<EventEntity>> observeUnprocessedEvents() {
        return unprocessedEvents;
    }
}
