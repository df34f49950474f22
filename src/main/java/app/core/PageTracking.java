/*
 * Implements the ClientContextRecorder setters by handing each value to the WebTracking instance,
 * so page details set here end up as actions dispatched against the dependency graph. Referrer,
 * title and URL changes each run inside trackApiCall under their own ApiName, wrapped in a local
 * Function0. Content id is the exception: it goes straight to WebTracking without a metric call.
 */
package app.core;

import android.net.Uri;
import context.ClientContextRecorder;
import metrics.ApiName;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public interface PageTracking extends ClientContextRecorder, ApiTracking {
    WebTracking getWebTracking();

    /**
     * Each default forwards to the static helper of the same name, so changing a setter's
     * behaviour means overriding these methods.
     */
    @Override default void setUrl(Uri url) { PageTrackingKt.setUrl(this, url); }
    @Override default void setReferrer(Uri referrer) { PageTrackingKt.setReferrer(this, referrer); }
    @Override default void setTitle(String title) { PageTrackingKt.setTitle(this, title); }
    @Override default void setContentId(String contentId) { PageTrackingKt.setContentId(this, contentId); }

    final class PageTrackingKt {
        public static void setReferrer(final PageTracking pageTracking, final Uri referrer) {
            Intrinsics.checkNotNullParameter(pageTracking, "this");
            // The local class captures pageTracking and referrer. Its invoke returns Unit after
            // forwarding, so the work passed to the sink is only the WebTracking call, which
            // itself only dispatches.
            final class SetReferrerCall extends Lambda implements Function0 {
                SetReferrerCall() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    this.call();
                    return Unit.INSTANCE;
                }

                public final void call() {
                    pageTracking.getWebTracking().setReferrer(referrer);
                }
            }
            // A null referrer is not checked here and is passed on as given.
            pageTracking.trackApiCall(ApiName.SET_REFERRER, new SetReferrerCall());
        }

        public static void setTitle(final PageTracking pageTracking, final String title) {
            Intrinsics.checkNotNullParameter(pageTracking, "this");
            final class SetTitleCall extends Lambda implements Function0 {
                SetTitleCall() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    this.call();
                    return Unit.INSTANCE;
                }

                public final void call() {
                    pageTracking.getWebTracking().setTitle(title);
                }
            }
            pageTracking.trackApiCall(ApiName.SET_TITLE, new SetTitleCall());
        }

        public static void setUrl(final PageTracking pageTracking, final Uri url) {
            Intrinsics.checkNotNullParameter(pageTracking, "this");
            final class SetUrlCall extends Lambda implements Function0 {
                SetUrlCall() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    this.call();
                    return Unit.INSTANCE;
                }

                public final void call() {
                    pageTracking.getWebTracking().setUrl(url);
                }
            }
            pageTracking.trackApiCall(ApiName.SET_URL, new SetUrlCall());
        }

        public static void setContentId(final PageTracking pageTracking, final String contentId) {
            Intrinsics.checkNotNullParameter(pageTracking, "this");
            // Unlike the other three setters, this call is not wrapped in trackApiCall, so it
            // reaches WebTracking directly on the caller's thread.
            pageTracking.getWebTracking().setContentId(contentId);
        }


        /**
         * Forwards to ApiTracking.ApiTrackingKt.callApi; the trackApiCall default already does the
         * same.
         */
        public static <T> T callApi(final PageTracking pageTracking, final ApiName receiver, final Function0<? extends T> func) {
            Intrinsics.checkNotNullParameter(pageTracking, "this");
            Intrinsics.checkNotNullParameter(receiver, "receiver");
            Intrinsics.checkNotNullParameter(func, "func");
            return ApiTracking.ApiTrackingKt.callApi(pageTracking, receiver, func);
        }
    }
}
