/*
 * The contract for connectivity status. ErrorPublisher treats any status other than NOT_CONNECTED
 * as online.
 */
package network;

import io.reactivex.Observable;

/**
 * The device's network connectivity.
 */
public interface NetworkConnectivityProvider {
    /**
     * Emits the current status at once, then every change.
     */
    Observable<Status> networkStatus();

    enum Status {
        CONNECTED,
        NOT_CONNECTED
    }
}
