/*
 * Checks how the dependency graph chooses between state sync and event sync from a stored random
 * number and a configured chance. It also checks that the chosen script provider fetches the
 * matching script and stores it under that mode's key. graph builds a DependencyGraph over the
 * rig's parts with a given chance, and scriptOf asks it for its decision, starts its script
 * provider and reads the first script emitted. The random-number preference is shared by every
 * graph built from the rig, so each step sets it before building the next graph.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.context.DefaultClientContextProvider;
import app.core.DependencyGraph;
import app.logging.DefaultLogger;
import app.storage.Preference;
import app.storage.StateKeys;
import app.storage.UserAgentProvider;
import io.reactivex.disposables.Disposable;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.converter.moshi.MoshiConverterFactory;
import scriptengine.StandInEngineFactory;

/** The graph's choice between state sync and event sync. It needs app.core in the build. */
@RunWith(RobolectricTestRunner.class)
public class SamplingTest {
    private EngineRig rig;

    @After
    public void stop() throws InterruptedException {
        rig.stop();
    }

    @Test
    public void theStoredRandomNumberAndTheConfiguredLimitChooseTheEngineAndItsScript() throws IOException {
        rig = new EngineRig(Paths.get("src/test/resources/workspace"), "{}");
        Preference<Integer> randomNumber = rig.preference(StateKeys.RandomNumberKey.instance);

        // A stored number of 25 with a chance of 25 picks state sync, so a number equal to the
        // limit counts as state sync.
        randomNumber.set(25);
        assertEquals("{\"1001\": \"Pageview\", \"1002\": \"Purchase\"}", scriptOf(graph(25), true));
        // Only the state-sync script has been fetched so far, so nothing is stored under the
        // event-sync key.
        assertNull(rig.preference(StateKeys.EventSyncScriptKey.instance).get());

        // 26 is one above the limit of 25, so event sync is picked and its script is fetched.
        randomNumber.set(26);
        assertEquals("{\"2001\": \"Pageview\", \"2002\": \"Purchase\"}", scriptOf(graph(25), false));
        // Each decision fetched exactly one script, in order, and nothing else reached the server.
        assertEquals(List.of("GET /ws1/state-sync-script", "GET /ws1/event-sync-script"), rig.server.requests());

        // with no number stored one is drawn, stored and kept
        randomNumber.set(null);
        // Asking the graph draws a number in 1..100 and stores it. With a chance of 50, a draw of
        // 50 still means state sync, as the next assertion requires.
        boolean stateSync = DependencyGraph.accessIsStateSync(graph(50));
        int drawn = randomNumber.get();
        assertTrue(drawn >= 1 && drawn <= 100);
        assertEquals(drawn <= 50, stateSync);
        // A second graph reads the stored number instead of drawing again, so its decision matches
        // the first.
        assertEquals(stateSync, DependencyGraph.accessIsStateSync(graph(50)));
        assertEquals(drawn, (int) randomNumber.get());
    }

    private DependencyGraph graph(int stateSyncChance) {
        DefaultClientContextProvider clientContext = new DefaultClientContextProvider(new UserAgentProvider(), rig.deviceInfo);
        // Each converter-bearing Retrofit is built from a fresh rig.retrofit() builder, and the
        // fourth argument receives that builder itself, unbuilt.
        return new DependencyGraph("ws1", rig.context, rig.retrofit().addConverterFactory(MoshiConverterFactory.create(rig.moshi)).build(),
                rig.retrofit().addConverterFactory(MoshiConverterFactory.create(rig.moshi)).build(),
                rig.retrofit().addConverterFactory(MoshiConverterFactory.create(rig.moshi)).build(), rig.retrofit(), rig.moshi,
                rig.configProvider, new UserAgentProvider(), rig.deviceInfo, rig.connected, rig.repository, rig.db, update -> {
                }, List.of(), DefaultLogger.INSTANCE, new StandInEngineFactory(rig.moshi), rig.errorHandler, clientContext,
                clientContext, false, stateSyncChance, 1000);
    }

    /** Checks the decision, fetches the script it picks and returns it as stored under its key. */
    private String scriptOf(DependencyGraph graph, boolean stateSync) {
        assertEquals(stateSync, DependencyGraph.accessIsStateSync(graph));
        WorkspaceScriptProvider scripts = DependencyGraph.accessScriptProvider(graph);
        // start() drives the fetch. Its subscription is disposed once the first script arrives, so
        // no fetching outlives the check.
        Disposable fetching = scripts.start().subscribe();
        String script = scripts.getScriptStream().timeout(20, TimeUnit.SECONDS).blockingFirst();
        fetching.dispose();
        // The key is chosen by the expected mode, so this shows the script was stored under the
        // chosen mode's key.
        assertEquals(script, rig.preference(stateSync ? StateKeys.StateSyncScriptKey.instance : StateKeys.EventSyncScriptKey.instance).get());
        return script;
    }
}
