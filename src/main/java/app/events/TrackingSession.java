/*
 * An EngagementTracker that also exposes stop(), taking no arguments and returning nothing.
 */
package app.events;

public interface TrackingSession extends EngagementTracker {
    void stop();
}
