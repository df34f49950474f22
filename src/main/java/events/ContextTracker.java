package events;

/**
 * The player tracker: an event tracker whose events go to the SDK's event tracker.
 */
public interface ContextTracker extends app.events.EventTracker {
}
