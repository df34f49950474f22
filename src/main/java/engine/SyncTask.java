/*
 * Query-state stream plus a run step that returns a Completable.
 */
package engine;

import io.reactivex.Completable;

public interface SyncTask extends QueryStateSource {
    Completable run();
}
