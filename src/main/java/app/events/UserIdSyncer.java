package app.events;

import app.storage.ObservableExtensionsKt;

import database.EventDao;

import hh.k_2;

import identity.alias.IdentityStreamSource;

import kotlin.Pair;

/**
 * Copies the current user id from the identity stream onto the stored events.
 */
public final class UserIdSyncer {
    private final IdentityStreamSource userIdStorage;
    private final EventDao eventDao;

    public UserIdSyncer(IdentityStreamSource userIdStorage, EventDao eventDao) {
        k_2.f(userIdStorage, "userIdStorage");
        k_2.f(eventDao, "eventDao");
        this.userIdStorage = userIdStorage;
        this.eventDao = eventDao;
    }

    /**
     * Writes each emitted user id to the DAO. ignoreElements drops the values, so the result only
     * signals completion or error.
     */
    public final io.reactivex.Completable syncUserId() {

        UserIdSyncer syncer = this;
        io.reactivex.Completable completable = userIdStorage.observeIdentity()
                .doOnNext(userId -> saveUserId(syncer, (String) userId))
                .subscribeOn(qg.a_2.c())
                .ignoreElements();
        k_2.e(completable, "userIdStorage.userIdObse\u2026        .ignoreElements()");

        return completable;
    }

    private static final String extractUserId(Pair it) {
        k_2.f(it, "it");
        return (String) it.getFirst();
    }

    private static final void saveUserId(UserIdSyncer syncer, String userId) {
        k_2.f(syncer, "this$0");

        EventDao eventDao = syncer.eventDao;
        k_2.e(userId, "it");

        eventDao.updateUserId(userId);
    }
}
