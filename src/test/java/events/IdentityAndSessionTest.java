/*
 * Exercises three flows against the fixture's local server and database: identifying with an alias
 * so the user id the server answers replaces the local one, renewing a session whose last-seen
 * time is older than the configured timeout, and fetching events another device published into
 * storage and the engine's segment stream. Every object is built on the fixture's store, database
 * and session holder, so the tests share state through those and through nothing else. The
 * pipelines run on background schedulers, so the tests poll with the fixture's await instead of
 * asserting right after starting them.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.context.DefaultClientContextProvider;
import app.context.DeviceInfoProvider;
import app.events.EngineStateStoreImpl;
import app.events.EventFetcher;
import app.events.LatestEventTimeStoreImpl;
import app.events.UserIdAndSessionId;
import app.events.UserIdSyncer;
import app.storage.StateKeys;
import app.storage.UserAgentProvider;
import com.permutive.android.common.model.RequestError;
import com.permutive.android.event.api.EventApi;
import com.permutive.android.event.api.model.TrackEventBody;
import com.permutive.android.identify.api.IdentifyApi;
import com.permutive.android.identify.api.model.AliasIdentity;
import com.permutive.android.identify.api.model.IdentifyBody;
import config.ConfigProvider;
import entities.EventEntity;
import identity.AliasStore;
import identity.alias.AliasIdentityPublisher;
import identity.alias.IdentityProvider;
import identity.alias.SyncEventProvider;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.Pair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user id, its session, identify with aliases, and fetching the user's events. */
@RunWith(RobolectricTestRunner.class)
public class IdentityAndSessionTest {
    /**
     * JUnit 4 creates a new instance for every test method, so each test gets its own fixture and
     * no database or server state carries over.
     */
    private final EventsFixture f = new EventsFixture();

    /**
     * The field initializer can throw a checked exception, and Java then needs an explicit
     * constructor that declares it.
     */
    public IdentityAndSessionTest() throws Exception {
    }

    /**
     * Runs after every test, including a failing one, so each fixture is closed before the next
     * instance builds another.
     */
    @After
    public void close() {
        f.close();
    }

    /**
     * The id supplier always returns newSessionId, so a renewal yields exactly that id; the config
     * decides the timeout and the wall clock gives the last-seen time.
     */
    private ClientInfo sessions(ConfigProvider config, String newSessionId) {
        return new ClientInfo(StateKeys.SessionIdKey.instance.preference(f.store),
                StateKeys.SessionTimeKey.instance.preference(f.store), f.sessions, config, f.logger,
                () -> newSessionId, System::currentTimeMillis);
    }

    @Test
    public void identifyPublishesTheAliasesAndAdoptsTheAnsweredUserId() throws Exception {
        // Another device of the same person already identified with the alias.
        IdentifyApi api = f.api(IdentifyApi.class, "key");
        // Seeds the server with an identify for user-a that carries the alias, so this client's
        // later identify is answered with user-a instead of the local user-1.
        api.identify(new IdentifyBody("user-a", List.of(new AliasIdentity("jane@example.com", "default", 0)))).blockingGet();
        // One unpublished event for user-1, written on the io thread; after the id switch the test
        // expects to find it among user-a's processed events.
        f.io(() -> {
            f.db.eventDao().insertEvents(100, new EventEntity(0L, "user-1", "Pageview", new Date(), "s1", null,
                    List.of(), Map.of(), "UNPUBLISHED"));
            return true;
        });
        AliasIdentityPublisher publisher = new AliasIdentityPublisher(api, List.of(), f.sessions,
                f.moshi.adapter(RequestError.class), f.db.aliasDao(), f.errorHandler, f.logger);
        // The publisher and the user id syncer are handed to the fixture's run before the identity
        // is set, so the alias change goes through pipelines that already exist.
        f.run(publisher.publishAliases(List.of()));
        f.run(new UserIdSyncer(f.sessions, f.db.eventDao()).syncUserId());
        AliasStore aliasStore = new AliasStore();
        aliasStore.register(new SyncEventProvider(new IdentityProvider(f.db.aliasDao(), f.reporter, f.logger), f.reporter));

        // Setting the identity is the only trigger here; everything after it happens
        // asynchronously, hence the waits.
        aliasStore.setIdentity("jane@example.com");
        f.await(() -> f.sessions.getUserId().equals("user-a"));
        assertEquals("user-a", f.sessions.observeIdentity().blockingFirst());
        // Checks the stored preference as well as the observed identity.
        assertEquals("user-a", StateKeys.UserIdKey.instance.preference(f.store).get());
        f.await(() -> f.io(() -> f.db.eventDao().processedEventsForUser("user-a").blockingGet()).size() == 1);
        // More than one request and every one an identify: the seeding call plus at least one from
        // the publisher, with no event traffic at all.
        assertTrue(f.server.requests().size() > 1);
        assertTrue(f.server.requests().stream().allMatch("POST /identify"::equals));
        // An empty report list means the error handler saw no failure worth reporting.
        assertTrue(f.reports.isEmpty());
    }

    @Test
    public void sessionIsRenewedWhenLastSeenLongerAgoThanTheTimeout() throws Exception {
        // Last seen 10 000 ms ago against a 5 s timeout (5 000 ms), so session-1 counts as
        // expired.
        StateKeys.SessionIdKey.instance.preference(f.store).set("session-1");
        StateKeys.SessionTimeKey.instance.preference(f.store).set(System.currentTimeMillis() - 10_000);
        ClientInfo sessions = sessions(f.config("{\"sessionTimeoutSeconds\": 5}"), "session-2");
        // Before the update pipeline runs the holder still reports the stored session, which shows
        // that renewal happens in sessionUpdates and not at construction.
        assertEquals(new UserIdAndSessionId("user-1", "session-1"), sessions.observeSessionIds().blockingFirst());

        f.run(sessions.sessionUpdates());
        // Once the updates apply the timeout, the supplier's session-2 becomes current.
        f.await(() -> sessions.observeSessionIds().blockingFirst().getSessionId().equals("session-2"));
        // The new id is also written back to the store.
        assertEquals("session-2", StateKeys.SessionIdKey.instance.preference(f.store).get());
    }

    @Test
    public void fetcherStoresTheUsersNewEventsForTheEngine() throws Exception {
        // Events another device of the user published.
        EventApi api = f.api(EventApi.class, "key");
        // Puts an event for user-1 at time 1000 with segment 3 on the server, as if another device
        // had published it.
        api.trackEvents(false, List.of(new TrackEventBody("user-1", "Purchase", new Date(1000), "s-other", null,
                List.of(3), Map.of()))).blockingGet();
        // The short wait between syncs lets the fetcher come round again, within the test's waits,
        // for the second event added below.
        ConfigProvider config = f.config("{\"syncEventsWaitInSeconds\": 1}");
        ClientInfo sessions = sessions(config, "session-1");
        EngineStateStoreImpl engineState = new EngineStateStoreImpl(f.db.eventDao(), sessions,
                new DefaultClientContextProvider(new UserAgentProvider(), new DeviceInfoProvider(f.context)), config, f.logger);
        // Holds the newest fetched event time per user; the test uses it to tell when a fetch
        // round has been stored.
        LatestEventTimeStoreImpl latest = new LatestEventTimeStoreImpl(StateKeys.LatestFetchedEventTimeKey.instance.preference(f.store));
        // The lookalike, event-queue and metrics objects are not used by the fetcher.
        EventFetcher fetcher = new EventFetcher(sessions, f.db.eventDao(), api, StateKeys.LastEventFetchKey.instance.preference(f.store),
                latest, config, null, null, engineState, f.connected, f.errorHandler, null, f.reporter, f.logger,
                System::currentTimeMillis);
        f.run(fetcher.fetchEvents());

        // The latest time reaches 1000 only after the first event has been stored.
        f.await(() -> new Date(1000).equals(latest.getLatestFetchedTime("user-1")));
        List<EventEntity> stored = f.io(() -> f.db.eventDao().processedEventsForUser("user-1").blockingGet());
        assertEquals("Purchase", stored.get(0).getName());
        // The stored entity's status field holds the id the endpoint assigned to the event, not a
        // status word such as UNPUBLISHED.
        assertEquals(f.endpoint().events().get(0).get("id"), stored.get(0).getStatus());
        // Segments reach the engine state as strings keyed by user id: the integer 3 from the
        // event becomes "3".
        assertEquals(new Pair<>("user-1", Set.of("3")), engineState.observeSegments().blockingFirst());

        // A second event at time 2000 with segments 3 and 4; the next fetch round must add it to
        // the first, not replace it.
        api.trackEvents(false, List.of(new TrackEventBody("user-1", "Share", new Date(2000), "s-other", null,
                List.of(3, 4), Map.of()))).blockingGet();
        f.await(() -> new Date(2000).equals(latest.getLatestFetchedTime("user-1")));
        // Both events are kept, and the segment set is the union, 3 and 4.
        assertEquals(2, f.io(() -> f.db.eventDao().processedEventsForUser("user-1").blockingGet()).size());
        assertEquals(new Pair<>("user-1", Set.of("3", "4")), engineState.observeSegments().blockingFirst());
    }
}
