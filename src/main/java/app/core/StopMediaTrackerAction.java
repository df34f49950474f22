package app.core;

final class StopMediaTrackerAction extends hh.l_2 implements gh.l_2 {
    final MediaTracking mediaTracking;
    final MediaTracker mediaTracker;

    StopMediaTrackerAction(MediaTracking mediaTracking, MediaTracker mediaTracker) {
        super(1);
        this.mediaTracking = mediaTracking;
        this.mediaTracker = mediaTracker;
    }

    public final void stopMedia(DependencyGraph it) {
        hh.k_2.f(it, "it");
        // Order is flush, then stop the PageTimer, then remove the tracker from the sink. The
        // graph is not used beyond its argument check.
        mediaTracking.flush();
        MediaTracker.getEvent(mediaTracker).stop();
        mediaTracking.removeEvent(MediaTracker.getEvent(mediaTracker));
    }

    @Override
    public Object invoke(Object p1) {
        stopMedia((DependencyGraph) p1);
        return ug.x_2.a;
    }
}
