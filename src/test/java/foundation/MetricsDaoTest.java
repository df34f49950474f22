/*
 * Records three metrics into an on-disk database, two sharing one context and one under another,
 * then reads back the contexts and the first context's metrics, and deletes that context together
 * with its metrics. The counts before and after the deletion show that metrics are grouped by
 * context and removed along with it.
 */
package foundation;

import static org.junit.Assert.assertEquals;

import app.core.TrackerModuleKt;
import app.metrics.MetricDao;
import com.permutive.android.common.room.PermutiveDb;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import entities.MetricContext;
import entities.MetricEntry;

@RunWith(RobolectricTestRunner.class)
public class MetricsDaoTest {
    /**
     * A named database file, closed after each test.
     */
    private final PermutiveDb db = TrackerModuleKt.provideDatabase(RuntimeEnvironment.getApplication(), "metrics-test");

    @After
    public void closeDb() {
        db.close();
    }

    @Test
    public void metricsAreStoredUnderOneContextPerCountsAndDeletedWithIt() {
        // Room refuses the main thread, as the SDK's own calls run on its schedulers.
        Completable.fromAction(this::recordQueryAndDelete).subscribeOn(Schedulers.io()).blockingAwait();
    }

    private void recordQueryAndDelete() {
        MetricDao dao = db.metricDao();
        // The first three arguments make the context: (3, 7, home) and (4, 7, home) differ, so
        // three metrics give two contexts, and 3 and 7 read back as segment count and event count.
        dao.recordMetric(3, 7, "home", "sdk_events_querylanguage_seconds", 0.5, Map.of("api", "track"), new Date(1000));
        dao.recordMetric(3, 7, "home", "sdk_initialisation_task_duration_seconds", 1.5, Map.of(), new Date(2000));
        dao.recordMetric(4, 7, "home", "sdk_events_querylanguage_seconds", 0.25, Map.of(), new Date(3000));
        assertEquals(3, dao.countAllMetrics());

        List<MetricContext> contexts = dao.observeContexts().blockingFirst();
        assertEquals(2, contexts.size());
        // The test relies on contexts returning in insertion order, so index 0 is the (3, 7, home)
        // context.
        MetricContext first = contexts.get(0);
        assertEquals(7, first.getEventCount());
        assertEquals(3, first.getSegmentCount());
        assertEquals("home", first.getReferrer());

        // Only that context's two metrics, oldest first, with their dimensions kept as a map.
        List<MetricEntry> metrics = dao.observeMetrics(first.getId()).blockingFirst();
        assertEquals(2, metrics.size());
        assertEquals("sdk_events_querylanguage_seconds", metrics.get(0).getName());
        assertEquals(0.5, metrics.get(0).getValue(), 0.0);
        assertEquals(new Date(1000), metrics.get(0).getTime());
        assertEquals(Map.of("api", "track"), metrics.get(0).getDimensions());

        // Removing the context with its metrics leaves one metric and one context, both from the
        // (4, 7, home) group.
        dao.deleteMetrics(first, metrics);
        assertEquals(1, dao.countAllMetrics());
        assertEquals(1, dao.observeContexts().blockingFirst().size());
    }
}
