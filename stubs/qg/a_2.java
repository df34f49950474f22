package qg;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Adapter: RxJava's Schedulers under its shrunken name (a computation, c io).
 */
public final class a_2 {
    private a_2() {
    }

    public static Scheduler a() {
        return Schedulers.computation();
    }

    public static Scheduler c() {
        return Schedulers.io();
    }
}
