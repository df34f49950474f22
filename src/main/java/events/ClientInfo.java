/*
 * Tracks the session id that events and fetches are tied to. The constructor restores or creates
 * the id and seeds a replaying subject. sessionUpdates calls refresh on a timer derived from the
 * configuration. refresh either moves the stored time forward or pushes a new id into the subject.
 * refresh and newSession share the two preferences, and refresh is synchronized so that reading
 * the time and writing it happen as one step.
 */
package events;

import app.events.SessionIdProvider;
import app.events.UserIdAndSessionId;
import app.storage.Preference;

import com.permutive.android.config.api.model.SdkConfiguration;

import config.ConfigProvider;

import identity.alias.SessionDataProvider;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import logging.Logger;

/**
 * The session of the current user. The session id is kept in its preference together with the
 * time it was last seen; while sessionUpdates runs it refreshes that time, and an id last seen
 * longer ago than the configured session timeout is replaced by a new one from uuid.
 * observeSessionIds pairs it with the user id and replays the current pair.
 */
public final class ClientInfo implements SessionIdProvider {
    private final Preference<String> sessionIdPreference;
    private final Preference<Long> sessionTimePreference;
    private final SessionDataProvider sessionDataProvider;
    private final ConfigProvider configProvider;
    private final Logger logger;
    private final Function0<String> uuid;
    private final Function0<Long> clock;
    private final BehaviorSubject<String> sessionIds;

    public ClientInfo(Preference<String> sessionIdPreference, Preference<Long> sessionTimePreference, SessionDataProvider sessionDataProvider, ConfigProvider configProvider, Logger logger, Function0<String> uuid, Function0<Long> clock) {
        this.sessionIdPreference = sessionIdPreference;
        this.sessionTimePreference = sessionTimePreference;
        this.sessionDataProvider = sessionDataProvider;
        this.configProvider = configProvider;
        this.logger = logger;
        this.uuid = uuid;
        this.clock = clock;
        // The stored session goes on until the first check of its time, when sessionUpdates runs.
        String sessionId = sessionIdPreference.get();
        // With no stored id, a session starts at once, so the subject always has a value to
        // replay.
        if (sessionId == null) {
            sessionId = newSession();
        }
        this.sessionIds = BehaviorSubject.createDefault(sessionId);
    }

    @Override
    public Observable<UserIdAndSessionId> observeSessionIds() {
        // combineLatest first emits when both the user id and the session id have a value. After
        // that it emits whenever either one changes, and distinctUntilChanged drops a pair equal
        // to the one before.
        return Observable.combineLatest(sessionDataProvider.observeIdentity(), sessionIds, UserIdAndSessionId::new)
                .distinctUntilChanged();
    }

    /**
     * Checks the session at once and then every half session timeout, so a running SDK keeps its
     * session; a changed timeout restarts the checks.
     */
    public Completable sessionUpdates() {
        // switchMap drops the running interval when the timeout changes, so only one timer ever
        // calls refresh.
        return configProvider.getConfiguration()
                .map(SdkConfiguration::getSessionTimeoutSeconds)
                .distinctUntilChanged()
                .switchMap(timeoutSeconds ->
                        Observable.interval(0L, Math.max(1L, timeoutSeconds / 2), TimeUnit.SECONDS)
                                .doOnNext(tick -> refresh(timeoutSeconds * 1000L)))
                .ignoreElements();
    }

    private synchronized void refresh(long timeoutMillis) {
        Long lastSeen = sessionTimePreference.get();
        // A missing time counts as expired. For example, with a timeout of 1,800,000 ms and a
        // last-seen time of 1,000,000, a check at 2,900,000 finds 1,900,000 ms elapsed and starts
        // a new session. A check at exactly 2,800,000 keeps the session, since the test is strict.
        if (lastSeen == null || clock.invoke() - lastSeen > timeoutMillis) {
            sessionIds.onNext(newSession());
        } else {
            // Only the stored time moves. The id and the subject stay as they are, so subscribers
            // see nothing.
            sessionTimePreference.set(clock.invoke());
        }
    }

    /**
     * Writes the id and its time together, so the next refresh measures from the start of this
     * session. It does not emit, so the callers pass the returned id on themselves.
     */
    private String newSession() {
        String sessionId = uuid.invoke();
        sessionIdPreference.set(sessionId);
        sessionTimePreference.set(clock.invoke());
        logger.debug(() -> "New session " + sessionId);
        return sessionId;
    }
}
