package app.events2;

/**
 * Delivery choice passed to EventTracker.track with each event.
 */
public enum DeliveryMode {
    EDGE_ONLY,
    SERVER_SIDE
}
