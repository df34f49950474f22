/*
 * Runs batches of stored events through the engine and republishes the result. Nothing happens
 * until the Completable from process is subscribed; it then feeds the injected event source
 * through processEvents and pushes each result into a PublishSubject that getEventStream exposes.
 * processEvents drops empty batches, pairs each batch with the latest user and session ids and
 * waits for that user's segments. It hands converted events to the engine tracker on the engine
 * scheduler, then, on the io scheduler, returns copies of the entities stamped with user id,
 * session id and segments.
 */
package app.events;

import com.permutive.android.common.moshi.DateAdapter;
import com.permutive.android.engine.model.Event;

import engine.EventReceiver;
import engine.SchedulerHolder;
import engine.SegmentSource;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.List;

import metrics.MetricSink;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import entities.EventEntity;

import logging.Logger;

import app.storage.ObservableExtensionsKt;
import io.reactivex.rxkotlin.ObservablesKt;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import arrow.core.Tuple4;

public final class EventPipeline {
    private final SessionIdProvider sessionIdProvider;
    private final MetricSink metricTracker;
    private final Observable<List<EventEntity>> eventSource;
    private final Logger logger;
    /**
     * Receives every fully processed batch; being a PublishSubject, it gives a subscriber only the
     * batches emitted after it subscribed, with no replay.
     */
    private final PublishSubject<List<EventEntity>> eventSubject;
    /**
     * Same object as eventSubject, typed as Observable so getEventStream hands out a stream rather
     * than something to push into.
     */
    private final Observable<List<EventEntity>> eventStream;

    public EventPipeline(
            SessionIdProvider sessionIdProvider,
            MetricSink metricTracker,
            Observable<List<EventEntity>> eventSource,
            Logger logger) {
        Intrinsics.checkNotNullParameter(sessionIdProvider, "sessionIdProvider");
        Intrinsics.checkNotNullParameter(metricTracker, "metricTracker");
        Intrinsics.checkNotNullParameter(eventSource, "eventSource");
        Intrinsics.checkNotNullParameter(logger, "logger");
        this.sessionIdProvider = sessionIdProvider;
        this.metricTracker = metricTracker;
        this.eventSource = eventSource;
        this.logger = logger;

        PublishSubject<List<EventEntity>> subject = PublishSubject.create();
        Intrinsics.checkNotNullExpressionValue(subject, "create()");
        eventSubject = subject;
        eventStream = eventSubject;
    }

    public final Observable<List<EventEntity>> getEventStream() {
        return eventStream;
    }

    public final Completable process(
            EventReceiver engineEventTracker,
            SchedulerHolder engineScheduler,
            SegmentSource querySegmentsProvider
    ) {
        Intrinsics.checkNotNullParameter(engineEventTracker, "engineEventTracker");
        Intrinsics.checkNotNullParameter(engineScheduler, "engineScheduler");
        Intrinsics.checkNotNullParameter(querySegmentsProvider, "querySegmentsProvider");
        // Each processed batch is published to eventStream and then discarded, so the Completable
        // only reports completion or the first error from the source or any stage.
        Completable completable = eventSource
                .compose(createTransformer(engineEventTracker, engineScheduler, querySegmentsProvider))
                .doOnNext(events -> emitEvents(EventPipeline.this, events))
                .ignoreElements();
        Intrinsics.checkNotNullExpressionValue(completable, "eventSource\n            …        .ignoreElements()");
        return completable;
    }

    private static void emitEvents(EventPipeline pipeline, List events) {
        pipeline.eventSubject.onNext(events);
    }

    /**
     * Binds the three engine collaborators into a transformer so compose can apply processEvents
     * to the source.
     */
    private final ObservableTransformer<List<EventEntity>, List<EventEntity>> createTransformer(
            final EventReceiver engineEventTracker,
            final SchedulerHolder engineScheduler,
            final SegmentSource querySegmentsProvider
    ) {
        return upstream -> applyProcessing(EventPipeline.this, engineEventTracker, engineScheduler, querySegmentsProvider, upstream);
    }

    private static ObservableSource applyProcessing(
            EventPipeline pipeline,
            EventReceiver engineEventTracker,
            SchedulerHolder engineScheduler,
            SegmentSource querySegmentsProvider,
            Observable upstream
    ) {
        return pipeline.processEvents(upstream, engineEventTracker, engineScheduler, querySegmentsProvider);
    }

    public final Observable<List<EventEntity>> processEvents(
            Observable<List<EventEntity>> events,
            EventReceiver engineEventTracker,
            SchedulerHolder engineScheduler,
            SegmentSource querySegmentsProvider
    ) {
        Intrinsics.checkNotNullParameter(events, "<this>");
        Intrinsics.checkNotNullParameter(engineEventTracker, "engineEventTracker");
        Intrinsics.checkNotNullParameter(engineScheduler, "engineScheduler");
        Intrinsics.checkNotNullParameter(querySegmentsProvider, "querySegmentsProvider");
        // Empty batches stop here, so later stages never wait on segments or call the engine with
        // nothing to send.
        Observable<List<EventEntity>> nonEmpty = events.filter(NonEmptyFilter.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(nonEmpty, "this.filter(Collection<EventEntity>::isNotEmpty)");
        Observable logged = ObservableExtensionsKt.logObservableList(nonEmpty, logger, "Attempting to process events");
        Intrinsics.checkNotNullExpressionValue(logged, "this.filter(Collection<E…pting to process events\")");
        // withLatestFrom emits only after the session-id stream has produced a value, so batches
        // arriving earlier are dropped, not buffered. flatMapSingle runs one segment lookup per
        // batch, and batches whose lookups finish at different times may come out in a different
        // order.
        final Observable processed = ObservablesKt.withLatestFrom(logged, sessionIdProvider.observeSessionIds())
                .flatMapSingle(pair -> fetchSegments(querySegmentsProvider, (Pair) pair))
                .observeOn(engineScheduler.getScheduler())
                .doOnNext(quadruple -> trackEvents(EventPipeline.this, engineEventTracker, (Tuple4) quadruple))
                .observeOn(Schedulers.io())
                .map(quadruple -> addSegments((Tuple4) quadruple));
        Intrinsics.checkNotNullExpressionValue(processed, "this.filter(Collection<E…          }\n            }");
        return processed;
    }

    // Waits for the segments of the current user and bundles them with the events and session.
    private static SingleSource fetchSegments(SegmentSource querySegmentsProvider, Pair eventsAndSession) {
        List events = (List) eventsAndSession.component1();
        UserIdAndSessionId userIdAndSession = (UserIdAndSessionId) eventsAndSession.component2();
        // The segment stream may carry pairs for several users; only the first whose user id
        // equals this batch's is taken. If the stream ends first, firstOrError fails with
        // NoSuchElementException and that error ends the whole pipeline.
        return querySegmentsProvider.getSegmentIds()
                .filter(userSegments -> matchesUser(userIdAndSession, userSegments))
                .firstOrError()
                .map(userSegments -> toQuadruple(events, userIdAndSession, userSegments));
    }

    /**
     * Compared with Intrinsics.areEqual, so two null user ids count as a match.
     */
    private static boolean matchesUser(UserIdAndSessionId userIdAndSession, Pair userSegments) {
        return Intrinsics.areEqual(userSegments.component1(), userIdAndSession.getUserId());
    }

    /**
     * Tuple order is events, user id, session id, segments; trackEvents reads positions one and
     * three, addSegments reads all four.
     */
    private static Tuple4 toQuadruple(List events, UserIdAndSessionId userIdAndSession, Pair userSegments) {
        List segments = (List) userSegments.component2();
        return new Tuple4<>(events, userIdAndSession.getUserId(), userIdAndSession.getSessionId(), segments);
    }

    /**
     * Converts each entity to an engine Event carrying the batch's session id and sends the whole
     * list to the engine in one onEvents call. That work runs inside metricTracker.trackTime,
     * which also receives SessionMapper to build a Metric from a long, and flush follows every
     * batch.
     */
    private static void trackEvents(EventPipeline pipeline, EventReceiver engineEventTracker, Tuple4 processed) {
        List events = (List) processed.component1();
        String sessionId = (String) processed.component3();
        final class TrackEventsBlock extends Lambda implements Function0 {
            TrackEventsBlock() {
                super(0);
            }

            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                // The list is presized to the batch size; the default of 10 would apply only to a
                // non-collection iterable.
                ArrayList<Event> converted = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(events, 10));
                for (EventEntity event : (Iterable<EventEntity>) events) {
                    converted.add(pipeline.buildEvent(event, sessionId));
                }
                engineEventTracker.onEvents(converted);
            }
        }
        pipeline.metricTracker.trackTime(new TrackEventsBlock(), SessionMapper.INSTANCE);
        pipeline.metricTracker.flush();
    }

    // Copies each event with the user id, session id and segments filled in.
    private static List addSegments(Tuple4 processed) {
        Iterable events = (List) processed.component1();
        String userId = (String) processed.component2();
        String sessionId = (String) processed.component3();
        List segments = (List) processed.component4();
        // The result keeps the batch's order and size and is made of new copies; the incoming
        // entities are left as they were.
        ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(events, 10));
        for (EventEntity event : (Iterable<EventEntity>) events) {
            result.add(EventEntity.copy$default(event, 0L, userId, null, null, sessionId, null, segments, null, null, 429, null));
        }
        return result;
    }

    /**
     * The entity's time is turned into a string by DateAdapter. Name, properties and view id pass
     * through unchanged, and the session id comes from the batch, not from the entity.
     */
    private final Event buildEvent(EventEntity event, String sessionId) {
        return new Event(
                event.getName(),
                event.getProperties(),
                DateAdapter.INSTANCE.toDateString(event.getTime()),
                sessionId,
                event.getViewId()
        );
    }
}
