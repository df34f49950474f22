/*
 * Builds the event trackers that callers use. createTracker returns a tracker that checks its
 * arguments and turns each event into an EventTrackAction, which is dispatched to run later
 * against the dependency graph. createClientContextTracker wraps that tracker, filling in missing
 * client info and view id from a ClientContext and dropping events once closed. The dispatch and
 * flushPending helpers only forward to Dispatchable and Host.
 */
package app.core;

import com.permutive.android.EventProperties;
import com.permutive.android.event.api.model.ClientInfo;
import context.ClientContext;
import events.ClientContextTracker;
import app.events.DeliveryMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public interface EventTracker extends Dispatchable, ApiTracking, Host {
    /**
     * A new tracker object is built on each call; it holds no state besides this host, so
     * instances behave alike.
     */
    default app.events.EventTracker getTracker() { return EventTrackerKt.createTracker(this); }

    final class EventTrackerKt {
        public static app.events.EventTracker createTracker(final EventTracker eventTracker) {
            Intrinsics.checkNotNullParameter(eventTracker, "this");
            return new app.events.EventTracker() {
                /**
                 * Tracks an event.
                 *
                 * @param eventName  Name of the event.
                 * @param properties Properties to be tracked with the event.
                 * @param eventType  The type of the event to track.
                 */
                @Override
                public void track(
                        final String eventName,
                        final EventProperties properties,
                        final ClientInfo clientInfo,
                        final String sessionId,
                        final DeliveryMode eventType
                ) {
                    Intrinsics.checkNotNullParameter(eventName, "eventName");
                    Intrinsics.checkNotNullParameter(clientInfo, "clientInfo");
                    Intrinsics.checkNotNullParameter(eventType, "eventType");
                    // Nothing reaches the graph here: the values are captured now and tracked when
                    // the dispatcher runs the action, after a flush. properties and sessionId may
                    // be null, since they are not checked.
                    eventTracker.dispatch(new EventTrackAction(eventTracker, eventName, properties, clientInfo, sessionId, eventType));
                }
            };
        }


        /**
         * The returned tracker hands its events to the host's tracker, with the client context's
         * info and view id where the caller gives none; once closed it tracks nothing more.
         */
        public static ClientContextTracker createClientContextTracker(final EventTracker eventTracker, final ClientContext clientContextProvider) {
            Intrinsics.checkNotNullParameter(eventTracker, "this");
            Intrinsics.checkNotNullParameter(clientContextProvider, "clientContextProvider");
            return new ClientContextTracker() {
                // volatile, so a close on one thread is seen by track calls on other threads; a
                // track call already past the check still goes through.
                private volatile boolean closed;

                @Override
                public void track(final String eventName, final EventProperties properties, final ClientInfo clientInfo,
                                  final String viewId, final DeliveryMode deliveryMode) {
                    if (!closed) {
                        // getTracker builds a fresh dispatching tracker for every event. The
                        // provider values are read at track time, so a null viewId becomes
                        // whatever contextId() returns at that moment.
                        eventTracker.getTracker().track(eventName, properties,
                                clientInfo != null ? clientInfo : clientContextProvider.info(),
                                viewId != null ? viewId : clientContextProvider.contextId(), deliveryMode);
                    }
                }

                @Override
                public void close() {
                    closed = true;
                }
            };
        }

        public static void dispatch(final EventTracker eventTracker, final Function1<? super DependencyGraph, Unit> func) {
            Intrinsics.checkNotNullParameter(eventTracker, "this");
            Intrinsics.checkNotNullParameter(func, "func");
            Dispatchable.DispatchableKt.dispatch(eventTracker, func);
        }

        public static void flushPending(final EventTracker eventTracker) {
            Intrinsics.checkNotNullParameter(eventTracker, "this");
            Host.HostKt.flush(eventTracker);
        }
    }
}
