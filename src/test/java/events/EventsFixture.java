/*
 * Builds the shared environment for the event tests. It provides an API server on the test
 * workspace, started in the constructor, and a Room database and preference store, both named
 * events-test. It also supplies configurations parsed from JSON, Retrofit APIs carrying the SDK's
 * auth header, and a network error handler. Errors from the reporter and from loops started
 * through run are collected in reports, and metrics in metrics, for tests to assert on. close
 * disposes the loops before stopping the server and closing the database.
 */
package events;

import android.content.Context;

import app.context.DeviceInfoProvider;
import app.core.TrackerModuleKt;
import app.logging.DefaultLogger;
import app.network.AuthInterceptor;
import app.network.NetworkErrorHandler;
import app.storage.StoreFactory;
import app.storage.UserAgentProvider;
import backend.ApiServer;
import backend.EventEndpoints;
import com.permutive.android.common.model.RequestError;
import com.permutive.android.common.room.PermutiveDb;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.squareup.moshi.Moshi;
import config.ConfigProvider;
import errorreport.AppInfoProvider;
import identity.alias.SessionProvider;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import logging.Logger;
import metrics.ApiName;
import metrics.Metric;
import metrics.MetricSink;
import network.NetworkConnectivityProvider;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;
import storage.LocalRepository;

/**
 * What the tests of this area share: the stand-in server, a database, the SDK's Moshi, preferences,
 * a configuration, the network error handler and the metrics and errors recorded.
 */
final class EventsFixture {
    final Context context = RuntimeEnvironment.getApplication();
    final Moshi moshi = TrackerModuleKt.provideMoshi();
    final Logger logger = DefaultLogger.INSTANCE;
    /**
     * Collects reporter messages and the text of errors from loops started through run.
     */
    final List<String> reports = new ArrayList<>();
    /**
     * Guarded by its own monitor in track and metricNames, since loops record metrics while tests
     * read them.
     */
    final List<Metric> metrics = new ArrayList<>();
    final AppInfoProvider reporter = (message, throwable) -> reports.add(message);
    final ApiServer server = new ApiServer(Paths.get("src/test/resources/workspace"));
    final PermutiveDb db = TrackerModuleKt.provideDatabase(context, "events-test");
    final StoreFactory store = new StoreFactory(new LocalRepository("events-test", context, moshi), moshi, reporter);
    /**
     * Always emits CONNECTED.
     */
    final NetworkConnectivityProvider connected = () -> Observable.just(NetworkConnectivityProvider.Status.CONNECTED);
    final NetworkErrorHandler errorHandler =
            new NetworkErrorHandler(connected, moshi.adapter(RequestError.class), logger, reporter, 10L);
    final CompositeDisposable loops = new CompositeDisposable();
    /**
     * Set in the constructor once the server has started; the user id supplier always gives
     * user-1.
     */
    final SessionProvider sessions;
    /**
     * Records only track calls. The timing and API-call wrappers just run the function and record
     * nothing, and flush does nothing.
     */
    final MetricSink metricSink = new MetricSink() {
        @Override
        public <T> T trackTime(Function0<? extends T> func, Function1<? super Long, Metric> create) {
            return func.invoke();
        }

        @Override
        public void track(Metric metric) {
            synchronized (metrics) {
                metrics.add(metric);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public <T> T trackApiCall(ApiName name, Function0<? extends T> func) {
            return func.invoke();
        }
    };

    EventsFixture() throws IOException {
        server.start();
        sessions = new SessionProvider(app.storage.StateKeys.UserIdKey.instance.preference(store), logger, () -> "user-1");
    }

    /** A configuration read from JSON, so unnamed fields keep their defaults. */
    ConfigProvider config(String json) throws IOException {
        // Parsed once; every subscriber gets this same configuration as a single emission.
        SdkConfiguration configuration = moshi.adapter(SdkConfiguration.class).fromJson(json);
        return new ConfigProvider() {
            @Override
            public Observable<SdkConfiguration> getConfiguration() {
                return Observable.just(configuration);
            }
        };
    }

    /** A Retrofit API on the stand-in server with the SDK's headers; the interceptors come first. */
    <T> T api(Class<T> type, String apiKey, Interceptor... interceptors) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Added before the auth interceptor, so a test's interceptor can delay or hold a request
        // before the SDK headers are set.
        for (Interceptor interceptor : interceptors) {
            client.addInterceptor(interceptor);
        }
        // The given key goes into the SDK headers; the rejected-batch test passes an empty one.
        client.addInterceptor(new AuthInterceptor(new UserAgentProvider(), new DeviceInfoProvider(context), apiKey, "com.example"));
        return new Retrofit.Builder()
                .baseUrl(server.url())
                .client(client.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(type);
    }

    List<String> metricNames() {
        // Copies the names under the lock, so the caller gets a snapshot that later metrics do not
        // change.
        synchronized (metrics) {
            List<String> names = new ArrayList<>();
            for (Metric metric : metrics) {
                names.add(metric.getName());
            }
            return names;
        }
    }

    EventEndpoints endpoint() {
        return server.endpoint(EventEndpoints.class);
    }

    void run(Completable loop) {
        // Loop errors are kept as text, so a test can assert that none occurred.
        loops.add(loop.subscribe(() -> { }, error -> reports.add(error.toString())));
    }

    /** Runs on the io scheduler, as Room refuses the main thread. */
    <T> T io(Callable<T> call) {
        // blockingFirst waits on the calling thread until the io thread returns the callable's
        // value.
        return Observable.fromCallable(call).subscribeOn(Schedulers.io()).blockingFirst();
    }

    /** Waits up to ten seconds for the condition. */
    void await(Callable<Boolean> condition) throws Exception {
        // Deadline-based poll every 50 ms. A condition that throws ends the wait with its own
        // exception.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    void close() {
        // The loops are disposed first, so none is still using the server or database while they
        // shut down.
        loops.dispose();
        server.stop();
        db.close();
    }
}
