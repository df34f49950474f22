/*
 * Dispatched action that ends a media session: run with the dependency graph, it flushes the host,
 * stops the tracker's PageTimer and removes that timer from the host's event sink.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class StopMediaTrackerAction extends Lambda implements Function1 {
    final MediaTracking mediaTracking;
    final MediaTracker mediaTracker;

    StopMediaTrackerAction(MediaTracking mediaTracking, MediaTracker mediaTracker) {
        super(1);
        this.mediaTracking = mediaTracking;
        this.mediaTracker = mediaTracker;
    }

    public final void stopMedia(DependencyGraph it) {
        Intrinsics.checkNotNullParameter(it, "it");
        mediaTracking.flush();
        // The timer is stopped before it is removed from the sink.
        MediaTracker.getEvent(mediaTracker).stop();
        mediaTracking.removeEvent(MediaTracker.getEvent(mediaTracker));
    }

    @Override
    public Object invoke(Object p1) {
        stopMedia((DependencyGraph) p1);
        return Unit.INSTANCE;
    }
}
