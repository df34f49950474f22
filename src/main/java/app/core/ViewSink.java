/*
 * Contract for adding and removing closable tracking sessions, the view counterpart of EventSink.
 */
package app.core;

import app.events.ClosableTrackingSession;

public interface ViewSink {
    void addView(final ClosableTrackingSession trackedView);

    void removeView(final ClosableTrackingSession trackedView);
}
