/*
 * Work passed to the metric sink by MediaTracker.stop under STOP_MEDIA_TRACKER. It logs a stopped
 * message naming the media id, then dispatches a StopMediaTrackerAction, so the timer stops only
 * when the dispatcher runs that action.
 */
package app.core;

import logging.Logger;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class StopMediaTrackerCall extends Lambda implements Function0 {
    final MediaTracking mediaTracking;
    final MediaTracker mediaTracker;

    StopMediaTrackerCall(MediaTracking mediaTracking, MediaTracker mediaTracker) {
        super(0);
        this.mediaTracking = mediaTracking;
        this.mediaTracker = mediaTracker;
    }

    @Override
    public Object invoke() {
        this.stopTracker();
        return Unit.INSTANCE;
    }

    public final void stopTracker() {
        Logger.DefaultImpls.info$default(this.mediaTracking.getAnalytics(), null, new VideoStoppedMessage(this.mediaTracker), 1, null);
        this.mediaTracking.dispatch(new StopMediaTrackerAction(this.mediaTracking, this.mediaTracker));
    }
}
