/*
 * Runs the engine in event-sync mode on the workspace under src/test/resources and checks two
 * things. Segments must come from events tracked here and from events posted for the same user
 * under another session. The test then polls the stored event-sync query states until the second
 * segment appears there, keyed by the rig's user. Each test builds its own rig, and the rig is
 * stopped after every test.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.storage.StateKeys;
import com.permutive.android.engine.model.QueryState;
import com.permutive.android.event.api.EventApi;
import com.permutive.android.event.api.model.TrackEventBody;
import io.reactivex.Observable;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import kotlin.Pair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventSyncTest {
    private EngineRig rig;

    @After
    public void stop() throws InterruptedException {
        rig.stop();
    }

    @Test
    public void trackedEventsAndThoseOtherDevicesPublishedEndInSegments() throws IOException {
        // The one-second sync wait lets events posted elsewhere come back quickly, and
        // start(false) yields the event-sync segments 2001 and 2002 checked below.
        rig = new EngineRig(Paths.get("src/test/resources/workspace"), "{\"syncEventsWaitInSeconds\": 1}").start(false);
        rig.track("Pageview");
        assertEquals(List.of(2001), rig.awaitSegments(2001));

        String userId = rig.userId();
        // Posts a Purchase under a different session straight to the events API, as another device
        // would. blockingGet waits for the post, so segment 2002 can only arrive through the sync.
        rig.api(EventApi.class).trackEvents(false, List.of(new TrackEventBody(userId, "Purchase", new Date(), "other-device-session",
                null, List.of(), Map.of()))).blockingGet();
        assertEquals(List.of(2001, 2002), rig.awaitSegments(2001, 2002));
        // Polls every 50 ms for up to 20 s, wrapping a missing preference as an empty Optional so
        // null never enters the stream. It stops at the first stored states that hold 2002, and
        // the timeout fails the test instead of hanging.
        Pair<String, Map<String, QueryState.EventSyncQueryState>> stored = Observable.interval(50, TimeUnit.MILLISECONDS)
                .map(tick -> Optional.ofNullable(rig.preference(StateKeys.EventSyncQueryStatesKey.instance).get()))
                .filter(states -> states.isPresent() && states.get().getSecond().containsKey("2002"))
                .timeout(20, TimeUnit.SECONDS)
                .blockingFirst().get();
        assertEquals(userId, stored.getFirst());
        assertEquals(Boolean.TRUE, stored.getSecond().get("2002").getResult());
        assertTrue(rig.reports.isEmpty());
    }
}
