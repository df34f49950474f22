/*
 * Exposes an RxJava Scheduler from whatever implements it.
 */
package engine;

import io.reactivex.Scheduler;

public interface SchedulerHolder {
    Scheduler getScheduler();
}
