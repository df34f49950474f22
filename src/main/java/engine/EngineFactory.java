package engine;

import io.reactivex.z_2;

/**
 * Creates engines by integer id and exposes a logger and a scheduler.
 */
public interface EngineFactory {
    Engine createEngine(int id);

    EventLogger getLogger();

    z_2 getScheduler();
}
