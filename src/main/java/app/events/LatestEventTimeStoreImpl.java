/*
 * Keeps a single pair of user id and time in one preference, so only one user's time is held at
 * any moment. A read wraps the stored pair in an Option and keeps it only when its user id
 * matches. It then returns that pair's time, or null.
 */
package app.events;

import app.storage.Preference;


import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Date;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import arrow.core.OptionKt;

public final class LatestEventTimeStoreImpl implements LatestEventTimeStore {

    private final Preference<Pair<String, Date>> repository;

    public LatestEventTimeStoreImpl(Preference<Pair<String, Date>> latestFetchedEventTimeRepository) {
        Intrinsics.checkNotNullParameter(latestFetchedEventTimeRepository, "latestFetchedEventTimeRepository");
        this.repository = latestFetchedEventTimeRepository;
    }

    public Date getLatestFetchedTime(String userId) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        // only the stored time of the same user counts
        return (Date) OptionKt.toOption(repository.get()).filter(new UserIdMatcher(userId)).map(EventTimeExtractor.INSTANCE).orNull();
    }

    public void setLatestFetchedTime(String userId, Date latestFetchedTime) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Pair pair;
        // Passing null clears the stored pair entirely, whichever user it belonged to.
        if (latestFetchedTime == null) {
            pair = null;
        } else {
            pair = new Pair(userId, latestFetchedTime);
        }
        // Writing for a new user replaces the previous user's entry. A later read for the old user
        // then returns null.
        repository.set(pair);
    }

    /**
     * Predicate that compares the stored pair's first element with the requested user id using
     * null-aware equality.
     */
    static final class UserIdMatcher extends Lambda implements Function1 {
        final String userId;

        UserIdMatcher(String userId) {
            super(1);
            this.userId = userId;
        }

        public final Boolean invoke(Pair it) {
            Intrinsics.checkNotNullParameter(it, "it");
            return Intrinsics.areEqual(it.getFirst(), userId);
        }

        @Override
        public Object invoke(Object o) {
            return invoke((Pair) o);
        }
    }

    /**
     * Stateless, so one shared instance serves every read.
     */
    static final class EventTimeExtractor extends Lambda implements Function1 {
        public static final EventTimeExtractor INSTANCE = new EventTimeExtractor();

        EventTimeExtractor() {
            super(1);
        }

        public final Date invoke(Pair it) {
            Intrinsics.checkNotNullParameter(it, "it");
            return (Date) it.getSecond();
        }

        @Override
        public Object invoke(Object o) {
            return invoke((Pair) o);
        }
    }
}
