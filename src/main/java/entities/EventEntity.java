/*
 * Holds one tracked event as an immutable Room entity, carrying its user, session, view, segments,
 * properties and publish status. A null userId or sessionId shows how far the event has got
 * through processing. Since the fields cannot be set, copy$default builds a changed copy.
 */
package entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A row of the events table. The status is "UNPUBLISHED", "EDGE_ONLY", "INVALID" or, once the
 * server accepted the event, the server's id for it. An id of 0 makes the database assign one.
 */
@Entity(tableName = "events")
public final class EventEntity {
    /**
     * autoGenerate lets an insert with id 0 take a fresh id; EventDao's ordering and trims break
     * ties in time by this id.
     */
    @PrimaryKey(autoGenerate = true)
    private final long id;

    /**
     * Stays null until it is set; EventDao publishes only rows that have it, and updateUserId
     * fills it in for unpublished rows.
     */
    private final String userId;

    @NonNull
    private final String name;

    /**
     * Decides the order of every EventDao read and of the trim, so an event's place in the table
     * follows this time.
     */
    @NonNull
    private final Date time;

    /**
     * Stays null until processing, and EventDao treats rows with a null session as unprocessed.
     */
    private final String sessionId;

    @ColumnInfo(name = "viewId")
    private final String viewId;

    private final List<Integer> segments;

    private final Map<String, Object> properties;

    @NonNull
    @ColumnInfo(name = "status")
    private final String status;

    public EventEntity(long id, String userId, @NonNull String name, @NonNull Date time, String sessionId,
                       String viewId, List<Integer> segments, Map<String, Object> properties,
                       @NonNull String status) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.time = time;
        this.sessionId = sessionId;
        this.viewId = viewId;
        this.segments = segments;
        this.properties = properties;
        this.status = status;
    }

    /**
     * A copy with some fields replaced: bit i of mask set keeps this entity's field i (in
     * constructor order), a clear bit takes the argument. The marker must be null.
     */
    public static EventEntity copy$default(EventEntity self, long id, String userId, String name, Date time,
                                           String sessionId, String viewId, List<Integer> segments,
                                           Map<String, Object> properties, String status, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: copy");
        }
        // For example, mask 495 (511 with bit 16 clear) keeps every field except sessionId, which
        // comes from the argument, while mask 0 takes every argument.
        return new EventEntity(
                (mask & 1) != 0 ? self.id : id,
                (mask & 2) != 0 ? self.userId : userId,
                (mask & 4) != 0 ? self.name : name,
                (mask & 8) != 0 ? self.time : time,
                (mask & 16) != 0 ? self.sessionId : sessionId,
                (mask & 32) != 0 ? self.viewId : viewId,
                (mask & 64) != 0 ? self.segments : segments,
                (mask & 128) != 0 ? self.properties : properties,
                (mask & 256) != 0 ? self.status : status);
    }

    public long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public Date getTime() {
        return time;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The id of the view the event was tracked in.
     */
    public String getViewId() {
        return viewId;
    }

    public List<Integer> getSegments() {
        return segments;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * The status (see the class comment).
     */
    @NonNull
    public String getStatus() {
        return status;
    }
}
