package app.core;

import android.net.Uri;
import com.permutive.android.EventProperties;
import config.ConfigProvider;
import context.ClientContext;
import context.ClientContextRecorder;
import app.events2.TrackingSession;
import logging.Logger;
import metrics.ApiName;

/**
 * Supplies what MediaTracker needs: the event tracker, client context, logger and config, plus the
 * sink its session is registered in.
 */
public interface MediaTracking extends Dispatchable, ApiTracking, Host, EventSink {
    EventTracker getEventTracker();

    ClientContext getClientContextProvider();

    Logger getAnalytics();

    ClientContextRecorder getClientInfoTracker();

    ConfigProvider getRecorder();

    final class MediaTrackingKt {

        /**
         * The tracker is built by the factory passed to trackApiCall under CREATE_MEDIA_TRACKER,
         * so its constructor work (registration, logging, flush) runs as part of that call.
         */
        public static MediaTracker createMediaTracker(final MediaTracking mediaTracking, final long duration,
                                                         final EventProperties properties,
                                                         final String name, final Uri uri,
                                                         final Uri secondUri) {
            hh.k_2.f(mediaTracking, "this");
            final class MediaTrackerFactory extends hh.l_2<MediaTracker> implements gh.a_2<MediaTracker> {
                MediaTrackerFactory() {
                    super(0);
                }

                @Override
                public final MediaTracker a() {
                    return new MediaTracker(mediaTracking, name, uri, secondUri, properties, duration);
                }
            }
            return mediaTracking.trackApiCall(ApiName.CREATE_MEDIA_TRACKER, new MediaTrackerFactory());
        }

        /**
         * Goes through the shared Dispatchable path.
         */
        public static void dispatch(final MediaTracking mediaTracking, final gh.l_2<? super DependencyGraph, ug.x_2> func) {
            hh.k_2.f(mediaTracking, "this");
            hh.k_2.f(func, "func");
            Dispatchable.DispatchableKt.dispatch(mediaTracking, func);
        }

        /**
         * Flushes through the host delegate.
         */
        public static void flush(final MediaTracking mediaTracking) {
            hh.k_2.f(mediaTracking, "this");
            Host.HostKt.flush(mediaTracking);
        }


        /**
         * Forwards to the shared ApiTracking helper.
         */
        public static <T> T callApi(final MediaTracking mediaTracking, final ApiName receiver, final gh.a_2<? extends T> func) {
            hh.k_2.f(mediaTracking, "this");
            hh.k_2.f(receiver, "receiver");
            hh.k_2.f(func, "func");
            return ApiTracking.ApiTrackingKt.callApi(mediaTracking, receiver, func);
        }
    }
}
