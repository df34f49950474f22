package app.events;

import java.io.Closeable;

/**
 * Combines EngagementTracker with Closeable.
 */
public interface ClosableTrackingSession extends EngagementTracker, Closeable {
}
