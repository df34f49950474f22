/*
 * Holds one stored metric as an immutable value that is read through the constructor and getters.
 * MetricPublisher groups the rows by context and turns each row into a MetricItem of that
 * context's request.
 */
package entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;
import java.util.Map;

/**
 * A row of the metrics table: one recorded metric of the context contextId. An id of 0 makes the
 * database assign one.
 */
@Entity(tableName = "metrics")
public final class MetricEntry {
    /**
     * With autoGenerate, a new row is built with id 0 and is stored under the next free key.
     */
    @PrimaryKey(autoGenerate = true)
    private final long id;

    private final String name;

    private final double value;

    /**
     * Sent unchanged as the time of the item in the request.
     */
    @NonNull
    private final Date time;

    /**
     * Ties the row to its context. The context's event count, segment count and referrer go into
     * the same request as the row.
     */
    private final long contextId;

    /**
     * May be null on a stored row. MetricPublisher sends an empty map in its place.
     */
    private final Map<String, Object> dimensions;

    public MetricEntry(long id, String name, double value, @NonNull Date time, long contextId,
                       Map<String, Object> dimensions) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.time = time;
        this.contextId = contextId;
        this.dimensions = dimensions;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    @NonNull
    public Date getTime() {
        return time;
    }

    public long getContextId() {
        return contextId;
    }

    public Map<String, Object> getDimensions() {
        return dimensions;
    }
}
