/*
 * Every client, whatever it is constructed with, returns the same static TelemetryService.
 * Everything logged through any client of the process therefore lands in one list.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import c9.v_2;

/**
 * The client of the telemetry service. Every client connects to the one service of the process.
 */
public class TelemetryServiceClient implements a9.a_2.f_2 {
    private static final TelemetryService SERVICE = new TelemetryService();

    public TelemetryServiceClient(Context context, Looper looper, c9.d_2 settings, v_2 options,
            b9.c_2 callbacks, b9.g_2 failureListener) {
    }

    /** The connected service. */
    public TelemetryService getService() {
        return SERVICE;
    }
}
