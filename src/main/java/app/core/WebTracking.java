package app.core;

import android.net.Uri;
import context.ClientContextRecorder;

/**
 * Each setter becomes an action that is dispatched, so the graph's client context recorder changes
 * only when the dispatcher runs that action.
 */
public interface WebTracking extends ClientContextRecorder, Dispatchable, Host {
    @Override
    default void setUrl(Uri url) { WebTrackingKt.setUrl(this, url); }

    @Override
    default void setReferrer(Uri referrer) { WebTrackingKt.setReferrer(this, referrer); }

    @Override
    default void setTitle(String title) { WebTrackingKt.setTitle(this, title); }

    @Override
    default void setContentId(String contentId) { WebTrackingKt.setContentId(this, contentId); }

    final class WebTrackingKt {
        /**
         * Goes through the shared Dispatchable path.
         */
        public static void dispatch(final WebTracking webTracking, final gh.l_2<? super DependencyGraph, ug.x_2> func) {
            hh.k_2.f(webTracking, "this");
            hh.k_2.f(func, "func");
            Dispatchable.DispatchableKt.dispatch(webTracking, func);
        }

        /**
         * Referrer, title and URL actions all flush the host before writing to the recorder, so
         * pending work is handled before the context changes.
         */
        public static void setReferrer(final WebTracking b, final Uri referrer) {
            hh.k_2.f(b, "this");
            final class ReferrerAction extends hh.l_2 implements gh.l_2 {
                ReferrerAction() {
                    super(1);
                }

                
                public final void setReferrer(final DependencyGraph it) {
                    hh.k_2.f(it, "it");
                    b.flush();
                    it.getClientContextRecorder().setReferrer(referrer);
                }

                @Override
                public Object invoke(Object p1) {
                    this.setReferrer((DependencyGraph) p1);
                    return ug.x_2.a;
                }
            }
            b.dispatch(new ReferrerAction());
        }

        /**
         * Same flush-then-write order as the referrer.
         */
        public static void setTitle(final WebTracking b, final String title) {
            hh.k_2.f(b, "this");
            final class TitleAction extends hh.l_2 implements gh.l_2 {
                TitleAction() {
                    super(1);
                }

                public final void setTitle(final DependencyGraph it) {
                    hh.k_2.f(it, "it");
                    b.flush();
                    it.getClientContextRecorder().setTitle(title);
                }

                @Override
                public Object invoke(Object p1) {
                    this.setTitle((DependencyGraph) p1);
                    return ug.x_2.a;
                }
            }
            b.dispatch(new TitleAction());
        }

        /**
         * Same flush-then-write order as the referrer.
         */
        public static void setUrl(final WebTracking b, final Uri url) {
            hh.k_2.f(b, "this");
            final class UrlAction extends hh.l_2 implements gh.l_2 {
                UrlAction() {
                    super(1);
                }

                public final void setUrl(final DependencyGraph it) {
                    hh.k_2.f(it, "it");
                    b.flush();
                    it.getClientContextRecorder().setUrl(url);
                }

                @Override
                public Object invoke(Object p1) {
                    this.setUrl((DependencyGraph) p1);
                    return ug.x_2.a;
                }
            }
            b.dispatch(new UrlAction());
        }

        /**
         * The content id is dispatched like the others but written without a flush beforehand.
         */
        public static void setContentId(final WebTracking webTracking, final String contentId) {
            hh.k_2.f(webTracking, "this");
            final class ContentIdAction extends hh.l_2 implements gh.l_2 {
                ContentIdAction() {
                    super(1);
                }
                
                public final void setContentId(final DependencyGraph it) {
                    hh.k_2.f(it, "it");
                    it.getClientContextRecorder().setContentId(contentId);
                }

                @Override
                public Object invoke(Object p1) {
                    this.setContentId((DependencyGraph) p1);
                    return ug.x_2.a;
                }
            }
            webTracking.dispatch(new ContentIdAction());
        }

        /**
         * Flushes through the host delegate.
         */
        public static void flush(final WebTracking webTracking) {
            hh.k_2.f(webTracking, "this");
            Host.HostKt.flush(webTracking);
        }
    }
}
