/*
 * Exercises state sync end to end. It covers segments from tracked events, query states reaching
 * the state endpoint and coming back, migration of stored event-sync states and legacy state, the
 * order of legacy posts, skipping a post when nothing changed, and picking up a changed script.
 * Most tests build an EngineRig on the test workspace, start it in state-sync mode, then poll
 * preferences or the server through the await helpers. The legacy-order test instead drives a
 * LegacyStateSyncer alone, through a QueryStateApi whose legacy posts finish only when the test
 * completes them.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.statesync.LegacyStateSyncer;
import app.storage.Preference;
import app.storage.StateKeys;
import backend.StateEndpoints;
import com.permutive.android.engine.model.QueryState;
import com.permutive.android.state.PersistedState;
import com.permutive.android.state.api.QueryStateApi;
import com.permutive.android.state.api.model.StateBody;
import com.permutive.android.state.api.model.StateResponse;
import database.EventDao;
import entities.EventEntity;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kotlin.Pair;
import kotlin.Unit;
import metrics.Metric;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import arrow.core.Option;

@RunWith(RobolectricTestRunner.class)
public class StateSyncTest {
    /**
     * A one-second debounce and a two-second session timeout keep every wait well under the 20 s
     * await limit. The session test moves the rig clock 10 s, far past that timeout.
     */
    private static final String CONFIG = "{\"stateSyncDebounceInSeconds\": 1, \"sessionTimeoutSeconds\": 2}";

    /**
     * Only the name of a delta metric is needed, to count how many delta metrics were recorded.
     */
    private static final String DELTA = Metric.Companion.calculateDelta(0L).getName();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private EngineRig rig;

    @After
    public void stop() throws InterruptedException {
        rig.stop();
    }

    @Test
    public void trackedEventEndsInItsSegmentAndStatesReachTheServerAndComeBack() throws IOException {
        rig = new EngineRig(Paths.get("src/test/resources/workspace"), CONFIG).start(true);
        rig.track("Pageview");
        assertEquals(List.of(1001), rig.awaitSegments(1001));

        String userId = rig.userId();
        StateEndpoints server = rig.server.endpoint(StateEndpoints.class);
        // The server must hold query 1001 for this user before the local copies are checked.
        await(() -> server.state(userId).containsKey("1001"));
        // Waits for the last synced state, stored as a (user id, JSON) pair, whose JSON mentions
        // 1001.
        Pair<String, String> external = await(() -> rig.preference(StateKeys.LastSyncedStateKey.instance).get(),
                stored -> stored.getSecond().contains("1001"));
        assertEquals(userId, external.getFirst());
        PersistedState lastSent = rig.preference(StateKeys.PersistedStateKey.instance).get();
        assertEquals(1L, lastSent.getLastSeen());
        assertEquals(Boolean.TRUE, lastSent.getStates().get("1001").getResult());
        assertTrue(rig.reports.isEmpty());
    }

    @Test
    public void legacyStatesAreMigratedWithTheKnownClientEventsAndPosted() throws IOException {
        // Not started yet, so the preferences and database rows below are in place before the
        // engine first reads them.
        rig = new EngineRig(Paths.get("src/test/resources/workspace"), CONFIG);
        rig.preference(StateKeys.UserIdKey.instance).set("user-1");
        // Seeds event-sync query states for user-1; after start they must reappear as state-sync
        // states for 1002.
        rig.preference(StateKeys.EventSyncQueryStatesKey.instance)
                .set(new Pair<>("user-1", Map.of("1002", new QueryState.EventSyncQueryState(true))));
        EventDao eventDao = rig.db.eventDao();
        // Database calls go through offMain, since Room refuses the main thread.
        rig.offMain(() -> {
            // Two events for user-1 that differ in time, client type and last field. After start,
            // only the android one, e1, is expected among the processed events.
            eventDao.removeEvents(List.of(
                    new EventEntity(0L, "user-1", "Pageview", new Date(1000), "s0", null, List.of(), Map.of("client", Map.of("type", "android")), "e1"),
                    new EventEntity(0L, "user-1", "Pageview", new Date(2000), "s0", null, List.of(), Map.of("client", Map.of("type", "web")), "e2")));
            return true;
        });
        rig.start(true);

        // Compared as a set, so the order in which the two segments arrive does not matter.
        assertEquals(Set.of(1001, 1002), new HashSet<>(rig.awaitSegments(1001, 1002)));
        StateEndpoints server = rig.server.endpoint(StateEndpoints.class);
        // The legacy endpoint must have received an empty JSON object for user-1; the predicate
        // accepts any value once one is present.
        assertEquals("{}", await(() -> server.legacyState("user-1"), state -> true));
        // Once the legacy post has gone through, the stored legacy state is cleared.
        await(() -> rig.preference(StateKeys.LegacyStateKey.instance).get() == null);
        // The event-sync states were moved rather than copied: their key is now empty, and 1002's
        // true result shows among the state-sync states.
        assertNull(rig.preference(StateKeys.EventSyncQueryStatesKey.instance).get());
        Map<String, QueryState.StateSyncQueryState> migrated = rig.preference(StateKeys.StateSyncQueryStatesKey.instance).get().getSecond();
        assertEquals(Boolean.TRUE, migrated.get("1002").getResult());
        List<EventEntity> kept = rig.offMain(() -> eventDao.processedEventsForUser("user-1").blockingGet());
        assertEquals(List.of("e1"), kept.stream().map(EventEntity::getStatus).collect(Collectors.toList()));
        assertTrue(rig.reports.isEmpty());
    }

    @Test
    public void aLegacyStateSavedWhileAnEarlierOneIsPostedStaysStored() throws Exception {
        rig = new EngineRig(Paths.get("src/test/resources/workspace"), CONFIG);
        // Copy-on-write, so the syncer can add posts on its own threads while the test thread
        // reads the size and elements.
        List<SingleSubject<Unit>> posts = new CopyOnWriteArrayList<>();
        QueryStateApi api = new QueryStateApi() {
            @Override
            public Single<Option<StateResponse>> synchroniseState(StateBody body, boolean fetchUnseenEvents) {
                // Regular state sync never completes, so only legacy posts are observed.
                return Single.never();
            }

            @Override
            public Single<Unit> synchroniseLegacyState(StateBody body, boolean fetchUnseenEvents) {
                // Each legacy post is a subject that the test completes by hand, so it stays in
                // flight until then.
                SingleSubject<Unit> post = SingleSubject.create();
                posts.add(post);
                return post;
            }
        };
        Preference<Pair<String, String>> stored = rig.preference(StateKeys.LegacyStateKey.instance);
        LegacyStateSyncer syncer = new LegacyStateSyncer(stored,
                new DeviceIdProvider(rig.preference(StateKeys.DeviceIdKey.instance), () -> "device-1"), api, rig.errorHandler);
        syncer.observeLegacyState().subscribe();
        syncer.saveLegacyState("user-1", "{\"1001\": 1}");
        // The second save happens while the first post is still open, and it starts a second post.
        await(() -> posts.size() == 1);
        syncer.saveLegacyState("user-1", "{\"1001\": 2}");
        await(() -> posts.size() == 2);

        // Completing the older post must not clear the newer value: 300 ms later the second state
        // is still stored.
        posts.get(0).onSuccess(Unit.INSTANCE);
        Thread.sleep(300);
        assertEquals(new Pair<>("user-1", "{\"1001\": 2}"), stored.get());
        posts.get(1).onSuccess(Unit.INSTANCE);
        // Only after the post of the value currently stored completes is the preference cleared.
        await(() -> stored.get() == null);
    }

    @Test
    public void aStateWithNothingNewForTheServerIsNotSent() throws IOException {
        rig = new EngineRig(Paths.get("src/test/resources/workspace"), CONFIG).start(true);
        rig.track("Pageview");
        rig.awaitSegments(1001);
        String userId = rig.userId();
        StateEndpoints server = rig.server.endpoint(StateEndpoints.class);
        await(() -> server.state(userId).containsKey("1001"));
        // Lets the backend settle, so the request and metric counts taken next miss no late
        // request.
        awaitQuiet();
        long posts = count(rig.server.requests(), "POST /state");
        long deltas = count(rig.metrics, DELTA);

        // a new session gives the engine's states again, unchanged
        String session = rig.sessionId();
        // Advancing the rig clock 10 s ends the 2 s session. The new session id, and one more
        // delta metric, show the engine gave its unchanged states again.
        rig.clock.addAndGet(10_000);
        await(() -> !rig.sessionId().equals(session));
        await(() -> count(rig.metrics, DELTA) > deltas);

        // Only the Purchase brings new data (1002), so exactly one more POST /state is expected;
        // the unchanged states after the session change added none.
        rig.track("Purchase");
        await(() -> server.state(userId).containsKey("1002"));
        assertEquals(posts + 1, count(rig.server.requests(), "POST /state"));
        assertTrue(rig.reports.isEmpty());
    }

    @Test
    public void theScriptIsRefreshedWhenTheCdnChangesIt() throws IOException {
        // A temporary workspace lets the test rewrite the script the server serves without
        // touching the shared resources.
        Path workspace = folder.getRoot().toPath();
        Files.createDirectories(workspace.resolve("ws1"));
        Files.copy(Paths.get("src/test/resources/workspace/ws1/state-sync-script.js"), workspace.resolve("ws1/state-sync-script.js"));
        // Polling the script every second makes the rewrite seen well within the await limit.
        rig = new EngineRig(workspace, "{\"scriptPollingIntervalSeconds\": 1}").start(true);
        rig.track("Purchase");
        assertEquals(List.of(1002), rig.awaitSegments(1002));

        String script = "{\"1003\": \"Purchase\"}";
        // The rewritten script maps Purchase to 1003, so the segments must switch and the new
        // script must be stored.
        Files.writeString(workspace.resolve("ws1/state-sync-script.js"), script);
        assertEquals(List.of(1003), rig.awaitSegments(1003));
        assertEquals(script, rig.preference(StateKeys.StateSyncScriptKey.instance).get());
        assertTrue(rig.reports.isEmpty());
    }

    /** Waits until the backend has had no request for a second. */
    private void awaitQuiet() {
        // Reads the request count every poll. The predicate remembers the last count and when it
        // changed, and passes once the count has held for 1000 ms.
        await(() -> rig.server.requests().size(), new java.util.function.Predicate<Integer>() {
            // Starts at -1 so the first reading always counts as a change and starts the timer.
            private int requests = -1;
            private long since;

            @Override
            public boolean test(Integer current) {
                // With readings 3, 3, 4, 4…, the timer restarts when 4 first appears and the wait
                // passes only after 4 has held for a second.
                if (current != requests) {
                    requests = current;
                    since = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - since >= 1000;
            }
        });
    }

    /**
     * Counts exact matches; used for both request lines and metric names.
     */
    private static long count(List<String> items, String item) {
        return items.stream().filter(item::equals).count();
    }

    private static void await(java.util.function.BooleanSupplier condition) {
        // Maps false to null, so the generic await treats it as absent and keeps polling.
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null, value -> true);
    }

    /**
     * Polls every 50 ms, wrapping each value in Optional so null is tolerated. It returns the
     * first present value that passes the condition and fails with a timeout after 20 s.
     */
    private static <T> T await(java.util.function.Supplier<T> value, java.util.function.Predicate<T> condition) {
        return Observable.interval(50, TimeUnit.MILLISECONDS)
                .map(tick -> java.util.Optional.ofNullable(value.get()))
                .filter(current -> current.isPresent() && condition.test(current.get()))
                .map(java.util.Optional::get)
                .timeout(20, TimeUnit.SECONDS)
                .blockingFirst();
    }
}
