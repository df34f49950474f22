/*
 * Drives whole SdkInstance objects under Robolectric against a local ApiServer that serves files
 * written into a temporary folder. start() writes a workspace's config and script, then builds the
 * SDK. waitFor() polls a condition while idling the main looper, and published() reads back what
 * the server's event endpoint received. Each test uses its own workspace names, so the SDKs'
 * storage namespaces stay apart. After every test, stop() closes all SDKs and then the server.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import app.core.SdkInstance;
import app.events.ClosableTrackingSession;
import app.events.DeliveryMode;
import backend.ApiServer;
import backend.EventEndpoints;
import backend.ReportingEndpoints;
import com.permutive.android.Alias;
import com.permutive.android.event.api.model.ClientInfo;
import com.permutive.android.metrics.SdkState;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import metrics.ApiName;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import scriptengine.StandInEngineFactory;

/** The SDK's jobs as an app runs them, against the stand-in backend and script engine. */
@RunWith(RobolectricTestRunner.class)
public class SdkInstanceTest {
    /**
     * The two %s slots take the workspace, which also becomes storageNamespace, and the enable
     * flag. The reaction buyers lists query 1002, which reactionsFollowTheSegmentsOfTheirQueries
     * expects. Trim level 80 is the one memoryTrimStopsTheSdkAndResumeRestartsIt reports.
     */
    private static final String CONFIG = "{\"batchSize\": 1, \"publishDelaySeconds\": 1, \"trimMemoryLevels\": [80],"
            + " \"reactions\": {\"buyers\": [\"1002\"]}, \"storageNamespace\": \"%s\", \"enableSdk\": %s}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Holds every SDK a test started, so stop() closes them all even when the test fails partway.
     */
    private final List<SdkInstance> sdks = new ArrayList<>();
    /**
     * Created by the first start() of a test and shared by every SDK the test starts. The identify
     * and alias tests need two devices to meet on the same backend, and this sharing gives them
     * that.
     */
    private ApiServer server;

    @After
    public void stop() {
        // Every test calls start(), so server is set when this runs.
        sdks.forEach(SdkInstance::close);
        server.stop();
    }

    /** Starts an SDK for the workspace, which the backend serves with the config and the script. */
    private SdkInstance start(String workspace, boolean enabled) throws IOException {
        Path root = folder.getRoot().toPath();
        if (server == null) {
            server = new ApiServer(root).start();
        }
        Path dir = Files.createDirectories(root.resolve(workspace));
        // Names starting with missing get an empty directory: no config or script is written, and
        // callsBeforeTheGraphExistsRunUntracked relies on that.
        if (!workspace.startsWith("missing")) {
            Files.writeString(dir.resolve("config.json"), String.format(CONFIG, workspace, enabled));
            // The script maps query ids to what they match. The tests expect 1001 from Pageview,
            // 1002 from Purchase, and 1003 from the acme sports segment of the identity.
            Files.writeString(dir.resolve("state-sync-script.js"),
                    "{\"1001\": \"Pageview\", \"1002\": \"Purchase\", \"1003\": \"tpd:acme/sports\"}");
        }
        // The same server URL fills both URL parameters, so every request reaches the one
        // ApiServer.
        SdkInstance sdk = new SdkInstance(application, workspace, "test-key", List.of(), server.url(), server.url(),
                StandInEngineFactory::new, 100L, false);
        sdks.add(sdk);
        return sdk;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 50 ms apart, which is roughly 15 seconds plus looper work. Each
        // round first idles the main looper, so work posted to the main thread gets to run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is checked once more here, so one that turns true only on the last round
        // still passes.
        assertTrue(condition.getAsBoolean());
    }

    private SdkInstance startRunning(String workspace) throws Exception {
        SdkInstance sdk = start(workspace, true);
        waitFor(() -> sdk.getMetrics().getState() instanceof SdkState.Running);
        return sdk;
    }

    /** Starts an SDK and waits until its loop publishes what it is given. */
    private SdkInstance startPublishing(String workspace) throws Exception {
        SdkInstance sdk = startRunning(workspace);
        // A published Started event proves publishing works end to end. Tests that later assert an
        // absence, such as closing or ads, would otherwise pass on a loop that never published
        // anything.
        sdk.createPlayerTracker().track("Started", null, clientInfo("Home"), null, DeliveryMode.SERVER_SIDE);
        waitFor(() -> !published("Started").isEmpty());
        return sdk;
    }

    private List<Map<String, Object>> published(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        // Rereads all received events on each call, in arrival order, so a waitFor that calls this
        // sees new arrivals.
        for (Map<String, Object> event : server.endpoint(EventEndpoints.class).events()) {
            if (name.equals(event.get("name"))) {
                found.add(event);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> client(Map<String, Object> event) {
        // An event without properties throws a NullPointerException here; one without client gives
        // null.
        return (Map<String, Object>) ((Map<String, Object>) event.get("properties")).get("client");
    }

    private static ClientInfo clientInfo(String title) {
        return new ClientInfo("android", "https://example.com/", null, title, "test");
    }

    @Test
    public void pageViewEndsInTheScriptsSegmentAndIsPublished() throws Exception {
        SdkInstance sdk = startRunning("pages");
        sdk.createPageTracker(null, "Front", Uri.parse("https://example.com/front"), null);
        waitFor(() -> sdk.getCurrentSegments().contains(1001));
        waitFor(() -> !published("Pageview").isEmpty());
        // Ties the published page view to the view id the SDK holds for the tracker just created.
        waitFor(() -> published("Pageview").get(0).get("viewId").equals(sdk.viewId()));
        // Shows the config was fetched under the workspace's own path.
        assertTrue(server.requests().contains("GET /pages/config"));
    }

    @Test
    public void thirdPartySegmentOfTheIdentityHoldsItsQueryAndItsUsageIsSent() throws Exception {
        SdkInstance sdk = startRunning("third-party");
        ReportingEndpoints reporting = server.endpoint(ReportingEndpoints.class);
        // The identity's segment is seeded before identify, so it is already on the server when
        // the SDK asks for it.
        reporting.addSegments("default", "reader@example.com", "acme", "sports");
        sdk.identify("reader@example.com");
        waitFor(() -> sdk.getCurrentSegments().contains(1003));
        // usageData maps query 1003 to the provider data it used, in the query-id-to-usage shape
        // that ThirdPartyRecorder stores.
        Map<String, Object> usage = Map.of("1003", Map.of("acme", List.of("sports")));
        waitFor(() -> reporting.usages().stream().anyMatch(report -> usage.equals(report.get("usageData"))));
    }

    @Test
    public void reactionsFollowTheSegmentsOfTheirQueries() throws Exception {
        SdkInstance sdk = startRunning("reactions");
        sdk.createPlayerTracker().track("Purchase", null, clientInfo("Shop"), null, DeliveryMode.SERVER_SIDE);
        // Query 1002 is listed under buyers in CONFIG, and a Purchase puts the user in it.
        waitFor(() -> sdk.getCurrentReactions().equals(Map.of("buyers", List.of(1002))));
        waitFor(() -> !published("Purchase").isEmpty());
    }

    @Test
    public void identifyAdoptsTheUserIdTheServerAnswers() throws Exception {
        SdkInstance first = startRunning("first-device");
        first.identify("reader@example.com");
        // The identity reaches the server bound to the first device's user id before the second
        // device identifies.
        waitFor(() -> server.requests().contains("POST /identify"));
        String userId = first.currentUserId();
        SdkInstance second = startRunning("second-device");
        // The second device starts with its own user id, so the later equality shows that id was
        // taken from the server's answer.
        assertTrue(!userId.equals(second.currentUserId()));
        second.identify("reader@example.com");
        waitFor(() -> userId.equals(second.currentUserId()));
    }

    @Test
    public void aliasesAreBoundToTheUserOnTheServer() throws Exception {
        SdkInstance first = startRunning("first-app");
        first.setAliases(List.of(new Alias("crm", "c-42")));
        // As with identify, the alias is bound on the server before the second app sets the same
        // alias.
        waitFor(() -> server.requests().contains("POST /identify"));
        String userId = first.currentUserId();
        SdkInstance second = startRunning("second-app");
        second.setAliases(List.of(new Alias("crm", "c-42")));
        waitFor(() -> userId.equals(second.currentUserId()));
    }

    @Test
    public void pageContextReachesTheAdTrackersEvents() throws Exception {
        SdkInstance sdk = startPublishing("ads");
        // Sets the screen title, media URI and navigation. The asserts below show these become the
        // title, url and referrer in the ad event's client info.
        sdk.trackScreen("Settings");
        sdk.trackMediaUri(Uri.parse("https://example.com/settings"));
        sdk.trackPageNavigation(Uri.parse("https://example.com/home"));
        ClosableTrackingSession ads = sdk.createAdTracker();
        ((app.events.EventTracker) ads).track("AdClick", null, null, null, DeliveryMode.SERVER_SIDE);
        // Once the ad tracker is closed, the AdClosed tracked after it must not be published.
        ads.close();
        ((app.events.EventTracker) ads).track("AdClosed", null, null, null, DeliveryMode.SERVER_SIDE);
        waitFor(() -> !published("AdClick").isEmpty());
        Map<String, Object> client = client(published("AdClick").get(0));
        assertEquals("Settings", client.get("title"));
        assertEquals("https://example.com/settings", client.get("url"));
        assertEquals("https://example.com/home", client.get("referrer"));
        assertTrue(published("AdClosed").isEmpty());
    }

    @Test
    public void mediaTrackerTracksTheVideoViewAndItsCompletion() throws Exception {
        SdkInstance sdk = startRunning("media");
        app.core.MediaTracker media = sdk.createMediaTracker(120L, null, "Clip", Uri.parse("https://example.com/clip"), null);
        waitFor(() -> !published("CTVVideoview").isEmpty());
        media.stop();
        waitFor(() -> !published("CTVVideoCompletion").isEmpty());
        // The same viewId on both events ties the completion to its view.
        assertEquals(published("CTVVideoview").get(0).get("viewId"), published("CTVVideoCompletion").get(0).get("viewId"));
    }

    @Test
    public void secondPageTrackerCompletesTheFirst() throws Exception {
        SdkInstance sdk = startRunning("two-pages");
        sdk.createPageTracker(null, "One", Uri.parse("https://example.com/one"), null);
        waitFor(() -> published("Pageview").size() == 1);
        Object firstView = published("Pageview").get(0).get("viewId");
        // Creating a second page tracker completes the first view, which is checked by the viewId
        // just below.
        Closeable second = sdk.createPageTracker(null, "Two", Uri.parse("https://example.com/two"), null);
        waitFor(() -> !published("PageviewComplete").isEmpty());
        assertEquals(firstView, published("PageviewComplete").get(0).get("viewId"));
        second.close();
        // Closing the second tracker completes its own view, making two completions.
        waitFor(() -> published("PageviewComplete").size() == 2);
    }

    @Test
    public void apiCallsAreTimedWhileRunningAndIdsAreKnown() throws Exception {
        SdkInstance sdk = startRunning("running");
        // trackApiCall hands back the block's result unchanged.
        assertEquals("done", sdk.trackApiCall(ApiName.SET_TITLE, () -> "done"));
        waitFor(() -> sdk.sessionId() != null);
        assertTrue(!sdk.currentUserId().isEmpty());
        assertEquals("running", sdk.workspaceId());
    }

    @Test
    public void memoryTrimStopsTheSdkAndResumeRestartsIt() throws Exception {
        SdkInstance sdk = startPublishing("trim");
        // 80 is the level listed in CONFIG's trimMemoryLevels.
        sdk.getLifecycleController().reportTrimLevel(80);
        waitFor(() -> sdk.getMetrics().getState() instanceof SdkState.Idle);
        sdk.getLifecycleController().resume();
        waitFor(() -> sdk.getMetrics().getState() instanceof SdkState.Running);
    }

    @Test
    public void closedSdkPublishesNothingMore() throws Exception {
        SdkInstance sdk = startPublishing("closing");
        sdk.close();
        // The SDK is confirmed stopped before the Purchase is tracked, so the event meets a closed
        // SDK.
        waitFor(() -> !(sdk.getMetrics().getState() instanceof SdkState.Running));
        sdk.createPlayerTracker().track("Purchase", null, clientInfo("Shop"), null, DeliveryMode.SERVER_SIDE);
        // An absence can't be polled for, so the test waits a fixed time longer than
        // publishDelaySeconds.
        Thread.sleep(1500);
        assertTrue(published("Purchase").isEmpty());
    }

    @Test
    public void disablingConfigurationKeepsTheGraphDetached() throws Exception {
        SdkInstance sdk = start("disabled", false);
        // Waiting for the config request ensures the SDK has seen enableSdk false before anything
        // is checked.
        waitFor(() -> server.requests().contains("GET /disabled/config"));
        sdk.createPlayerTracker().track("Purchase", null, clientInfo("Shop"), null, DeliveryMode.SERVER_SIDE);
        Thread.sleep(1500);
        assertTrue(published("Purchase").isEmpty());
        // A disabled SDK reports an empty user id and stays Idle.
        assertEquals("", sdk.currentUserId());
        assertTrue(sdk.getMetrics().getState() instanceof SdkState.Idle);
    }

    @Test
    public void callsBeforeTheGraphExistsRunUntracked() throws Exception {
        SdkInstance sdk = start("missing-workspace", true);
        // With no config to fetch, the call still runs and returns 7, while session, view and
        // segments stay empty.
        assertEquals(7, (int) sdk.trackApiCall(ApiName.CLOSE, () -> 7));
        assertNull(sdk.sessionId());
        assertNull(sdk.viewId());
        assertEquals(List.of(), sdk.getCurrentSegments());
    }
}
