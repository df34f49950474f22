/*
 * Client that sends telemetry data. A static block builds one API descriptor from a name,
 * TelemetryClientBuilder and a key, and each instance hands that descriptor to its superclass
 * constructor. Method a wraps the data in a TelemetryCallback, configures a call builder and
 * submits the built call through d.
 */
package telemetry;

import android.content.Context;

import c9.s_2;
import c9.u_2;
import c9.v_2;

import com.google.android.gms.common.api.internal.f_2;

import y9.j_2;

public final class TelemetryClient extends a9.e_2<v_2> implements u_2 {
    public static final int API_VERSION = 0;
    private static final a9.a_2.g_2<TelemetryServiceClient> CLIENT_KEY;
    private static final a9.a_2.a_3<TelemetryServiceClient, v_2> CLIENT_BUILDER;
    private static final a9.a_2<v_2> TELEMETRY_API;

    static {
        // The key is created first so that the same object is both kept in CLIENT_KEY and given to
        // the API descriptor.
        a9.a_2.g_2<TelemetryServiceClient> clientKey = new a9.a_2.g_2<>();
        CLIENT_KEY = clientKey;
        TelemetryClientBuilder telemetryClientBuilder = new TelemetryClientBuilder();
        CLIENT_BUILDER = telemetryClientBuilder;
        TELEMETRY_API = new a9.a_2<>("ClientTelemetry.API", telemetryClientBuilder, clientKey);
    }

    public TelemetryClient(Context context, v_2 options) {
        super(context, TELEMETRY_API, options, a9.e_2.a_2.c);
    }

    @Override
    public final j_2<Void> a(s_2 data) {
        f_2.a_2 callBuilder = f_2.a();
        callBuilder.d(n9.d_2.a);
        callBuilder.c(false);
        callBuilder.b(new TelemetryCallback(data));
        return d(callBuilder.a());
    }
}
