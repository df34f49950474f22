/*
 * Uploads stored events to the tracking API in batches and writes each event's outcome back to the
 * database. publishEvents combines the unpublished-event count with the latest SDK configuration
 * and waits for either a full batch or the configured delay. It then loads unpublished events,
 * splits them by batch size and sends each batch. A shared set of in-flight event ids, locked by
 * synchronizing on the set itself, keeps an event from being claimed by two overlapping flushes
 * until its request finishes. Per-event responses set status and time, while a failed batch
 * request is handled and then swallowed, so later flushes continue.
 */
package app.events;

import com.permutive.android.common.model.RequestError;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.permutive.android.event.api.EventApi;
import com.permutive.android.event.api.model.TrackBatchEventResponse;
import com.permutive.android.event.api.model.TrackEventBody;
import com.permutive.android.event.api.model.TrackEventResponse;

import app.storage.ObservableExtensionsKt;
import app.storage.ResponseLogKt;

import config.ConfigProvider;

import database.EventDao;

import entities.EventEntity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import io.reactivex.Single;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import logging.Logger;

import metrics.Metric;
import metrics.MetricSink;

import network.NetworkErrorHandler;

import retrofit2.HttpException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import io.reactivex.Maybe;
import io.reactivex.rxkotlin.Flowables;
import io.reactivex.rxkotlin.Observables;
import arrow.core.Either;

public final class EventPublisher {

    private final EventApi api;
    private final EventDao eventDao;
    private final NetworkErrorHandler networkErrorHandler;
    private final MetricSink metricTracker;
    private final Logger logger;
    private final ConfigProvider configProvider;

    public EventPublisher(EventApi api, EventDao dao, NetworkErrorHandler networkErrorHandler, MetricSink metricTracker, Logger logger, ConfigProvider configProvider) {
        Intrinsics.checkNotNullParameter(api, "api");
        Intrinsics.checkNotNullParameter(dao, "dao");
        Intrinsics.checkNotNullParameter(networkErrorHandler, "networkErrorHandler");
        Intrinsics.checkNotNullParameter(metricTracker, "metricTracker");
        Intrinsics.checkNotNullParameter(logger, "logger");
        Intrinsics.checkNotNullParameter(configProvider, "configProvider");
        this.api = api;
        this.eventDao = dao;
        this.networkErrorHandler = networkErrorHandler;
        this.metricTracker = metricTracker;
        this.logger = logger;
        this.configProvider = configProvider;
    }

    /**
     * Nothing runs until the returned Completable is subscribed. After that, each distinct pair of
     * count and configuration that survives the debounce and the filter starts a flush.
     */
    public final io.reactivex.Completable publishEvents() {
        // ids of events currently in flight, so that they are not sent twice
        Set<Long> sendingEventIds = new LinkedHashSet();
        Flowable eventCountFlowable = eventDao.countUnpublishedEvents();
        // LATEST drops older configurations instead of buffering them when downstream is slow, so
        // the newest one is what gets combined with the count.
        Flowable configFlowable = configProvider.getConfiguration().toFlowable(io.reactivex.BackpressureStrategy.LATEST);
        Intrinsics.checkNotNullExpressionValue(configFlowable, "configProvider.configura\u2026kpressureStrategy.LATEST)");

        // distinctUntilChanged skips a repeat of the same count and configuration. debounce
        // restarts its timer on each new pair, so steady new counts below the batch size postpone
        // the flush. flatMapCompletable lets flushes overlap, which is why the in-flight id set is
        // needed.
        io.reactivex.Completable completable = Flowables.INSTANCE.combineLatest(eventCountFlowable, configFlowable)
                .distinctUntilChanged()
                .debounce(countAndConfig -> computeFlushDelay((Pair<Integer, SdkConfiguration>) countAndConfig))
                .filter(pair -> hasPendingEvents((Pair<Integer, SdkConfiguration>) pair))
                .flatMapCompletable(pair -> flushWhenPending(this, sendingEventIds, (Pair<Integer, SdkConfiguration>) pair));
        Intrinsics.checkNotNullExpressionValue(completable, "dao.countUnpublishedEven\u2026          }\n            }");
        return completable;
    }

    // Publish at once when a full batch is waiting, otherwise wait for the configured delay
    private static final org.reactivestreams.Publisher computeFlushDelay(Pair<Integer, SdkConfiguration> countAndConfig) {
        Intrinsics.checkNotNullParameter(countAndConfig, "$dstr$count$config");
        int count = countAndConfig.component1();
        SdkConfiguration config = countAndConfig.component2();
        boolean atOrAboveFlushSize = count >= config.getBatchSize();
        // Example: with batch size 10, a count of 12 gives a 0-second timer, and a count of 3 with
        // a 5-second publish delay gives a 5-second timer.
        long delaySeconds = atOrAboveFlushSize ? 0L : config.getPublishDelaySeconds();
        return Flowable.timer(delaySeconds, TimeUnit.SECONDS);
    }

    private static final boolean hasPendingEvents(Pair<Integer, SdkConfiguration> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // A count of zero means there is nothing to send, so the pair is dropped and no database
        // read happens.
        return it.getFirst() > 0;
    }

    private static final CompletableSource flushWhenPending(EventPublisher publisher, Set sendingEventIds, Pair<Integer, SdkConfiguration> countAndConfig) {
        Intrinsics.checkNotNullParameter(publisher, "this$0");
        Intrinsics.checkNotNullParameter(sendingEventIds, "$sendingEventIds");

        Intrinsics.checkNotNullParameter(countAndConfig, "$dstr$_u24__u24$config");
        // Only the configuration is used here. The events themselves are read fresh from the
        // database rather than trusting the count.
        SdkConfiguration config = countAndConfig.component2();

        return publisher.eventDao.unpublishedEvents()
                .map(events -> filterAndMarkSending(sendingEventIds, events))
                .map(events -> pairWithConfiguration(config, events))
                .flatMapCompletable(pair -> publishUnsentEvents(publisher, sendingEventIds, pair));
    }

    private static final List filterAndMarkSending(Set sendingEventIds, List allEvents) {
        Intrinsics.checkNotNullParameter(sendingEventIds, "$sendingEventIds");
        Intrinsics.checkNotNullParameter(allEvents, "allEvents");

        // Checking and claiming happen under one lock on the shared set, so two flushes that read
        // the same rows cannot both claim an id.
        synchronized (sendingEventIds) {
            List claimedEvents = new ArrayList();

            for (Object eventObj : allEvents) {
                EventEntity entity = (EventEntity) eventObj;

                // Example: rows 1, 2 and 3 with id 2 already in flight return [1, 3].
                boolean existsInSendingList = sendingEventIds.contains(entity.getId());
                if (!existsInSendingList) {
                    claimedEvents.add(eventObj);
                }
            }

            // Every id read is added, including ones already in flight. Adding an id the set
            // already holds changes nothing.
            Collection ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(allEvents, 10));

            for (Object obj : allEvents) {
                EventEntity entity = (EventEntity) obj;

                ids.add(entity.getId());
            }

            sendingEventIds.addAll(ids);

            return claimedEvents;
        }
    }

    /**
     * Keeps the configuration next to the claimed events, so the batch size can be applied when
     * they are split.
     */
    private static final Pair pairWithConfiguration(SdkConfiguration configuration, List it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return new Pair<>(it, configuration);
    }

    private final List<TrackEventBody> toTrackEventBodies(List events) {

        // The bodies keep the order of the events, and zipWithResponses later pairs responses with
        // events by position.
        List<TrackEventBody> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(events, 10));

        for (Object item : events) {
            EventEntity event = (EventEntity) item;

            String userId = event.getUserId();
            // A null userId or sessionId throws IllegalStateException while the request is being
            // built, before any call to the API.
            if (userId == null) {
                throw new IllegalStateException("userId is null");
            }
            String eventName = event.getName();
            Map<String, Object> properties = event.getProperties();
            Date eventTime = event.getTime();
            String sessionId = event.getSessionId();
            if (sessionId == null) {
                throw new IllegalStateException("sessionId is null");
            }
            String viewId = event.getViewId();
            List<Integer> segmentIds = event.getSegments();

            list.add(new TrackEventBody(userId, eventName, eventTime, sessionId, viewId, segmentIds, properties));
        }

        return list;
    }

    /**
     * Swaps a batch failure for an empty result, so one failed batch ends without error instead of
     * failing the flush.
     */
    private static final MaybeSource completeOnError(Throwable ignored) {
        Intrinsics.checkNotNullParameter(ignored, "$noName_0");
        return Maybe.empty();
    }

    private static final void handleZippedResponse(EventPublisher publisher, Pair pair) {
        Intrinsics.checkNotNullParameter(publisher, "this$0");
        EventEntity event = (EventEntity) pair.component1();
        TrackBatchEventResponse response = (TrackBatchEventResponse) pair.component2();

        Intrinsics.checkNotNullExpressionValue(event, "event");
        Intrinsics.checkNotNullExpressionValue(response, "response");

        publisher.handleTrackResponse(event, response);
    }

    private final void handleTrackResponse(EventEntity event, TrackBatchEventResponse response) {

        Either<RequestError, TrackEventResponse> trackResult = response.getBody();

        if (trackResult instanceof Either.Right) {
            TrackEventResponse trackEventResponse = (TrackEventResponse) ((Either.Right) trackResult).getB();
            long id = event.getId();
            Date updatedAt = trackEventResponse.getTime();
            // A success code stores the id returned by the API, a client-error code stores
            // "INVALID", and any other code stores "UNPUBLISHED". In every case the stored time
            // becomes the response time.
            String uploadStatus = ResponseLogKt.isSuccessCode(response.getCode()) ? trackEventResponse.getId() : ResponseLogKt.isClientError(response.getCode()) ? "INVALID" : "UNPUBLISHED";
            eventDao.updateEvent(id, updatedAt, uploadStatus);
        } else if (trackResult instanceof Either.Left) {

            RequestError error = (RequestError) ((Either.Left) trackResult).getA();

            // Left means the API reported an error for this single event. It is logged, and the
            // event is marked INVALID with its original time kept.
            Logger.DefaultImpls.error$default(logger, null, new ErrorPublishMessage(event, error), 1, null);

            eventDao.updateEvent(event.getId(), event.getTime(), "INVALID");

        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    private static final CompletableSource publishUnsentEvents(EventPublisher publisher, Set sendingEventIds, Pair unsentAndConfig) {
        Intrinsics.checkNotNullParameter(publisher, "this$0");
        Intrinsics.checkNotNullParameter(sendingEventIds, "$sendingEventIds");
        Intrinsics.checkNotNullParameter(unsentAndConfig, "$dstr$unsentEvents$config");
        List unsentEvents = (List) unsentAndConfig.component1();
        SdkConfiguration config = (SdkConfiguration) unsentAndConfig.component2();

        Intrinsics.checkNotNullExpressionValue(unsentEvents, "unsentEvents");

        // Example: 25 claimed events with batch size 10 give batches of 10, 10 and 5. An empty
        // claim list gives no batches, so nothing is sent.
        List batches = CollectionsKt.chunked(unsentEvents, config.getBatchSize());

        Flowable eventsObservable = Flowable
                .fromIterable(batches)
                .filter(batch -> {
                    Intrinsics.checkNotNullParameter(batch, "it");
                    return !((List) batch).isEmpty();
                });

        Intrinsics.checkNotNullExpressionValue(eventsObservable, "fromIterable(unsentEvent\u2026ilter { it.isNotEmpty() }");

        // ignoreElements keeps only completion or error. Per-event results take effect through the
        // side effects in publishBatch.
        return ObservableExtensionsKt.logSingleList(eventsObservable, publisher.logger, "Attempting to publish events")
                .flatMap(batch -> publishBatch(publisher, sendingEventIds, (List) batch))
                .ignoreElements();
    }

    private static final org.reactivestreams.Publisher publishBatch(EventPublisher publisher, Set sendingEventIds, List events) {
        Intrinsics.checkNotNullParameter(publisher, "this$0");
        Intrinsics.checkNotNullParameter(sendingEventIds, "$sendingEventIds");
        Intrinsics.checkNotNullParameter(events, "events");

        // The bodies are built right away, when this batch is mapped, not when the request is
        // subscribed.
        Single trackApi = publisher.api.trackEvents(false, publisher.toTrackEventBodies(events));

        // doOnEvent sits before the error handling and logging, so the in-flight ids are released
        // on success and on error alike.
        Single trackWithSignal = trackApi.doOnEvent((responses, error) -> onTrackingFinished(sendingEventIds, publisher, events, (List) responses, (Throwable) error));
        Single errorHandled = trackWithSignal.compose(publisher.networkErrorHandler.applyCompletableErrorHandling(false, TrackErrorMessage.INSTANCE));

        Intrinsics.checkNotNullExpressionValue(errorHandled, "api.trackEvents(false, e\u2026Error tracking events\" })");

        final class PublishedEventsMessage extends Lambda implements Function1 {
            PublishedEventsMessage() {
                super(1);
            }

            /**
             * Builds a line such as "Published events with names (view, click) (Accepted: 3 / 4)".
             * Names are de-duplicated, and only responses with code exactly 200 count as accepted.
             */
            public final String invoke(List<TrackBatchEventResponse> responses) {
                StringBuilder append = new StringBuilder().append("Published events with names (");
                Iterable eventNames = events;
                Intrinsics.checkNotNullExpressionValue(eventNames, "events");
                Collection list = new ArrayList(CollectionsKt.collectionSizeOrDefault(eventNames, 10));

                for (Object eventName : eventNames) {
                    EventEntity event = (EventEntity) eventName;

                    list.add(event.getName());
                }

                StringBuilder append2 = append.append(CollectionsKt.joinToString(CollectionsKt.toSet(list), ", ", "", "", -1, "...", null)).append(") (Accepted: ");

                Intrinsics.checkNotNullExpressionValue(responses, "it");

                int acceptedEvents = 0;

                if ((!(responses instanceof Collection)) || !responses.isEmpty()) {
                    int i = 0;

                    for (Object item : responses) {
                        TrackBatchEventResponse response = (TrackBatchEventResponse) item;

                        boolean isAccepted = response.getCode() == 200;

                        // The second test raises an error if the counter wraps past
                        // Integer.MAX_VALUE.
                        if (isAccepted && ++i < 0) {
                            CollectionsKt.throwCountOverflow();
                        }
                    }
                    acceptedEvents = i;
                }

                return append2.append(acceptedEvents).append(" / ").append(responses.size()).append(')').toString();
            }

            @Override
            public Object invoke(Object o) {
                return invoke((List) o);
            }
        }

        // Order matters. Errors and successes are logged first. Failed batches then update
        // statuses in doOnError. The result becomes a Maybe so the error can be replaced by an
        // empty result. A successful response list is zipped with the batch.
        // BackpressureStrategy.ERROR signals an error if downstream cannot keep up with the
        // emitted pairs.
        return ResponseLogKt.logOnSuccess(ResponseLogKt.logErrors(errorHandled, publisher.logger, "publishing events"), publisher.logger, new PublishedEventsMessage())
                .doOnError(error -> onTrackingFailed(events, publisher, (Throwable) error))
                .toMaybe()
                .onErrorResumeNext((io.reactivex.functions.Function) error -> completeOnError((Throwable) error))
                .flatMapObservable(responses -> zipWithResponses(events, publisher, (List) responses))
                .toFlowable(io.reactivex.BackpressureStrategy.ERROR);
    }

    /**
     * Runs on success and on failure alike; the published metric counts only a batch that was
     * sent without error.
     */
    private static final void onTrackingFinished(Set sendingEventIds, EventPublisher publisher, List events, List responses, Throwable error) {
        Intrinsics.checkNotNullParameter(sendingEventIds, "$sendingEventIds");
        Intrinsics.checkNotNullParameter(publisher, "this$0");
        Intrinsics.checkNotNullParameter(events, "$events");

        // Removes this batch's ids under the same lock used for claiming, so a later read may
        // claim those events again.
        synchronized (sendingEventIds) {
            Collection ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(events, 10));

            for (Object obj : events) {
                EventEntity entity = (EventEntity) obj;

                ids.add(entity.getId());
            }

            sendingEventIds.removeAll(ids);
        }

        if (error == null) {
            publisher.metricTracker.track(Metric.Companion.eventsPublished(events.size()));
        }
    }

    private static final void onTrackingFailed(List events, EventPublisher publisher, Throwable error) {
        Intrinsics.checkNotNullParameter(events, "$events");
        Intrinsics.checkNotNullParameter(publisher, "this$0");

        // An HTTP client error marks every event INVALID and records no failed metric. An
        // IOException or another HTTP error leaves statuses unchanged and counts the batch as
        // failed. Any other error marks every event INVALID and also counts the batch as failed.
        boolean isInvalid = (error instanceof HttpException) && ResponseLogKt.isClientError(((HttpException) error).code());
        if (isInvalid) {
            for (Object event : events) {
                EventEntity entity = (EventEntity) event;

                publisher.eventDao.updateEvent(entity.getId(), entity.getTime(), "INVALID");
            }
        } else {
            if (!(error instanceof IOException ? true : (error instanceof HttpException))) {

                for (Object event : events) {
                    EventEntity entity = (EventEntity) event;

                    publisher.eventDao.updateEvent(entity.getId(), entity.getTime(), "INVALID");
                }
            }

            publisher.metricTracker.track(Metric.Companion.eventsFailed(events.size()));
        }
    }

    private static final ObservableSource zipWithResponses(List events, EventPublisher publisher, List it) {
        Intrinsics.checkNotNullParameter(events, "$events");
        Intrinsics.checkNotNullParameter(publisher, "this$0");
        Intrinsics.checkNotNullParameter(it, "it");

        Observable trackedEvents = Observable.fromIterable(events);
        Intrinsics.checkNotNullExpressionValue(trackedEvents, "fromIterable(events)");

        Observable receivedResponse = Observable.fromIterable(it);
        Intrinsics.checkNotNullExpressionValue(receivedResponse, "fromIterable(it)");

        // Zip pairs the n-th event with the n-th response and stops at the shorter list, so
        // surplus events or responses get no status update.
        return Observables.INSTANCE.zip(trackedEvents, receivedResponse).doOnNext(pair -> handleZippedResponse(publisher, (Pair) pair));
    }

    /**
     * Message supplier that combines the failing event's name with the error text for the error
     * log.
     */
    private static final class ErrorPublishMessage extends Lambda implements Function0 {
        final EventEntity event;
        final RequestError error;

        ErrorPublishMessage(EventEntity event, RequestError error) {
            super(0);
            this.event = event;
            this.error = error;
        }

        public final String invoke() {
            return "Error publishing event with name \"" + event.getName() + "\":\n" + error.getMessage();
        }
    }

    /**
     * Stateless supplier of the fixed message handed to the network error handler, shared through
     * one instance.
     */
    private static final class TrackErrorMessage extends Lambda implements Function0 {
        public static final TrackErrorMessage INSTANCE = new TrackErrorMessage();

        TrackErrorMessage() {
            super(0);
        }

        public final String invoke() {
            return "Error tracking events";
        }
    }
}
