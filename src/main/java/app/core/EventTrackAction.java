/*
 * Dispatched action created by each track call of EventTrackerKt.createTracker's tracker. It
 * captures the event name, properties, client info, id string and delivery mode at call time. When
 * the dispatcher runs it with the dependency graph, it flushes the host and then passes those
 * values unchanged to the graph's event tracker.
 */
package app.core;

import com.permutive.android.EventProperties;
import com.permutive.android.event.api.model.ClientInfo;
import app.events.DeliveryMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class EventTrackAction extends Lambda implements Function1 {
    final EventTracker eventTracker;
    final String eventName;
    final EventProperties properties;
    final ClientInfo clientInfo;
    final String sessionId;
    final DeliveryMode eventType;

    EventTrackAction(
            EventTracker eventTracker,
            String eventName,
            EventProperties properties,
            ClientInfo clientInfo,
            String sessionId,
            DeliveryMode eventType) {
        super(1);
        this.eventTracker = eventTracker;
        this.eventName = eventName;
        this.properties = properties;
        this.clientInfo = clientInfo;
        this.sessionId = sessionId;
        this.eventType = eventType;
    }

    public final void trackEvent(final DependencyGraph it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Flush comes before tracking, so the host's delegate is resumed first.
        this.eventTracker.flush();
        it.getEventTracker().track(eventName, properties, clientInfo, sessionId, eventType);
    }

    @Override
    public Object invoke(Object p1) {
        this.trackEvent((DependencyGraph) p1);
        return Unit.INSTANCE;
    }
}
