/*
 * Sets up what every reporting test needs: a Room database and a LocalRepository-backed store
 * under the test's name, the SDK's Moshi and client context, and the local ApiServer, which the
 * constructor starts. Tests build it in @Before and call close() in @After. Background loops go
 * through subscribe() so that close() can dispose them. The static io() helpers block on
 * Schedulers.io() for Room calls, and await() polls a condition before asserting it.
 */
package reporting;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.context.DefaultClientContextProvider;
import app.context.DeviceInfoProvider;
import app.core.TrackerModuleKt;
import app.logging.DefaultLogger;
import app.network.AuthInterceptor;
import app.network.NetworkErrorHandler;
import app.storage.StoreFactory;
import app.storage.UserAgentProvider;
import backend.ApiServer;
import com.permutive.android.common.model.RequestError;
import com.permutive.android.common.room.PermutiveDb;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.squareup.moshi.Moshi;
import errorreport.AppInfoProvider;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import network.NetworkConnectivityProvider;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;
import storage.LocalRepository;

/** What the reporting tests share: the database, the stand-in server and the SDK's network setup. */
final class Fixture {
    final Context context = RuntimeEnvironment.getApplication();
    final Moshi moshi = TrackerModuleKt.provideMoshi();
    final PermutiveDb db;
    final ApiServer server = new ApiServer(Paths.get("src/test/resources/workspace"));
    final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Collects reported messages instead of sending them, so a test can assert that nothing was
     * reported. The list is copy-on-write because reports arrive from background threads.
     */
    final AppInfoProvider reporter = (message, throwable) -> reports.add(message);
    final StoreFactory store;
    final DeviceInfoProvider deviceInfo = new DeviceInfoProvider(context);
    final DefaultClientContextProvider clientContext = new DefaultClientContextProvider(new UserAgentProvider(), deviceInfo);
    final CompositeDisposable running = new CompositeDisposable();

    /**
     * Callers pass a name containing System.nanoTime, so each test's database and repository names
     * differ.
     */
    Fixture(String name) throws IOException {
        db = TrackerModuleKt.provideDatabase(context, name);
        store = new StoreFactory(new LocalRepository(name, context, moshi), moshi, reporter);
        server.start();
    }

    void close() {
        // Disposing first stops the background loops before the server and database they use are
        // shut down.
        running.dispose();
        server.stop();
        db.close();
    }

    NetworkErrorHandler errorHandler(NetworkConnectivityProvider connectivity) {
        return new NetworkErrorHandler(connectivity, moshi.adapter(RequestError.class), DefaultLogger.INSTANCE, reporter, 50L);
    }

    NetworkErrorHandler errorHandler() {
        // Connectivity that always reports CONNECTED, for tests that don't exercise going offline.
        return errorHandler(() -> Observable.just(NetworkConnectivityProvider.Status.CONNECTED));
    }

    /** An API client as the SDK builds it; networkInterceptor may be null. */
    <T> T api(Class<T> type, Interceptor networkInterceptor) {
        // AuthInterceptor sits as an application interceptor. A network interceptor passed in,
        // such as MetricsInterceptor, sees each request as it goes out over the connection.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor(new UserAgentProvider(), deviceInfo, "key", "com.example"));
        if (networkInterceptor != null) {
            client.addNetworkInterceptor(networkInterceptor);
        }
        return new Retrofit.Builder()
                .baseUrl(server.url())
                .client(client.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(type);
    }

    SdkConfiguration config(String json) throws IOException {
        return moshi.adapter(SdkConfiguration.class).fromJson(json);
    }

    void subscribe(Completable loop) {
        // Runs the loop on the IO scheduler and only prints its error, so a failing loop shows up
        // as a later timed-out await rather than as a thrown exception.
        running.add(loop.subscribeOn(Schedulers.io()).subscribe(() -> { }, Throwable::printStackTrace));
    }

    /** Runs a database call off the main thread, as Room asks. */
    static <T> T io(Callable<T> call) {
        return Single.fromCallable(call).subscribeOn(Schedulers.io()).blockingGet();
    }

    static void io(Runnable call) {
        Completable.fromRunnable(call).subscribeOn(Schedulers.io()).blockingAwait();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms intervals, about 10 s in all, then checks once more so
        // the assertion message names what never happened.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
