/*
 * Call body that sends a stored telemetry request through a TelemetryServiceClient's service.
 */
package telemetry;

import android.os.RemoteException;

import b9.h_2;

import c9.s_2;

import y9.k_2;

public final class TelemetryCallback implements h_2 {
    public final s_2 request;

    public TelemetryCallback(s_2 request) {
        this.request = request;
    }

    @Override
    public final void accept(Object client, Object completion) throws RemoteException {
        TelemetryServiceClient telemetryServiceClient = (TelemetryServiceClient) client;
        k_2 completionSource = (k_2) completion;
        telemetryServiceClient.getService().logTelemetry(this.request);
        // Reached only when logTelemetry returns normally; a RemoteException leaves accept before
        // c is called.
        completionSource.c(null);
    }
}
