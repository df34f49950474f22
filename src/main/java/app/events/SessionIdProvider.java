/*
 * Streams user and session id pairs that EventPipeline attaches to each event batch.
 */
package app.events;

import io.reactivex.Observable;

public interface SessionIdProvider {
    Observable<UserIdAndSessionId> observeSessionIds();
}
