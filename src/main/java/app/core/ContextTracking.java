/*
 * Brings API tracking, dispatching and host flushing together in one interface. From it,
 * createTracker builds a ContextTracker whose track method returns as soon as the action is handed
 * to the dispatcher, before the graph sees the event.
 */
package app.core;

import app.events.DeliveryMode;
import com.permutive.android.EventProperties;
import com.permutive.android.event.api.model.ClientInfo;
import events.ContextTracker;
import kotlin.jvm.internal.Intrinsics;

public interface ContextTracking extends ApiTracking, Dispatchable, Host {
    final class ContextTrackingKt {
        /**
         * Returns a ContextTracker whose track calls, like EventTrackerKt.createTracker's, are
         * dispatched and reach the graph's event tracker after a flush.
         */
        public static ContextTracker createTracker(final ContextTracking contextTracking) {
            Intrinsics.checkNotNullParameter(contextTracking, "this");
            // Each call returns a new anonymous tracker that keeps only the contextTracking
            // reference and no state of its own.
            return new ContextTracker() {
                @Override
                public void track(final String eventName, final EventProperties properties, final ClientInfo clientInfo,
                                  final String viewId, final DeliveryMode deliveryMode) {
                    contextTracking.dispatch(graph -> {
                        contextTracking.flush();
                        graph.getEventTracker().track(eventName, properties, clientInfo, viewId, deliveryMode);
                        return null;
                    });
                }
            };
        }
    }
}
