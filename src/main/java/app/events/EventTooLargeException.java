/*
 * Signals an oversized event, with a message such as Event too large: 120 > 100.
 */
package app.events;

/**
 * Extends Throwable directly, so catch (Exception) does not catch it.
 */
public final class EventTooLargeException extends Throwable {
    public EventTooLargeException(int size, int maxSize) {
        super("Event too large: " + size + " > " + maxSize);
    }
}
