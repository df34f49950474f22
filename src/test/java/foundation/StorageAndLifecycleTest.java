/*
 * Covers typed state keys that read and write through a store factory over local key-value
 * storage, and the lifecycle controller that starts and closes the SDK from the configuration
 * stream, resume calls and memory trim levels. The store test checks round trips, clearing with
 * null, and that unreadable stored JSON gives null plus one report. The lifecycle tests use a
 * starter that logs start and returns a closer that logs close, so the log shows every transition
 * in order.
 */
package foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentCallbacks2;
import android.content.Context;

import app.core.TrackerModuleKt;
import app.memory.SdkLifecycleController;
import app.storage.Preference;
import app.storage.StateKeys;
import app.storage.StoreFactory;
import com.permutive.android.config.api.model.SdkConfiguration;
import com.squareup.moshi.Moshi;
import config.ConfigProvider;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import storage.LocalRepository;

@RunWith(RobolectricTestRunner.class)
public class StorageAndLifecycleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Moshi moshi = TrackerModuleKt.provideMoshi();

    @Test
    public void stateKeysWriteAndReadBackThroughStoredValues() {
        List<String> reports = new ArrayList<>();
        // The third argument receives failures to read stored values; the test counts its
        // messages.
        StoreFactory store = new StoreFactory(new LocalRepository("test", context, moshi), moshi,
                (message, throwable) -> reports.add(message));
        Preference<Pair<String, String>> synced = StateKeys.LastSyncedStateKey.instance.preference(store);
        synced.set(new Pair<>("user-1", "{\"q1\":true}"));
        assertEquals(new Pair<>("user-1", "{\"q1\":true}"), StateKeys.LastSyncedStateKey.instance.preference(store).get());
        // getKey returns the stored JSON encoding: the Pair becomes an object with first and
        // second, and the inner JSON string is escaped.
        assertEquals("{\"first\":\"user-1\",\"second\":\"{\\\"q1\\\":true}\"}", synced.getKey());

        Preference<String> userId = StateKeys.UserIdKey.instance.preference(store);
        userId.set("user-2");
        assertEquals("user-2", userId.get());
        // Setting null clears the value, so get returns null instead of user-2.
        userId.set(null);
        assertNull(userId.get());

        // Writes raw text under segments through a second repository with the same name, bypassing
        // the typed encoding.
        new LocalRepository("test", context, moshi).put("segments", "not json");
        // Decoding fails, so get returns null and exactly one report is made.
        assertNull(StateKeys.SegmentsKey.instance.preference(store).get());
        assertEquals(1, reports.size());
    }

    private SdkConfiguration config(String json) throws IOException {
        return moshi.adapter(SdkConfiguration.class).fromJson(json);
    }

    @Test
    public void lifecycleStartsWhenEnabledOrResumedAndClosesAtConfiguredTrimLevel() throws IOException {
        // A subject lets the test push configurations after the pipeline has been subscribed.
        BehaviorSubject<SdkConfiguration> configuration = BehaviorSubject.create();
        ConfigProvider provider = () -> configuration;
        List<String> events = new ArrayList<>();
        // The starter logs start and returns the closer the controller calls on shutdown.
        SdkLifecycleController controller = new SdkLifecycleController(provider, () -> {
            events.add("start");
            return () -> events.add("close");
        });
        Disposable pipeline = controller.createPipeline().subscribe();

        // Enabled, with level 80 as the only configured trim level.
        configuration.onNext(config("{\"enableSdk\": true, \"trimMemoryLevels\": [80]}"));
        controller.resume();
        // UI_HIDDEN is not a configured level, so nothing closes.
        controller.reportTrimLevel(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(List.of("start"), events);
        // TRIM_MEMORY_COMPLETE equals 80, the configured level, so the running instance closes.
        controller.reportTrimLevel(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(List.of("start", "close"), events);
        // A resume after a trim close starts a new instance.
        controller.resume();
        assertEquals(List.of("start", "close", "start"), events);
        // Disposing the pipeline closes the running instance.
        pipeline.dispose();
        assertEquals(List.of("start", "close", "start", "close"), events);
    }

    @Test
    public void disablingConfigurationStartsNothingUntilResumed() throws IOException {
        SdkConfiguration disabled = config("{\"enableSdk\": false}");
        ConfigProvider provider = () -> Observable.just(disabled);
        List<String> events = new ArrayList<>();
        SdkLifecycleController controller = new SdkLifecycleController(provider, () -> {
            events.add("start");
            return () -> events.add("close");
        });
        // With the SDK disabled, subscribing starts nothing, yet resume starts it anyway.
        controller.createPipeline().subscribe();
        assertEquals(List.of(), events);
        controller.resume();
        assertEquals(List.of("start"), events);
    }
}
