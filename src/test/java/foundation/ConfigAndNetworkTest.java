/*
 * Checks the configuration path from a local API server through the config fetcher and its
 * on-device store to the provider's stream, then the network error handler's retry rules. The
 * provider is rebuilt after the server stops, to show that a stored configuration is still served
 * and that a failed sync does not replace it. The error-handler tests compose its transformer onto
 * small Singles and count how often each is subscribed, to see which failures are retried, which
 * are passed through and which are reported.
 */
package foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.config.ConfigFetcher;
import app.config.ConfigProviderImpl;
import app.config.SdkEnabledKt;
import app.core.TrackerModuleKt;
import app.logging.DefaultLogger;
import app.network.NetworkErrorHandler;
import backend.ApiServer;
import com.permutive.android.common.model.RequestError;
import com.permutive.android.config.api.ConfigApi;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.squareup.moshi.Moshi;
import errorreport.AppInfoProvider;
import io.reactivex.Observable;
import io.reactivex.Single;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import network.NetworkConnectivityProvider;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndNetworkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Moshi moshi = TrackerModuleKt.provideMoshi();
    /**
     * Messages the handler reported; tests check this list to see which failures counted as
     * reportable.
     */
    private final List<String> reports = new ArrayList<>();
    private final AppInfoProvider reporter = (message, throwable) -> reports.add(message);
    private final NetworkConnectivityProvider connected =
            () -> Observable.just(NetworkConnectivityProvider.Status.CONNECTED);
    /**
     * Built over a connectivity stream that only ever emits CONNECTED.
     */
    private final NetworkErrorHandler errorHandler =
            new NetworkErrorHandler(connected, moshi.adapter(RequestError.class), DefaultLogger.INSTANCE, reporter, 10L);
    /**
     * Serves responses from the workspace folder under test resources and records each request as
     * a method and path line.
     */
    private final ApiServer server = new ApiServer(Paths.get("src/test/resources/workspace"));

    /**
     * The first test already stops the server partway through, so there this is its second stop.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each call builds a new Retrofit client and fetcher, but the config store comes from the same
     * application context; the test relies on a second provider seeing what the first saved.
     */
    private ConfigProviderImpl provider(String baseUrl) {
        ConfigApi api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(ConfigApi.class);
        ConfigFetcher fetcher = new ConfigFetcher(api, TrackerModuleKt.provideConfigStore(context, moshi, reporter));
        // ws1 is the workspace id that appears as the path segment in GET /ws1/config.
        return new ConfigProviderImpl("ws1", fetcher, DefaultLogger.INSTANCE, errorHandler);
    }

    @Test
    public void configurationIsFetchedStoredAndServedFromStoreWhenServerIsDown() throws IOException {
        server.start();
        String url = server.url();
        ConfigProviderImpl online = provider(url);
        // sync fetches and stores the configuration, after which the stream emits the fetched
        // values.
        online.sync().blockingAwait();
        SdkConfiguration fetched = online.getConfiguration().blockingFirst();
        assertEquals(5, fetched.getBatchSize());
        assertEquals(List.of(80), fetched.getTrimMemoryLevels());
        // Exactly one request, so reading the configuration stream did not fetch again by itself.
        assertEquals(List.of("GET /ws1/config"), server.requests());

        server.stop();
        // A new provider with the server down still emits the stored configuration, and its sync
        // fails without throwing from blockingAwait and leaves the value unchanged.
        ConfigProviderImpl offline = provider(url);
        assertEquals(fetched, offline.getConfiguration().blockingFirst());
        offline.sync().blockingAwait();
        assertEquals(fetched, offline.getConfiguration().blockingFirst());
    }

    @Test
    public void sdkIsEnabledByConfiguration() throws IOException {
        // An empty object leaves enableSdk at its default, which the check treats as enabled.
        SdkConfiguration on = moshi.adapter(SdkConfiguration.class).fromJson("{}");
        SdkConfiguration off = moshi.adapter(SdkConfiguration.class).fromJson("{\"enableSdk\": false}");
        assertTrue(SdkEnabledKt.isSdkEnabled("maker", "14", "com.example", "1.0", "1.0", on));
        assertFalse(SdkEnabledKt.isSdkEnabled("maker", "14", "com.example", "1.0", "1.0", off));
    }

    @Test
    public void ioErrorsAreRetriedUntilTheCallSucceeds() {
        AtomicInteger calls = new AtomicInteger();
        // Throws IOException on calls 1 and 2 and succeeds on call 3.
        Single<String> flaky = Single.fromCallable(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IOException("offline");
            }
            return "ok";
        });
        // With retries asked for, IO errors are retried until success: three subscriptions and
        // nothing reported.
        assertEquals("ok", flaky.compose(errorHandler.<String>applyCompletableErrorHandling(true, () -> "fetch")).blockingGet());
        assertEquals(3, calls.get());
        assertTrue(reports.isEmpty());
    }

    @Test
    public void clientErrorsAndUnaskedRetriesGiveUp() {
        // A 404 with a JSON body is a client error: one call only, and the very same exception
        // object reaches the caller.
        HttpException notFound = new HttpException(Response.error(404,
                ResponseBody.create("{\"message\":\"gone\"}", MediaType.get("application/json"))));
        AtomicInteger calls = new AtomicInteger();
        Throwable seen = Single.<String>defer(() -> {
            calls.incrementAndGet();
            return Single.error(notFound);
        }).compose(errorHandler.<String>applyCompletableErrorHandling(true, () -> "fetch"))
                .ignoreElement().blockingGet();
        assertSame(notFound, seen);
        assertEquals(1, calls.get());
        // With false, even an IO error is not retried and reaches the caller as is.
        Throwable io = Single.<String>error(new IOException("offline"))
                .compose(errorHandler.<String>applyCompletableErrorHandling(false, () -> "fetch"))
                .ignoreElement().blockingGet();
        assertTrue(io instanceof IOException);
        // An error that is neither IO nor HTTP passes through and is the only one reported, under
        // the name from the supplier, here parse.
        Throwable bug = Single.<String>error(new IllegalStateException("bug"))
                .compose(errorHandler.<String>applyCompletableErrorHandling(true, () -> "parse"))
                .ignoreElement().blockingGet();
        assertTrue(bug instanceof IllegalStateException);
        assertEquals(List.of("parse"), reports);
    }
}
