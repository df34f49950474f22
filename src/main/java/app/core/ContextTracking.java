package app.core;

import events.ContextTracker;

public interface ContextTracking extends ApiTracking, Dispatchable, Host {
    final class ContextTrackingKt {
        /**
         * Returns a ContextTracker that overrides nothing, so only the interface's own members
         * apply.
         */
        public static ContextTracker createTracker(final ContextTracking contextTracking) {
            hh.k_2.f(contextTracking, "this");
            return new ContextTracker() {
            };
        }
    }
}
