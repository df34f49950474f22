/*
 * Adds and removes tracking sessions; media trackers use it to register and drop their timers.
 */
package app.core;

import app.events.TrackingSession;

public interface EventSink {
    void addEvent(TrackingSession event);

    void removeEvent(TrackingSession event);
}
