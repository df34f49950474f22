package engine;

import io.reactivex.z_2;

/**
 * Shared by CombinedEngine and EngineStore to expose a z_2 scheduler.
 */
public interface SchedulerHolder {
    z_2 getScheduler();
}
