package app.core;

import metrics.ApiName;
import metrics.MetricSink;

public interface ApiTracking {

    default <T> T trackApiCall(ApiName receiver, gh.a_2<? extends T> func) { return ApiTrackingKt.callApi(this, receiver, func); }

    MetricSink getApiTracker();

    final class ApiTrackingKt {

        /**
         * Routes the call through the MetricSink from getApiTracker, which records it under the
         * given ApiName and returns the result of func.
         */
        public static <T> T callApi(final ApiTracking apiTracking, final ApiName receiver, final gh.a_2<? extends T> func) {
            hh.k_2.f(apiTracking, "this");
            hh.k_2.f(receiver, "receiver");
            hh.k_2.f(func, "func");
            return apiTracking.getApiTracker().trackApiCall(receiver, func);
        }
    }
}
