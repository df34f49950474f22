/*
 * Turns alias changes into writes on the alias table through aliasDao. associateIdentity unwraps
 * the optional identity on the caller's thread. It then runs a delete or an insert-or-replace in a
 * Completable that it does not hand back, so the result is only logged or reported.
 */
package identity.alias;

import errorreport.AppInfoProvider;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import logging.Logger;

import dao.ProfileDbStore;

import entities.AliasRecord;
import arrow.core.Option;


/**
 * Keeps the user's aliases in the alias table: an identity is stored under its tag, replacing the
 * one stored before, and an empty identity removes the tag. The writes run on the io scheduler,
 * off the caller's thread; a failed write is reported.
 */
public final class IdentityProvider implements AliasStorage {
    private final ProfileDbStore aliasDao;
    private final AppInfoProvider errorReporter;
    private final Logger logger;

    public IdentityProvider(ProfileDbStore aliasDao, AppInfoProvider errorReporter, Logger logger) {
        this.aliasDao = aliasDao;
        this.errorReporter = errorReporter;
        this.logger = logger;
    }

    /**
     * The metadata is not stored: the alias table keeps only tag and identity.
     */
    @Override
    public void associateIdentity(Option<String> identity, String tag, Map<String, ?> metadata) {
        // orNull turns an empty Option into null, and null selects the delete branch below.
        String value = identity.orNull();
        // The Disposable from subscribe is not kept, so the caller can neither wait for the write
        // nor cancel it. The debug or report callback runs after the write, off the caller's
        // thread.
        Completable.fromAction(() -> {
                    if (value == null) {
                        aliasDao.deleteByTag(tag);
                    } else {
                        aliasDao.insertOrReplace(new AliasRecord(tag, value));
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> logger.debug(() -> value == null ? "Alias removed: " + tag : "Alias stored: " + tag),
                        error -> errorReporter.report("Cannot store alias " + tag, error));
    }
}
