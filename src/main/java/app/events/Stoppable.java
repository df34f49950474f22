/*
 * Contract for components that can be stopped by a single call.
 */
package app.events;

public interface Stoppable {
    void stop();
}
