/*
 * Checks error reporting end to end against the local server: ErrorReporter writes a reported
 * error into the error table along with its user, script version and host app, and ErrorPublisher
 * later posts the unpublished rows and marks them published. A second test drives a fake clock
 * through the reporter's per-window limit and checks that HTTP failures are not stored. Each test
 * gets a fresh Fixture, so database and server state never carry over between tests.
 */
package reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static reporting.Fixture.await;
import static reporting.Fixture.io;

import app.logging.DefaultLogger;
import app.storage.UserAgentProvider;
import backend.ReportingEndpoints;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.permutive.android.errorreporting.api.ErrorApi;
import errorreport.ErrorPublisher;
import errorreport.ErrorReporter;
import io.reactivex.Observable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import model.ErrorEntity;
import network.NetworkConnectivityProvider;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {
    private Fixture fixture;
    /**
     * Milliseconds that the reporter reads through clock::get. Tests move time only with
     * addAndGet, so 1_000 + 49_000 + 15_000 puts the fourth report 65 s after the first.
     */
    private final AtomicLong clock = new AtomicLong(1_000_000L);

    @Before
    public void setUp() throws Exception {
        fixture = new Fixture("errors-" + System.nanoTime());
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private ErrorReporter reporter(SdkConfiguration config) {
        // Each reporter sees the given config, user-1 and this script text, from which the stored
        // script version v42 is expected. The package and app version arguments become the host
        // app "com.example (1.0)".
        return new ErrorReporter(() -> Observable.just(config), () -> Observable.just("/*! v42 */ script"),
                fixture.db.errorDao(), () -> Observable.just("user-1"), new UserAgentProvider(), "maker", "14",
                "com.example", "1.0", DefaultLogger.INSTANCE, clock::get);
    }

    private List<String> storedMessages() {
        // Lists only unpublished rows, so the list shrinks once the publisher marks a row
        // published, even though the row itself remains.
        return io(() -> fixture.db.errorDao().unpublishedErrors().blockingFirst())
                .stream().map(ErrorEntity::getMessage).collect(Collectors.toList());
    }

    @Test
    public void reportedErrorIsStoredWithItsContextAndPublished() throws Exception {
        reporter(fixture.config("{}")).report("Cannot persist metric", new IllegalStateException("boom"));
        await("error stored", () -> storedMessages().size() == 1);
        ErrorEntity stored = io(() -> fixture.db.errorDao().unpublishedErrors().blockingFirst()).get(0);
        assertEquals("user-1", stored.getUserId());
        assertEquals("v42", stored.getScriptVersion());
        assertEquals("com.example (1.0)", stored.getHostApp());
        assertTrue(stored.getStackTrace().contains("boom"));

        ErrorPublisher publisher = new ErrorPublisher(fixture.api(ErrorApi.class, null), fixture.db.errorDao(),
                () -> Observable.just(NetworkConnectivityProvider.Status.CONNECTED), fixture.errorHandler(),
                DefaultLogger.INSTANCE);
        fixture.subscribe(publisher.publishErrors());
        await("error marked published", () -> storedMessages().isEmpty());
        List<Map<String, Object>> sent = fixture.server.endpoint(ReportingEndpoints.class).errors();
        assertEquals(1, sent.size());
        assertEquals("Cannot persist metric", sent.get(0).get("message"));
        assertEquals("user-1", sent.get(0).get("userId"));
        assertEquals("v42", sent.get(0).get("scriptVersion"));
        // Published rows stay until they leave the window.
        assertEquals(1, (int) io(() -> fixture.db.errorDao().countErrors(new Date(0)).blockingFirst()));
    }

    @Test
    public void errorsBeyondTheWindowLimitAndHttpErrorsAreNotStored() throws Exception {
        ErrorReporter reporter = reporter(fixture.config("{\"maxErrorsPerWindow\": 2, \"errorReportWindowSeconds\": 60}"));
        reporter.report("first", null);
        await("first stored", () -> storedMessages().size() == 1);
        clock.addAndGet(1_000);
        reporter.report("second", null);
        await("second stored", () -> storedMessages().size() == 2);
        // At +50 s the 60 s window still holds both stored errors, so with a limit of 2 the third
        // report is dropped.
        clock.addAndGet(49_000);
        reporter.report("third", null);
        reporter.report("http", new HttpException(Response.error(500,
                ResponseBody.create("{\"message\":\"down\"}", MediaType.get("application/json")))));
        // A dropped report gives nothing to await, so this only leaves the background store time
        // to act wrongly.
        Thread.sleep(300);

        // 65 s after the first: the first two have left the window and are pruned; a third, had
        // it been stored, would still be inside it.
        clock.addAndGet(15_000);
        reporter.report("fourth", null);
        // Equality with the single message also shows that neither "third" nor the HTTP error was
        // stored late.
        await("fourth stored, the first two pruned", () -> storedMessages().equals(List.of("fourth")));
    }
}
