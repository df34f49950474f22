/*
 * Checks metrics from recording to publishing: MetricsRecorder turns tracked and timed calls into
 * stored metrics, MetricPublisher posts them to the local server with counts from the event table
 * and the engine's query states, and the recorder's update function keeps an SdkMetrics snapshot.
 * setUp inserts three events and sets content id view-1, which reappear as eventCount and
 * referrer. The second test checks sampling: the user's chance is fixed at 42, and metricChance in
 * the configuration decides whether metrics are stored.
 */
package reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static reporting.Fixture.await;
import static reporting.Fixture.io;

import app.logging.DefaultLogger;
import app.metrics.MetricsInterceptor;
import app.storage.StateKeys;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.permutive.android.engine.model.QueryState;
import com.permutive.android.metrics.SdkMetrics;
import com.permutive.android.metrics.SdkState;
import com.permutive.android.metrics.api.MetricApi;
import com.permutive.android.thirdparty.api.SoltaVanApi;
import com.permutive.android.thirdparty.api.model.SoltaVanBody;
import entities.EventEntity;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import metrics.ApiName;
import metrics.Metric;
import metrics.MetricPublisher;
import metrics.MetricsRecorder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import backend.ReportingEndpoints;
import entities.MetricContext;
import entities.MetricEntry;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    private Fixture fixture;
    /**
     * Latest snapshot, starting from the initial one. Only the update function given to the
     * recorder replaces it.
     */
    private final AtomicReference<SdkMetrics> snapshot = new AtomicReference<>(SdkMetrics.Companion.initial());

    @Before
    public void setUp() throws Exception {
        fixture = new Fixture("metrics-" + System.nanoTime());
        fixture.clientContext.setContentId("view-1");
        // Three events, hence eventCount 3.0 in the sent body and eventsProcessed 3 in the
        // snapshot.
        io(() -> fixture.db.eventDao().insertEvents(100, event("Pageview"), event("Click"), event("Pageview")));
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private static EventEntity event(String name) {
        return new EventEntity(0L, "user-1", name, new Date(), "session-1", "view-1", List.of(), Map.of(), "UNPUBLISHED");
    }

    /** A recorder whose user draws chance 42 and whose engine reports two queries that hold. */
    private MetricsRecorder recorder(Observable<SdkConfiguration> configuration) {
        // Two of the three queries hold, giving segmentCount 2 and getSdkSegments() == 2.
        Map<String, QueryState> states = Map.of(
                "1", new QueryState.StateSyncQueryState(Map.of(), true),
                "2", new QueryState.StateSyncQueryState(Map.of(), true),
                "3", new QueryState.StateSyncQueryState(Map.of(), false));
        return new MetricsRecorder(Observable.just(states), () -> configuration, () -> Observable.just("user-1"),
                StateKeys.MetricChanceKey.instance.preference(fixture.store),
                StateKeys.RandomNumberKey.instance.preference(fixture.store),
                fixture.db.eventDao(), fixture.db.metricDao(), fixture.clientContext, fixture.reporter,
                DefaultLogger.INSTANCE, func -> {
                    // Applies the recorder's change to the current snapshot. A null result leaves
                    // the snapshot as it was.
                    SdkMetrics next = func.invoke(snapshot.get());
                    if (next != null) {
                        snapshot.set(next);
                    }
                }, () -> 42, Date::new);
    }

    /** Metrics recorded before the recorder has its user's chance and the counts are dropped. */
    private void awaitRecorderReady(MetricsRecorder recorder) throws InterruptedException {
        // The condition itself tracks an online-status metric on each poll, so the recorder keeps
        // being fed until the snapshot shows the two holding queries.
        await("recorder ready", () -> {
            recorder.track(Metric.Companion.onlineStatus(true));
            return snapshot.get().getSdkSegments() == 2;
        });
    }

    private List<MetricEntry> stored() {
        // Metrics are read per stored context, so all contexts are listed first and then each
        // one's metrics are gathered.
        return io(() -> {
            List<MetricEntry> all = new ArrayList<>();
            for (MetricContext context : fixture.db.metricDao().observeContexts().blockingFirst()) {
                all.addAll(fixture.db.metricDao().observeMetrics(context.getId()).blockingFirst());
            }
            return all;
        });
    }

    /** The body sent to the server that holds a metric of that name with that label, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> sent(String name, String label, Object value) {
        for (Map<String, Object> body : fixture.server.endpoint(ReportingEndpoints.class).metrics()) {
            for (Map<String, Object> metric : (List<Map<String, Object>>) body.get("metrics")) {
                // Comparing with value.equals also copes with a metric that has no such label.
                if (metric.get("name").equals(name) && value.equals(((Map<String, Object>) metric.get("dimensions")).get(label))) {
                    return body;
                }
            }
        }
        return null;
    }

    @Test
    public void timedCallsBecomeStoredMetricsThatReachTheServerAndTheSnapshot() throws Exception {
        SdkConfiguration sampled = fixture.config("{\"metricChance\": 100}");
        MetricsRecorder recorder = recorder(Observable.just(sampled));
        fixture.subscribe(recorder.observeMetrics());
        awaitRecorderReady(recorder);

        // MetricsInterceptor, as a network interceptor, times the getData request, which is where
        // the awaited /tpd/segments duration comes from.
        SoltaVanApi api = fixture.api(SoltaVanApi.class, new MetricsInterceptor(recorder));
        recorder.trackApiCall(ApiName.SET_IDENTITY,
                () -> api.getData(new SoltaVanBody(Map.of("email", "a@example.com"))).blockingGet());
        // trackTime hands back the timed block's result unchanged.
        assertEquals("engine", recorder.trackTime(() -> "engine", Metric.Companion::engineOperationTime));

        MetricPublisher publisher = new MetricPublisher(fixture.api(MetricApi.class, new MetricsInterceptor(recorder)),
                fixture.db.metricDao(), fixture.errorHandler(), DefaultLogger.INSTANCE, () -> Observable.just(sampled),
                true, fixture.deviceInfo);
        fixture.subscribe(publisher.publishMetrics());
        // Publishing runs on a background loop, so the test waits until both timed calls have
        // reached the server.
        await("timed calls sent", () -> sent("sdk_http_request_duration_seconds", "path", "/tpd/segments") != null
                && sent("sdk_api_call_duration_seconds", "api", "SET_IDENTITY") != null);

        Map<String, Object> body = sent("sdk_api_call_duration_seconds", "api", "SET_IDENTITY");
        assertNotNull(body);
        assertEquals(fixture.deviceInfo.platform(), body.get("platform"));
        // Numbers come back from the parsed JSON body as Double, hence 3.0 and 2.0.
        assertEquals(3.0, body.get("eventCount"));
        assertEquals(2.0, body.get("segmentCount"));
        assertEquals("view-1", body.get("referrer"));
        // Once sent, metrics are deleted from the local table.
        await("sent metrics deleted", () -> stored().stream().noneMatch(metric ->
                metric.getName().equals("sdk_api_call_duration_seconds")
                        || metric.getName().equals("sdk_initialisation_task_duration_seconds")));

        assertEquals(SdkState.Running.INSTANCE, snapshot.get().getState());
        assertEquals(3, snapshot.get().getEventsProcessed());
        assertEquals(2, snapshot.get().getSdkSegments());
    }

    @Test
    public void metricsAreNotStoredWhileTheUserIsNotSampled() throws Exception {
        // A BehaviorSubject lets the test change the configuration while the recorder runs.
        BehaviorSubject<SdkConfiguration> configuration =
                BehaviorSubject.createDefault(fixture.config("{\"metricChance\": 10}"));
        MetricsRecorder recorder = recorder(configuration);
        fixture.subscribe(recorder.observeMetrics());
        awaitRecorderReady(recorder);
        // A metricChance of 10 is below the user's 42, so this metric is not stored, and neither
        // are the online-status ones from the ready wait.
        recorder.track(Metric.Companion.queryStatesSize(10));

        // Raising metricChance to 50 takes the user in, so the next metric is stored.
        configuration.onNext(fixture.config("{\"metricChance\": 50}"));
        recorder.track(Metric.Companion.queryStatesSize(20));
        await("sampled metric stored", () -> !stored().isEmpty());
        List<MetricEntry> stored = stored();
        // A single stored row with value 20 shows that the earlier metrics were dropped, not held
        // back and stored later.
        assertEquals(1, stored.size());
        assertEquals(20.0, stored.get(0).getValue(), 0.0);
    }
}
