package events;

import app.events.ClosableTrackingSession;

/**
 * The ad tracker: an event tracker for the current client context, open until closed.
 */
public interface ClientContextTracker extends ClosableTrackingSession, app.events.EventTracker {
}
