/*
 * Host-side interface for media tracking. It supplies the event tracker, client context, logger,
 * context recorder and config provider that a MediaTracker's PageTimer needs, plus the event sink
 * where timers are registered. createMediaTracker builds the tracker inside trackApiCall under
 * CREATE_MEDIA_TRACKER. The constructor's work of registering a timer, logging and flushing
 * therefore happens inside the call passed to the metric sink.
 */
package app.core;

import android.net.Uri;
import com.permutive.android.EventProperties;
import config.ConfigProvider;
import context.ClientContext;
import context.ClientContextRecorder;
import app.events.TrackingSession;
import logging.Logger;
import metrics.ApiName;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public interface MediaTracking extends Dispatchable, ApiTracking, Host, EventSink {
    EventTracker getEventTracker();

    ClientContext getClientContextProvider();

    Logger getAnalytics();

    ClientContextRecorder getClientInfoTracker();

    ConfigProvider getRecorder();

    final class MediaTrackingKt {

        public static MediaTracker createMediaTracker(final MediaTracking mediaTracking, final long duration,
                                                         final EventProperties properties,
                                                         final String name, final Uri uri,
                                                         final Uri secondUri) {
            Intrinsics.checkNotNullParameter(mediaTracking, "this");
            // Local factory capturing all arguments; only mediaTracking is null-checked here, and
            // name, the URIs and properties pass through unchecked.
            final class MediaTrackerFactory extends Lambda<MediaTracker> implements Function0<MediaTracker> {
                MediaTrackerFactory() {
                    super(0);
                }

                @Override
                public final MediaTracker invoke() {
                    return new MediaTracker(mediaTracking, name, uri, secondUri, properties, duration);
                }
            }
            // The MediaTracker comes back as whatever the sink returns from the factory call.
            return mediaTracking.trackApiCall(ApiName.CREATE_MEDIA_TRACKER, new MediaTrackerFactory());
        }

        public static void dispatch(final MediaTracking mediaTracking, final Function1<? super DependencyGraph, Unit> func) {
            Intrinsics.checkNotNullParameter(mediaTracking, "this");
            Intrinsics.checkNotNullParameter(func, "func");
            Dispatchable.DispatchableKt.dispatch(mediaTracking, func);
        }

        public static void flush(final MediaTracking mediaTracking) {
            Intrinsics.checkNotNullParameter(mediaTracking, "this");
            Host.HostKt.flush(mediaTracking);
        }


        /**
         * Like dispatch and flush above, this only forwards to the shared helper for this host.
         */
        public static <T> T callApi(final MediaTracking mediaTracking, final ApiName receiver, final Function0<? extends T> func) {
            Intrinsics.checkNotNullParameter(mediaTracking, "this");
            Intrinsics.checkNotNullParameter(receiver, "receiver");
            Intrinsics.checkNotNullParameter(func, "func");
            return ApiTracking.ApiTrackingKt.callApi(mediaTracking, receiver, func);
        }
    }
}
