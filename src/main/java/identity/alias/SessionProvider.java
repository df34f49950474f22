/*
 * Owns the user id. The constructor restores or creates it and seeds a replaying subject.
 * setUserId writes the preference before it emits, so a subscriber that reacts to the new id finds
 * it already stored. getUserId reads the subject rather than the preference.
 */
package identity.alias;

import app.storage.Preference;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import kotlin.jvm.functions.Function0;

import logging.Logger;

/**
 * Keeps the user id in its preference. A new id is made with uuid when none is stored, so there
 * is always a current user id; observeIdentity replays it and every later change.
 */
public final class SessionProvider implements SessionDataProvider {
    private final Preference<String> userIdPreference;
    private final Logger logger;
    private final BehaviorSubject<String> userIds;

    public SessionProvider(Preference<String> userIdPreference, Logger logger, Function0<String> uuid) {
        this.userIdPreference = userIdPreference;
        this.logger = logger;
        String userId = userIdPreference.get();
        if (userId == null) {
            userId = uuid.invoke();
            userIdPreference.set(userId);
        }
        this.userIds = BehaviorSubject.createDefault(userId);
    }

    @Override
    public synchronized String getUserId() {
        // Reads the subject's latest value, which the constructor made non-null.
        return userIds.getValue();
    }

    /**
     * Stores and emits the id; setting the current id again changes nothing.
     */
    @Override
    public synchronized void setUserId(String userId) {
        // A null userId throws NullPointerException here, before anything is stored or emitted.
        if (userId.equals(userIds.getValue())) {
            return;
        }
        userIdPreference.set(userId);
        logger.info(() -> "User id changed to " + userId);
        userIds.onNext(userId);
    }

    @Override
    public Observable<String> observeIdentity() {
        // hide stops subscribers from casting the stream back to the subject and emitting ids of
        // their own.
        return userIds.hide();
    }
}
