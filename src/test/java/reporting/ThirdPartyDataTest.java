/*
 * Checks third-party data against the local server. EventQueueProvider looks up stored aliases
 * through SoltaVanProvider, which keeps fetched segments in a preference, and
 * SoltaVanEventRecorder turns them into a ThirdPartySegments event. ThirdPartyRecorder stores
 * usage found in query states. ThirdPartyUsagePublisher sends that usage only while connected, and
 * deletes rows that were sent or refused.
 */
package reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static reporting.Fixture.await;
import static reporting.Fixture.io;

import app.events.SessionIdProvider;
import app.events.UserIdAndSessionId;
import app.logging.DefaultLogger;
import app.storage.Preference;
import app.storage.StateKeys;
import backend.ReportingEndpoints;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.permutive.android.engine.model.QueryState;
import com.permutive.android.thirdparty.api.SoltaVanApi;
import config.ConfigProvider;
import entities.EventEntity;
import entity.UsageEntity;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import kotlin.Pair;
import network.NetworkConnectivityProvider.Status;
import entities.AliasRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import soltavan.EventQueueProvider;
import soltavan.SoltaVanEventRecorder;
import soltavan.SoltaVanProvider;
import soltavan.ThirdPartyRecorder;
import soltavan.ThirdPartyUsagePublisher;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyDataTest {
    private Fixture fixture;
    private ConfigProvider config;
    /**
     * Every lookup and event belongs to user-1 in session-1.
     */
    private final SessionIdProvider sessions = () -> Observable.just(new UserIdAndSessionId("user-1", "session-1"));

    @Before
    public void setUp() throws Exception {
        fixture = new Fixture("tpd-" + System.nanoTime());
        SdkConfiguration configuration = fixture.config("{}");
        config = () -> Observable.just(configuration);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /**
     * The cache preference lives in the fixture's store, so a second queue built in the same test
     * starts with what the first one fetched.
     */
    private EventQueueProvider queue(SoltaVanApi api) {
        Preference<Pair<Map<String, String>, Map<String, List<String>>>> cache =
                StateKeys.SoltaVanKey.instance.preference(fixture.store);
        SoltaVanProvider provider = new SoltaVanProvider(api, sessions, cache, fixture.errorHandler());
        SoltaVanEventRecorder recorder = new SoltaVanEventRecorder(fixture.db.eventDao(), sessions,
                fixture.clientContext, config, fixture.reporter);
        // Gives the recorder user-1 with segment 7, which the stored event later carries.
        // Observable::never supplies a stream that never emits.
        fixture.subscribe(recorder.syncQuerySegments(new Pair<>("user-1", List.of(7)), Observable::never));
        EventQueueProvider queue = new EventQueueProvider(config, provider, recorder, fixture.db.aliasDao(),
                DefaultLogger.INSTANCE);
        // Both loops are subscribed through the fixture, so tearDown disposes them.
        fixture.subscribe(queue.process());
        return queue;
    }

    @Test
    public void segmentsFetchedForAnAliasBecomeStoredEventsAndAreCachedForWhenTheServerFails() throws Exception {
        fixture.server.endpoint(ReportingEndpoints.class).addSegments("email", "a@example.com", "acme", "sports", "travel");
        io(() -> fixture.db.aliasDao().insertOrReplace(new AliasRecord("email", "a@example.com")));
        SoltaVanApi api = fixture.api(SoltaVanApi.class, null);
        Map<String, List<String>> expected = Map.of("acme", List.of("sports", "travel"));
        // The timeout turns a queue that never emits into a failure instead of a hung test.
        assertEquals(expected, queue(api).soltaVanObservable().timeout(10, TimeUnit.SECONDS).blockingFirst());

        // The event is written on a background loop, so the test waits for it.
        await("stored as an event", () -> !io(() -> fixture.db.eventDao().unprocessedEvents().blockingGet()).isEmpty());
        List<EventEntity> events = io(() -> fixture.db.eventDao().unprocessedEvents().blockingGet());
        assertEquals(1, events.size());
        assertEquals("ThirdPartySegments", events.get(0).getName());
        assertEquals(List.of(7), events.get(0).getSegments());
        assertEquals("acme", events.get(0).getProperties().get("data_provider"));
        assertEquals(List.of("sports", "travel"), events.get(0).getProperties().get("segments"));
        assertEquals("UNPUBLISHED", events.get(0).getStatus());

        fixture.server.stop();
        // With the server stopped, this new queue can only answer from the cached preference.
        assertEquals(expected, queue(api).soltaVanObservable().timeout(10, TimeUnit.SECONDS).blockingFirst());
    }

    private List<UsageEntity> usages() {
        return io(() -> fixture.db.thirdPartyUsageDao().getUsages().blockingFirst());
    }

    private long usageRequests() {
        // Counts requests by their exact "METHOD /path" string, so refused posts count as well.
        return fixture.server.requests().stream().filter("POST /tpd/usage"::equals).count();
    }

    @Test
    public void usageIsKeptWhileOfflineAndDeletedOnceSentOrRefused() throws Exception {
        BehaviorSubject<Pair<String, Map<String, QueryState>>> queryStates = BehaviorSubject.create();
        fixture.subscribe(new ThirdPartyRecorder(queryStates, config, fixture.reporter,
                fixture.db.thirdPartyUsageDao(), DefaultLogger.INSTANCE, Date::new).recordUsage());
        Map<String, Object> usage = Map.of("acme", List.of("sports"));
        // Query 12 holds and carries usage under USAGE_KEY, while 13 neither holds nor carries
        // any, so exactly one usage row is expected.
        queryStates.onNext(new Pair<>("user-1", Map.of(
                "12", new QueryState.StateSyncQueryState(Map.of(ThirdPartyRecorder.USAGE_KEY, usage), true),
                "13", new QueryState.StateSyncQueryState(Map.of(), false))));
        await("usage recorded", () -> usages().size() == 1);

        // The same subject feeds the publisher and its error handler, so both see the device go
        // online at once.
        BehaviorSubject<Status> network = BehaviorSubject.createDefault(Status.NOT_CONNECTED);
        fixture.subscribe(new ThirdPartyUsagePublisher(fixture.api(SoltaVanApi.class, null),
                fixture.db.thirdPartyUsageDao(), () -> network, fixture.errorHandler(() -> network),
                DefaultLogger.INSTANCE).publishOnConnectivity());
        // A request that must not happen gives nothing to await, so this gives the publisher time
        // to send wrongly.
        Thread.sleep(300);
        assertEquals(1, usages().size());
        assertEquals(0, usageRequests());

        network.onNext(Status.CONNECTED);
        await("usage sent and deleted", () -> usages().isEmpty());
        List<Map<String, Object>> sent = fixture.server.endpoint(ReportingEndpoints.class).usages();
        assertEquals(1, sent.size());
        assertEquals("user-1", sent.get(0).get("sessionId"));
        // Usage data is sent keyed by the id of the query it came from.
        assertEquals(Map.of("12", usage), sent.get(0).get("usageData"));

        // The server refuses a usage without data (400): it is deleted, not sent again.
        io(() -> fixture.db.thirdPartyUsageDao().insert(new UsageEntity(0L, "user-1", new Date(), Map.of())));
        await("refused usage deleted", () -> usages().isEmpty());
        // Two posts in all: the accepted one and the refused one, which is not retried.
        assertEquals(2, usageRequests());
        assertEquals(1, fixture.server.endpoint(ReportingEndpoints.class).usages().size());
        // A refusal is not passed to the error reporter.
        assertTrue(fixture.reports.isEmpty());
    }
}
