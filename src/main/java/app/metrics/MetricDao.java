/*
 * Persists metrics grouped under contexts, each keyed by segment count, event count and referrer.
 * Callers can store a prepared context with its entries in one call. They can also record one
 * metric and let the DAO reuse or create the matching context. Deletion runs the other way:
 * metrics first, then the context once it is empty, so no context is removed while metrics still
 * point to it.
 */
package app.metrics;

import io.reactivex.Flowable;

import java.util.Date;
import java.util.List;
import java.util.Map;

import entities.MetricContext;
import entities.MetricEntry;

/**
 * DAO for the metrics and metric_contexts tables. Each metric belongs to one context, which holds
 * the event count, segment count and referrer it was recorded under. MetricsDaoImpl implements the
 * abstract members and runs the concrete ones in a transaction.
 */
public abstract class MetricDao {

    public abstract int countAllMetrics();

    /**
     * Stores the context and the entries under it.
     */
    public void insertMetrics(MetricContext context, List<MetricEntry> entries) {
        // The id returned for the new context replaces each entry's own context id, so these
        // entries always end up under this context.
        long contextId = insertContext(context);
        for (MetricEntry entry : entries) {
            insertMetric(new MetricEntry(entry.getId(), entry.getName(), entry.getValue(), entry.getTime(), contextId, entry.getDimensions()));
        }
    }

    protected abstract int deleteContext(MetricContext context);

    protected abstract int deleteMetrics(MetricEntry... metrics);

    protected abstract List<MetricContext> findContexts(int segmentCount, int eventCount, String referrer);

    public abstract Flowable<List<MetricEntry>> observeMetrics(long contextId);

    protected abstract int countMetrics(long contextId);

    /**
     * Stores one metric under the context with these counts and referrer, creating the context if
     * there is none yet.
     */
    @SuppressWarnings("unchecked")
    public void recordMetric(int segmentCount, int eventCount, String referrer, String name, double value,
                             Map<String, ?> dimensions, Date time) {
        List<MetricContext> contexts = findContexts(segmentCount, eventCount, referrer);
        // When several contexts match, the first one returned is used; a new context, passed with
        // id 0, is created only when none match.
        long contextId = contexts.isEmpty()
                ? insertContext(new MetricContext(0L, eventCount, segmentCount, referrer))
                : contexts.get(0).getId();
        insertMetric(new MetricEntry(0L, name, value, time, contextId, (Map<String, Object>) dimensions));
    }

    protected abstract long insertContext(MetricContext context);

    protected abstract long insertMetric(MetricEntry entry);

    public abstract Flowable<List<MetricContext>> observeContexts();

    /**
     * Deletes the metrics, then their context once no metric is left under it.
     */
    public void deleteMetrics(MetricContext context, List<MetricEntry> metrics) {
        deleteMetrics(metrics.toArray(new MetricEntry[0]));
        // The count runs after the delete, so metrics of this context that are not in the list
        // keep it alive.
        if (countMetrics(context.getId()) == 0) {
            deleteContext(context);
        }
    }
}
