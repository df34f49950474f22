package app.core;

import logging.Logger;

final class StopMediaTrackerCall extends hh.l_2 implements gh.a_2 {
    final MediaTracking mediaTracking;
    final MediaTracker mediaTracker;

    StopMediaTrackerCall(MediaTracking mediaTracking, MediaTracker mediaTracker) {
        super(0);
        this.mediaTracking = mediaTracking;
        this.mediaTracker = mediaTracker;
    }

    @Override
    public Object a() {
        this.stopTracker();
        return ug.x_2.a;
    }

    /**
     * The stop message is logged at once, but the timer stops only when the dispatcher runs the
     * queued StopMediaTrackerAction.
     */
    public final void stopTracker() {
        Logger.DefaultImpls.info$default(this.mediaTracking.getAnalytics(), null, new VideoStoppedMessage(this.mediaTracker), 1, null);
        this.mediaTracking.dispatch(new StopMediaTrackerAction(this.mediaTracking, this.mediaTracker));
    }
}
