/*
 * Routes a public API call through a metric sink: trackApiCall hands the API name and the work to
 * the sink from getApiTracker, and that sink's result goes back to the caller.
 */
package app.core;

import metrics.ApiName;
import metrics.MetricSink;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public interface ApiTracking {

    default <T> T trackApiCall(ApiName receiver, Function0<? extends T> func) { return ApiTrackingKt.callApi(this, receiver, func); }

    MetricSink getApiTracker();

    final class ApiTrackingKt {

        public static <T> T callApi(final ApiTracking apiTracking, final ApiName receiver, final Function0<? extends T> func) {
            Intrinsics.checkNotNullParameter(apiTracking, "this");
            Intrinsics.checkNotNullParameter(receiver, "receiver");
            Intrinsics.checkNotNullParameter(func, "func");
            // Whatever the sink returns is passed back unchanged; this helper adds no handling of
            // its own.
            return apiTracking.getApiTracker().trackApiCall(receiver, func);
        }
    }
}
