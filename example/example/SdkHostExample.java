/*
 * Starts a local ApiServer on the workspace directory, then builds an SdkInstance that points both
 * base urls at that server. It then drives identify, a page tracker and a player event the way an
 * app would. It polls until two segments show up or the time limit passes. Teardown closes the
 * page tracker, the SDK and the server in that order, the reverse of setup.
 */
package example;

import android.app.Application;
import android.net.Uri;

import app.core.SdkInstance;
import app.events.ClosableTrackingSession;
import app.events.DeliveryMode;
import backend.ApiServer;
import com.permutive.android.event.api.model.ClientInfo;
import java.io.Closeable;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import scriptengine.StandInEngineFactory;

/**
 * Does a host app's part: starts the stand-in backend with the workspace in example/workspace,
 * starts the SDK with the application, makes a few calls an app would make and prints what comes
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkHostExample {
    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer(Paths.get("example/workspace")).start();
        Application application = RuntimeEnvironment.getApplication();
        // The same server url is passed for both base urls. StandInEngineFactory::new hands the
        // SDK a constructor to call rather than a built engine.
        SdkInstance sdk = new SdkInstance(application, "example", "example-api-key", List.of(), server.url(),
                server.url(), StandInEngineFactory::new, 1000L, false);

        sdk.identify("reader@example.com");
        Closeable page = sdk.createPageTracker(null, "Front page", Uri.parse("https://example.com/"), null);
        sdk.createPlayerTracker().track("Purchase", null,
                new ClientInfo("android", "https://example.com/", null, "Front page", "example"), null,
                DeliveryMode.SERVER_SIDE);

        // The loop runs at most 300 rounds of idling the main looper and sleeping 100 ms, about 30
        // seconds. Idling is needed because Robolectric holds tasks posted to the main looper
        // until they are run explicitly.
        for (int i = 0; i < 300 && sdk.getCurrentSegments().size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("user id: " + sdk.currentUserId());
        System.out.println("session id: " + sdk.sessionId());
        System.out.println("segments: " + sdk.getCurrentSegments());
        page.close();
        sdk.close();
        server.stop();
    }
}
