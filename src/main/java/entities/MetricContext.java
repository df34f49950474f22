/*
 * Holds one metric_contexts row as read-only values, set once by the constructor and read through
 * getters.
 */
package entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of the metric_contexts table: the event count, segment count and referrer shared by the
 * metrics recorded under it. An id of 0 makes the database assign one.
 */
@Entity(tableName = "metric_contexts")
public final class MetricContext {
    @PrimaryKey(autoGenerate = true)
    private final long id;

    private final int eventCount;

    private final int segmentCount;

    private final String referrer;

    /**
     * Takes every column, and since no field has a setter, this constructor is what Room fills a
     * row through.
     */
    public MetricContext(long id, int eventCount, int segmentCount, String referrer) {
        this.id = id;
        this.eventCount = eventCount;
        this.segmentCount = segmentCount;
        this.referrer = referrer;
    }

    public long getId() {
        return id;
    }

    public int getEventCount() {
        return eventCount;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public String getReferrer() {
        return referrer;
    }
}
