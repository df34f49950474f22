/*
 * Subscribes to a stream of processed event batches. For each batch it removes the stored events
 * through the DAO, except those with status EDGE_ONLY, then logs a debug line naming every event
 * in it. A stream error is logged with a fixed message and ends the subscription, so no later
 * batches are handled. The returned Disposable is how a caller cancels the subscription.
 */
package app.events;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import database.EventDao;

import io.reactivex.disposables.Disposable;

import kotlin.collections.CollectionsKt;

import entities.EventEntity;

import logging.Logger;

public final class ProcessedEventsHandler {
    private final Logger logger;

    public ProcessedEventsHandler(Logger logger) {
        Intrinsics.checkNotNullParameter(logger, "logger");
        this.logger = logger;
    }

    private static void removeNonEdgeEvents(EventDao eventDao, ProcessedEventsHandler handler, List processedEvents) {
        // Edge-only events are left out of what goes to the DAO.
        ArrayList filtered = new ArrayList<>();
        Iterator iterator = processedEvents.iterator();
        while (iterator.hasNext()) {
            Object event = iterator.next();
            if (!Intrinsics.areEqual(((EventEntity) event).getStatus(), "EDGE_ONLY")) {
                filtered.add(event);
            }
        }
        // Runs on whatever thread the source emits on. If it throws, RxJava passes the exception
        // to the error consumer, so it is logged and processing stops just as for a stream error.
        eventDao.removeEvents(filtered);
        final class ProcessedEventsMessage extends Lambda<String> implements Function0<String> {
            ProcessedEventsMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                // The text is built only when the logger invokes the supplier. It names every
                // event in the batch, EDGE_ONLY ones included, and the limit of -1 means the list
                // is never cut short.
                return Intrinsics.stringPlus("Processed events - ",
                        CollectionsKt.joinToString(processedEvents, ", ", "", "", -1, "...", EventNameMapper.INSTANCE));
            }
        }
        Logger.DefaultImpls.debug$default(handler.logger, null, new ProcessedEventsMessage(), 1, null);
    }

    private static void logError(ProcessedEventsHandler handler, Throwable throwable) {
        handler.logger.error(throwable, ErrorMessageSupplier.INSTANCE);
    }

    public Disposable startProcessing(Observable<List<EventEntity>> processedEventSource, EventDao eventDao) {
        Intrinsics.checkNotNullParameter(processedEventSource, "processedEventSource");
        Intrinsics.checkNotNullParameter(eventDao, "eventDao");
        Disposable subscription = processedEventSource.subscribe(
                list -> removeNonEdgeEvents(eventDao, ProcessedEventsHandler.this, list),
                throwable -> logError(ProcessedEventsHandler.this, throwable)
        );
        Intrinsics.checkNotNullExpressionValue(subscription, "processedEventSource\n   …          }\n            )");
        return subscription;
    }
}
