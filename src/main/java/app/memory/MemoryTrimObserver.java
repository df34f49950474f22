/*
 * Forwards each trim-memory level that Android reports to the Application into an AppStateTracker,
 * but only while the Completable from observeTrimMemory is subscribed. Configuration and
 * low-memory callbacks are ignored.
 */
package app.memory;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import io.reactivex.Completable;

/**
 * Helper class for observing memory trimming at an application level.
 */
public final class MemoryTrimObserver {

    private final Application application;

    private final AppStateTracker stateTracker;

    /**
     * A single callbacks instance is kept so the unregister call on disposal removes exactly the
     * object that subscribing registered.
     */
    private final ComponentCallbacks2 callbacks = new ComponentCallbacks2() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // do nothing
        }

        @Override
        public void onLowMemory() {
            // do nothing
        }

        @Override
        public void onTrimMemory(int level) {
            stateTracker.reportTrimLevel(level);
        }
    };

    public MemoryTrimObserver(Application application, AppStateTracker applicationStateTracker) {
        this.application = application;
        this.stateTracker = applicationStateTracker;
    }

    public Completable observeTrimMemory() {
        // The Completable never completes or errors by itself, so the callbacks stay registered
        // until the subscriber disposes.
        return Completable.create(it -> {
            application.registerComponentCallbacks(callbacks);
            it.setCancellable(() -> application.unregisterComponentCallbacks(callbacks));
        });
    }
}
