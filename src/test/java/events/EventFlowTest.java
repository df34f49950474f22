/*
 * Tests the event path from tracking to publishing against a local API server. Tracked events are
 * enriched with geo and Watson properties and stored. They then pass through the pipeline to an
 * engine stub that records them and reports segment 7, are marked processed, and are published in
 * batches. start wires these parts the same way for every test, with a chosen configuration, API
 * key and interceptors, and the loops run until the fixture is closed. The tests then track events
 * and poll what the server received, the stored events, the recorded engine events or the metrics.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.events.DefaultEventStore;
import app.events.EventApiStore;
import app.events.EventPipeline;
import app.events.EventPublisher;
import app.events.ProcessedEventsHandler;
import app.events.PropertyEnricher;
import app.events.WatsonSourceImpl;
import app.events.DeliveryMode;
import app.storage.StateKeys;
import com.permutive.android.EventProperties;
import com.permutive.android.EventTrackerImpl;
import com.permutive.android.engine.model.Event;
import com.permutive.android.event.api.EventApi;
import com.permutive.android.event.api.WatsonApi;
import config.ConfigProvider;
import engine.SegmentSource;
import entities.EventEntity;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Pair;
import okhttp3.Interceptor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tracking, enrichment, processing and publishing, joined as the dependency graph joins them. */
@RunWith(RobolectricTestRunner.class)
public class EventFlowTest {
    /**
     * Batches of 5 with no publish delay. The 1 s Watson timeout is exceeded by the slow-Watson
     * test's 2 s pause, while the 5 s geo timeout is never reached.
     */
    private static final String CONFIG = "{\"batchSize\": 5, \"publishDelaySeconds\": 0, \"geoIspTimeoutSeconds\": 5, \"watsonTimeoutSeconds\": 1}";
    private final EventsFixture f = new EventsFixture();
    /**
     * Synchronized, since the pipeline adds to it while the test thread reads it.
     */
    private final List<Event> engineEvents = Collections.synchronizedList(new ArrayList<>());
    private EventTrackerImpl tracker;

    public EventFlowTest() throws Exception {
    }

    @After
    public void close() {
        f.close();
    }

    /** Starts the tracker, the pipeline with an engine that finds segment 7, and the publisher. */
    private void start(ConfigProvider config, String apiKey, Interceptor... interceptors) {
        // The same interceptors go to both the events API and the Watson API, so an interceptor
        // sees both and has to filter by URL path.
        EventApi eventApi = f.api(EventApi.class, apiKey, interceptors);
        // Every session gets the id session-1 and runs on wall-clock time.
        ClientInfo sessions = new ClientInfo(StateKeys.SessionIdKey.instance.preference(f.store),
                StateKeys.SessionTimeKey.instance.preference(f.store), f.sessions, config, f.logger,
                () -> "session-1", System::currentTimeMillis);
        PropertyEnricher enricher = new PropertyEnricher(new EventApiStore(eventApi, System::currentTimeMillis),
                new WatsonSourceImpl(f.api(WatsonApi.class, apiKey, interceptors)), config, f.errorHandler, f.logger);
        DefaultEventStore store = new DefaultEventStore(f.db.eventDao());
        tracker = new EventTrackerImpl(sessions, enricher, f.db.eventDao(), store, config, f.reporter, f.logger);
        EventPipeline pipeline = new EventPipeline(sessions, f.metricSink, store.observeUnprocessedEvents(), f.logger);
        f.loops.add(new ProcessedEventsHandler(f.logger).startProcessing(pipeline.getEventStream(), f.db.eventDao()));
        // Fixed engine segments: user-1 with segment 7, which published events must carry.
        SegmentSource segments = () -> Observable.just(new Pair<>("user-1", List.of(7)));
        // Each loop's errors end up in f.reports, which tests check stays empty.
        f.run(pipeline.process(engineEvents::addAll, Schedulers::single, segments));
        f.run(tracker.tracking$core_productionRelease());
        f.run(new EventPublisher(eventApi, f.db.eventDao(), f.errorHandler, f.metricSink, f.logger, config).publishEvents());
    }

    private interface Wait {
        void run() throws InterruptedException;
    }

    /**
     * Turns an interrupt into InterruptedIOException, which an interceptor may throw because
     * OkHttp's intercept declares IOException.
     */
    private static void pause(Wait wait) throws InterruptedIOException {
        try {
            wait.run();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    private void track(String name, EventProperties properties, DeliveryMode mode) {
        // Every event carries the same client info and view id. The URL is what the enriched
        // client property is checked against.
        tracker.track(name, properties, new com.permutive.android.event.api.model.ClientInfo(
                "android", "https://news.example/sport/football-final", null, "Final", "agent"), "view-1", mode);
    }

    private List<EventEntity> stored() {
        // Reads processed events for user-1 off the main thread. Their status holds the server id
        // once published, or INVALID or UNPUBLISHED.
        return f.io(() -> f.db.eventDao().processedEventsForUser("user-1").blockingGet());
    }

    @Test
    public void trackedEventIsPublishedWithEnrichedProperties() throws Exception {
        start(f.config(CONFIG), "key");
        // Enrichment placeholders are nested inside maps and lists, so the enricher must replace
        // them wherever they sit.
        EventProperties nested = EventProperties.Companion.from(new Pair<>("keywords", EventProperties.Companion.getWatsonKeywords()));
        track("Purchase", new EventProperties.Builder()
                .with("country", EventProperties.Companion.getGeoCountry())
                .with("asn", EventProperties.Companion.getGeoAsn())
                .with("page", nested)
                .with("items", List.of(EventProperties.Companion.from(new Pair<>("isp", EventProperties.Companion.getGeoIsp())), "plain"))
                .build(), DeliveryMode.SERVER_SIDE);
        f.await(() -> f.endpoint().events().size() == 1);

        Map<String, Object> sent = f.endpoint().events().get(0);
        assertEquals("Purchase", sent.get("name"));
        assertEquals("user-1", sent.get("userId"));
        assertEquals("session-1", sent.get("sessionId"));
        assertEquals("view-1", sent.get("viewId"));
        // Moshi reads JSON numbers as doubles, hence 7.0 for segment 7.
        assertEquals(List.of(7.0), sent.get("segments"));
        Map<?, ?> properties = (Map<?, ?>) sent.get("properties");
        assertEquals("ZZ", properties.get("country"));
        assertFalse("the server gives no AS number", properties.containsKey("asn"));
        assertEquals(Map.of("keywords", List.of(Map.of("text", "sport"), Map.of("text", "football"), Map.of("text", "final"))),
                properties.get("page"));
        assertEquals(List.of(Map.of("isp", "Loopback"), "plain"), properties.get("items"));
        assertEquals("https://news.example/sport/football-final", ((Map<?, ?>) properties.get("client")).get("url"));
        assertEquals("Purchase", engineEvents.get(0).getName());
        // Once published, the stored event's status becomes the id the server received.
        f.await(() -> sent.get("id").equals(stored().get(0).getStatus()));
        assertTrue(f.reports.isEmpty());
    }

    @Test
    public void timedOutSourceLeavesItsKeysOut() throws Exception {
        // Delays only /watson, by 2 s, past the 1 s Watson timeout, while geo answers in time.
        Interceptor slowWatson = chain -> {
            if (chain.request().url().encodedPath().equals("/watson")) {
                pause(() -> Thread.sleep(2000));
            }
            return chain.proceed(chain.request());
        };
        start(f.config(CONFIG), "key", slowWatson);
        track("Pageview", new EventProperties.Builder()
                .with("keywords", EventProperties.Companion.getWatsonKeywords())
                .with("isp", EventProperties.Companion.getGeoIsp())
                .build(), DeliveryMode.SERVER_SIDE);
        f.await(() -> f.endpoint().events().size() == 1);
        Map<?, ?> properties = (Map<?, ?>) f.endpoint().events().get(0).get("properties");
        assertEquals("Loopback", properties.get("isp"));
        // The timed-out Watson key is dropped rather than sent unresolved, while the geo isp still
        // arrives.
        assertFalse(properties.containsKey("keywords"));
    }

    @Test
    public void edgeOnlyEventsAreProcessedButNotStoredForPublishing() throws Exception {
        start(f.config(CONFIG), "key");
        // The edge-only event reaches the engine but is never published. The engine therefore sees
        // two events while only one is stored.
        track("PageviewEngagement", null, DeliveryMode.EDGE_ONLY);
        track("Pageview", null, DeliveryMode.SERVER_SIDE);
        f.await(() -> f.endpoint().events().size() == 1);
        assertEquals("Pageview", f.endpoint().events().get(0).get("name"));
        f.await(() -> engineEvents.size() == 2);
        assertEquals(1, stored().size());
    }

    @Test
    public void rejectedBatchIsMarkedInvalid() throws Exception {
        // With an empty API key the server rejects the batch: the stored event ends as INVALID and
        // nothing is received.
        start(f.config(CONFIG), "");
        track("Pageview", null, DeliveryMode.SERVER_SIDE);
        f.await(() -> !stored().isEmpty() && stored().get(0).getStatus().equals("INVALID"));
        assertTrue(f.endpoint().events().isEmpty());
    }

    @Test
    public void unreachableServerLeavesEventsUnpublished() throws Exception {
        start(f.config(CONFIG), "key");
        // The server is stopped before tracking, so the publish fails. The failure metric is the
        // signal the attempt was made.
        f.server.stop();
        track("Pageview", null, DeliveryMode.SERVER_SIDE);
        f.await(() -> f.metricNames().contains("sdk_events_publish_failed_count"));
        assertEquals("UNPUBLISHED", stored().get(0).getStatus());
    }

    @Test
    public void eventInFlightIsNotSentAgain() throws Exception {
        CountDownLatch inFlight = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean held = new AtomicBoolean();
        // Holds only the first /events call; compareAndSet lets every later call through at once.
        Interceptor holdFirstBatch = chain -> {
            if (chain.request().url().encodedPath().equals("/events") && held.compareAndSet(false, true)) {
                inFlight.countDown();
                pause(() -> release.await(10, TimeUnit.SECONDS));
            }
            return chain.proceed(chain.request());
        };
        start(f.config(CONFIG), "key", holdFirstBatch);
        track("First", null, DeliveryMode.SERVER_SIDE);
        // First's batch is now in flight and held inside the interceptor.
        assertTrue(inFlight.await(10, TimeUnit.SECONDS));
        track("Second", null, DeliveryMode.SERVER_SIDE);
        // Second is published while First is held, so First was not taken into the next batch.
        f.await(() -> f.endpoint().events().size() == 1);
        assertEquals("Second", f.endpoint().events().get(0).get("name"));
        release.countDown();
        // Once released, First's request completes and no stored event stays UNPUBLISHED. First
        // arrived exactly once, after Second.
        f.await(() -> stored().stream().noneMatch(event -> event.getStatus().equals("UNPUBLISHED")));
        assertEquals(2, f.endpoint().events().size());
        assertEquals("First", f.endpoint().events().get(1).get("name"));
    }
}
