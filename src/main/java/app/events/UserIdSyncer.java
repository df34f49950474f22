/*
 * Keeps stored events tagged with the current identity by writing each user id from the identity
 * stream into the event database.
 */
package app.events;

import app.storage.ObservableExtensionsKt;

import database.EventDao;

import kotlin.jvm.internal.Intrinsics;

import identity.alias.IdentityStreamSource;

import kotlin.Pair;
import io.reactivex.schedulers.Schedulers;

public final class UserIdSyncer {
    private final IdentityStreamSource userIdStorage;
    private final EventDao eventDao;

    public UserIdSyncer(IdentityStreamSource userIdStorage, EventDao eventDao) {
        Intrinsics.checkNotNullParameter(userIdStorage, "userIdStorage");
        Intrinsics.checkNotNullParameter(eventDao, "eventDao");
        this.userIdStorage = userIdStorage;
        this.eventDao = eventDao;
    }

    public final io.reactivex.Completable syncUserId() {

        // doOnNext writes each id as it arrives. ignoreElements then discards the ids, so the
        // Completable signals only the completion or error of the identity stream.
        io.reactivex.Completable completable = userIdStorage.observeIdentity()
                .doOnNext(userId -> saveUserId(this, userId))
                .subscribeOn(Schedulers.io())
                .ignoreElements();
        Intrinsics.checkNotNullExpressionValue(completable, "userIdStorage.userIdObse\u2026        .ignoreElements()");

        return completable;
    }

    private static final String extractUserId(Pair it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return (String) it.getFirst();
    }

    private static final void saveUserId(UserIdSyncer syncer, String userId) {
        Intrinsics.checkNotNullParameter(syncer, "this$0");

        Intrinsics.checkNotNullExpressionValue(userId, "it");

        syncer.eventDao.updateUserId(userId);
    }
}
