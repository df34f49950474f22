/*
 * Holds a WorkManager log tag and two helpers that complete a worker's result future. The public
 * methods delegate to private typed helpers, and both return the boolean from SettableFuture.set,
 * which is false when the future already holds a value.
 */
package work.constraints;

import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;

import androidx.work.Logger;

public final class ConstraintTrackingKt {
    private static final String tag;

    static {
        // tagWithPrefix runs once, when the class loads.
        tag = Logger.tagWithPrefix("ConstraintTrkngWrkr");
    }

    public static final String getTag() {
        return tag;
    }

    /**
     * markNotMet completes the future with Result.failure() and markMet with Result.retry().
     */
    public static final boolean markNotMet(SettableFuture future) {
        return setNotMet(future);
    }

    public static final boolean markMet(SettableFuture future) {
        return setMet(future);
    }

    private static final boolean setNotMet(SettableFuture<ListenableWorker.Result> future) {
        return future.set(ListenableWorker.Result.failure());
    }

    private static final boolean setMet(SettableFuture<ListenableWorker.Result> future) {
        return future.set(ListenableWorker.Result.retry());
    }
}
