/*
 * The contract for background work the engine keeps subscribed beside itself.
 */
package identity.alias;

import io.reactivex.Completable;

/**
 * A worker the engine runs beside itself for as long as the engine runs.
 */
public interface QueryStateSync {
    Completable publish();
}
