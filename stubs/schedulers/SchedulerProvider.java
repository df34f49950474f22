package schedulers;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Adapter: RxJava's Schedulers under the name schedulers.SchedulerProvider (defaultScheduler io).
 */
public final class SchedulerProvider {
    private SchedulerProvider() {
    }

    public static Scheduler defaultScheduler() {
        return Schedulers.io();
    }
}
