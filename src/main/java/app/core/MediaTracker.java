/*
 * A media tracking session. Its constructor gives the session a random id and builds a PageTimer
 * from the host's client info, context, event tracker and config provider and the video event
 * names. It registers that timer with the host's event sink, then logs the view event and flushes.
 * stop does not stop the timer directly: it goes through the API metric sink and, via
 * StopMediaTrackerCall, dispatches an action that later stops and unregisters the timer.
 */
package app.core;

import android.net.Uri;
import com.permutive.android.EventProperties;
import app.events.PageTimer;
import app.events.TrackingSession;
import app.events.ViewId;
import java.util.UUID;
import logging.Logger;
import metrics.ApiName;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class MediaTracker implements TrackingSession {
    final MediaTracking mediaTracking;
    final String name;
    final Uri uri;
    final Uri secondUri;
    final EventProperties properties;
    final long duration;
    private final String mediaId;
    private final PageTimer event;

    MediaTracker(
            MediaTracking mediaTracking,
            String name,
            Uri uri,
            Uri secondUri,
            EventProperties properties,
            long duration) {
        // Clock for the timer, reading System.currentTimeMillis on each call rather than a fixed
        // start time.
        final class TimeProvider extends FunctionReferenceImpl implements Function0 {
            TimeProvider() {
                super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
            }

            @Override
            public final Long invoke() {
                return System.currentTimeMillis();
            }
        }
        this.mediaTracking = mediaTracking;
        this.name = name;
        this.uri = uri;
        this.secondUri = secondUri;
        this.properties = properties;
        this.duration = duration;
        final String uuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(uuid, "randomUUID().toString()");
        // A random UUID string, checked by ViewId.checkValue, becomes the id shared by the timer
        // and the log messages.
        mediaId = ViewId.checkValue(uuid);
        final PageTimer pageTimer = new PageTimer(this.mediaId,
                this.mediaTracking.getClientInfoTracker(),
                this.mediaTracking.getClientContextProvider(),
                this.name,
                this.uri, this.secondUri,
                this.mediaTracking.getEventTracker().getTracker(),
                this.mediaTracking.getRecorder(),
                500L,
                this.properties,
                "CTVVideoview",
                "CTVVideoEngagement",
                "CTVVideoCompletion",
                this.duration,
                new TimeProvider(),
                app.events.EngagementFactory.getEngagementFactory());
        // Registration happens during construction, before the event field is assigned, so the
        // sink holds the timer as soon as the tracker exists.
        mediaTracking.addEvent(pageTimer);
        this.logEvent(mediaId, "CTVVideoview", properties);
        event = pageTimer;
    }

    public static final PageTimer getEvent(final MediaTracker mediaTracker) {
        return mediaTracker.event;
    }

    public static final String getMediaId(final MediaTracker mediaTracker) {
        return mediaTracker.mediaId;
    }

    private final void logEvent(final String mediaId, final String name, final EventProperties properties) {
        // The message object is passed to the logger, so its text is built only if the logger
        // invokes it; after that the host is flushed.
        Logger.DefaultImpls.info$default(this.mediaTracking.getAnalytics(), null, new VideoEventMessage(mediaId, name, properties), 1, null);
        this.mediaTracking.flush();
    }

    @Override
    public void stop() {
        // Returns once the call goes through the sink; the timer is stopped when the dispatched
        // action runs.
        this.mediaTracking.getApiTracker().trackApiCall(ApiName.STOP_MEDIA_TRACKER, new StopMediaTrackerCall(this.mediaTracking, this));
    }
}
