/*
 * Watches the alias table while the engine runs and logs only the list of tags. publish maps each
 * emitted list of records to its tags. A read failure goes to the reporter, and then publish
 * completes.
 */
package identify;

import com.permutive.android.common.model.RequestError;
import com.permutive.android.identify.api.IdentifyApi;
import com.squareup.moshi.JsonAdapter;

import errorreport.AppInfoProvider;

import identity.alias.QueryStateSync;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import dao.ProfileDbStore;

import entities.AliasRecord;

/**
 * Follows the stored aliases while the engine runs and logs each change of their tags. Publishing
 * them to identify is AliasIdentityPublisher's job, which holds the user id; this worker never
 * fails the engine's loop: an error is reported and ends it.
 */
public final class AliasSyncer implements QueryStateSync {
    private final ProfileDbStore aliasDao;
    private final AppInfoProvider errorReporter;
    private final Logger logger;

    public AliasSyncer(IdentifyApi api, JsonAdapter<RequestError> errorAdapter, ProfileDbStore aliasDao, AppInfoProvider errorReporter, Logger logger) {
        this.aliasDao = aliasDao;
        this.errorReporter = errorReporter;
        this.logger = logger;
    }

    @Override
    public Completable publish() {
        // distinctUntilChanged compares the tag lists with List.equals. A rewrite that leaves the
        // same tags in the same order is therefore not logged again, but a new order is.
        return aliasDao.aliases()
                .map(AliasSyncer::tags)
                .distinctUntilChanged()
                .doOnNext(tags -> logger.debug(() -> "Stored aliases: " + tags))
                .ignoreElements()
                .doOnError(error -> errorReporter.report("Cannot read the stored aliases", error))
                .onErrorComplete();
    }

    /**
     * Keeps the order of the stored list. An empty table gives an empty list, which is logged like
     * any other change.
     */
    private static List<String> tags(List<AliasRecord> aliases) {
        List<String> tags = new ArrayList<>();
        for (AliasRecord alias : aliases) {
            tags.add(alias.getTag());
        }
        return tags;
    }
}
