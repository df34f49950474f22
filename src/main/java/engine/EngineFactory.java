/*
 * Creates engines by integer id and supplies a logger and scheduler.
 */
package engine;

import io.reactivex.Scheduler;

public interface EngineFactory {
    Engine createEngine(int id);

    EventLogger getLogger();

    Scheduler getScheduler();
}
