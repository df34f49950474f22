/*
 * Drives the page view tracker and the media timer with a recording event tracker in place of the
 * real one, so each test can check the names, delivery modes and properties of the events in the
 * order they were sent. Both trackers also set the shared client context's id and info, which the
 * tests read back. Timers fire on their own, so the tests wait for an expected count before
 * acting.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import app.context.DefaultClientContextProvider;
import app.context.DeviceInfoProvider;
import app.events.DeliveryMode;
import app.events.EngagementFactory;
import app.events.EventTracker;
import app.events.PageTimer;
import app.events.PageviewTracker;
import app.storage.UserAgentProvider;
import com.permutive.android.EventProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page view tracker and the media tracker's timer, with the events they hand to the event tracker. */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {
    private final EventsFixture f = new EventsFixture();
    /**
     * One client context is passed as both context arguments, so the tests can read back what the
     * trackers set on it.
     */
    private final DefaultClientContextProvider clientContext =
            new DefaultClientContextProvider(new UserAgentProvider(), new DeviceInfoProvider(f.context));
    /**
     * Synchronized lists, because the recording can run on a timer thread while the test thread
     * polls the size.
     */
    private final List<String> names = Collections.synchronizedList(new ArrayList<>());
    private final List<DeliveryMode> modes = Collections.synchronizedList(new ArrayList<>());
    private final List<EventProperties> properties = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records each call across three parallel lists, so index i in all of them belongs to the same
     * event.
     */
    private final EventTracker eventTracker = (name, eventProperties, clientInfo, viewId, mode) -> {
        properties.add(eventProperties);
        modes.add(mode);
        names.add(name);
    };

    /**
     * Needed so that a checked exception from the fixture's field initializer can propagate.
     */
    public TrackersTest() throws Exception {
    }

    @After
    public void close() {
        f.close();
    }

    @Test
    public void pageviewIsFollowedByEngagementAndCompletionOnClose() throws Exception {
        // With a one-second engagement interval the first engagement comes about a second after
        // the page view, and closing then adds the completion.
        PageviewTracker tracker = new PageviewTracker("view-1", clientContext, clientContext, "Final",
                Uri.parse("https://news.example/final"), null, eventTracker, f.config("{\"pageEngagementIntervalSeconds\": 1}"),
                500L, EventProperties.Companion.from(new Pair<>("section", "sport")), System::currentTimeMillis,
                EngagementFactory.getEngagementFactory());
        assertEquals("view-1", clientContext.contextId());
        assertEquals("Final", clientContext.info().getTitle());
        // Waiting for the page view plus exactly one engagement before closing keeps the
        // engagement count at one.
        f.await(() -> names.size() == 2);
        tracker.close();

        assertEquals(List.of("Pageview", "PageviewEngagement", "PageviewComplete"), names);
        // Engagement goes out edge-only, while the page view and the completion go server-side.
        assertEquals(List.of(DeliveryMode.SERVER_SIDE, DeliveryMode.EDGE_ONLY, DeliveryMode.SERVER_SIDE), modes);
        // The single engagement reports 1 second of engaged time.
        assertEquals(Map.of("engaged_time", 1L), properties.get(1).toMutableMap$core_productionRelease());
        Map<String, Object> completion = properties.get(2).toMutableMap$core_productionRelease();
        assertEquals("sport", completion.get("section"));
        // The completion carries the page's own properties plus an aggregation of engagement
        // events, whose engaged time is at least the 1 second already reported.
        Map<String, Object> engagement = ((EventProperties) ((EventProperties) completion.get("aggregations"))
                .toMutableMap$core_productionRelease().get("PageviewEngagement")).toMutableMap$core_productionRelease();
        assertTrue((Long) engagement.get("engaged_time") >= 1L);
    }

    @Test
    public void mediaTimerUsesTheVideoEventNames() throws Exception {
        // The given names replace the page view ones; stopping right away, before any engagement
        // tick, leaves just the view and the completion.
        PageTimer timer = new PageTimer("media-1", clientContext, clientContext, null, null, null, eventTracker,
                f.config("{}"), 500L, null, "CTVVideoview", "CTVVideoEngagement", "CTVVideoCompletion", 60_000L,
                System::currentTimeMillis, EngagementFactory.getEngagementFactory());
        timer.stop();
        f.await(() -> names.size() == 2);
        assertEquals(List.of("CTVVideoview", "CTVVideoCompletion"), names);
        assertEquals("media-1", clientContext.contextId());
    }
}
