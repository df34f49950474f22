/*
 * Two delivery options, EDGE_ONLY and SERVER_SIDE, passed as the last argument of
 * EventTracker.track.
 */
package app.events;

public enum DeliveryMode {
    EDGE_ONLY,
    SERVER_SIDE
}
