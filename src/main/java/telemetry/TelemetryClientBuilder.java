/*
 * Builder whose d constructs a TelemetryServiceClient from the context, looper, settings,
 * callbacks and failure listener, casting options to v_2.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import b9.g_2;

import c9.v_2;

final class TelemetryClientBuilder extends a9.a_2.a_3 {
    @Override
    public final a9.a_2.f_2 d(Context context, Looper looper, c9.d_2 settings, Object options, b9.c_2 callbacks, g_2 failureListener) {
        return new TelemetryServiceClient(context, looper, settings, (v_2) options, callbacks, failureListener);
    }
}
