/*
 * Turns ClientContextRecorder setter calls into actions on the dependency graph. Each setter
 * builds a local one-argument action that captures the value and dispatches it. When the
 * dispatcher runs the action, it flushes the host (except for content id) and then calls the same
 * setter on the graph's own ClientContextRecorder. Calls therefore return before the graph sees
 * the value, and values reach it in whatever order the dispatcher runs the actions.
 */
package app.core;

import android.net.Uri;
import context.ClientContextRecorder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public interface WebTracking extends ClientContextRecorder, Dispatchable, Host {
    /**
     * Unless overridden, each setter only dispatches; nothing is written until the dispatched
     * action runs.
     */
    @Override
    default void setUrl(Uri url) { WebTrackingKt.setUrl(this, url); }

    @Override
    default void setReferrer(Uri referrer) { WebTrackingKt.setReferrer(this, referrer); }

    @Override
    default void setTitle(String title) { WebTrackingKt.setTitle(this, title); }

    @Override
    default void setContentId(String contentId) { WebTrackingKt.setContentId(this, contentId); }

    final class WebTrackingKt {
        public static void dispatch(final WebTracking webTracking, final Function1<? super DependencyGraph, Unit> func) {
            Intrinsics.checkNotNullParameter(webTracking, "this");
            Intrinsics.checkNotNullParameter(func, "func");
            Dispatchable.DispatchableKt.dispatch(webTracking, func);
        }

        public static void setReferrer(final WebTracking webTracking, final Uri referrer) {
            Intrinsics.checkNotNullParameter(webTracking, "this");
            // Local class capturing webTracking and referrer; its invoke casts the argument to
            // DependencyGraph and returns Unit, matching the Function1 the dispatcher expects.
            final class ReferrerAction extends Lambda implements Function1 {
                ReferrerAction() {
                    super(1);
                }

                
                public final void setReferrer(final DependencyGraph it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    // The host is flushed before the graph's recorder is updated; the same order
                    // holds for title and URL.
                    webTracking.flush();
                    // A null referrer is passed to the graph's recorder as given; only the graph
                    // argument is null-checked.
                    it.getClientContextRecorder().setReferrer(referrer);
                }

                @Override
                public Object invoke(Object p1) {
                    this.setReferrer((DependencyGraph) p1);
                    return Unit.INSTANCE;
                }
            }
            // Returns right after dispatch; the value is applied when the dispatcher runs the
            // action.
            webTracking.dispatch(new ReferrerAction());
        }

        public static void setTitle(final WebTracking webTracking, final String title) {
            Intrinsics.checkNotNullParameter(webTracking, "this");
            final class TitleAction extends Lambda implements Function1 {
                TitleAction() {
                    super(1);
                }

                public final void setTitle(final DependencyGraph it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    webTracking.flush();
                    it.getClientContextRecorder().setTitle(title);
                }

                @Override
                public Object invoke(Object p1) {
                    this.setTitle((DependencyGraph) p1);
                    return Unit.INSTANCE;
                }
            }
            // Title follows the same capture, dispatch, flush and set sequence as referrer.
            webTracking.dispatch(new TitleAction());
        }

        public static void setUrl(final WebTracking webTracking, final Uri url) {
            Intrinsics.checkNotNullParameter(webTracking, "this");
            final class UrlAction extends Lambda implements Function1 {
                UrlAction() {
                    super(1);
                }

                public final void setUrl(final DependencyGraph it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    webTracking.flush();
                    it.getClientContextRecorder().setUrl(url);
                }

                @Override
                public Object invoke(Object p1) {
                    this.setUrl((DependencyGraph) p1);
                    return Unit.INSTANCE;
                }
            }
            // URL follows the same sequence; each call dispatches its own action, even for a
            // repeated value.
            webTracking.dispatch(new UrlAction());
        }

        public static void setContentId(final WebTracking webTracking, final String contentId) {
            Intrinsics.checkNotNullParameter(webTracking, "this");
            final class ContentIdAction extends Lambda implements Function1 {
                ContentIdAction() {
                    super(1);
                }
                
                public final void setContentId(final DependencyGraph it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    // Unlike the other three actions, this one does not flush the host before
                    // updating the graph's recorder.
                    it.getClientContextRecorder().setContentId(contentId);
                }

                @Override
                public Object invoke(Object p1) {
                    this.setContentId((DependencyGraph) p1);
                    return Unit.INSTANCE;
                }
            }
            webTracking.dispatch(new ContentIdAction());
        }

        /**
         * Resumes the host's delegate via Host.HostKt.flush; the actions above call the instance
         * flush, which reaches the same helper unless overridden.
         */
        public static void flush(final WebTracking webTracking) {
            Intrinsics.checkNotNullParameter(webTracking, "this");
            Host.HostKt.flush(webTracking);
        }
    }
}
