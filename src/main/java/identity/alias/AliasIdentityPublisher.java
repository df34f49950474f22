/*
 * Sends stored aliases, plus aliases from providers, to the identify API and keeps the current
 * user id in step with the reply. Both public methods read the alias store and build a request
 * through identifyUser. identifyUser turns the reply into an Either: Right holds the returned user
 * id and Left holds a mapped error. On Right the user id is written back to the session storage,
 * so the next request carries it. publishAliases keeps reacting to store changes, while
 * fetchAliases answers once. Request entries list stored records first and providers second; a
 * provider is skipped when its tag is already stored or it gives no identity.
 */
package identity.alias;

import com.permutive.android.common.model.RequestError;
import com.permutive.android.identify.api.IdentifyApi;
import com.permutive.android.identify.api.model.AliasIdentity;
import com.permutive.android.identify.api.model.IdentifyBody;
import com.permutive.android.identify.api.model.IdentifyResponse;
import com.permutive.android.identity.AliasProvider;
import com.squareup.moshi.JsonAdapter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import dao.ProfileDbStore;

import entities.AliasRecord;

import logging.Logger;

import kotlin.NoWhenBranchMatchedException;

import network.NetworkErrorHandler;

import kotlin.collections.CollectionsKt;

import app.storage.ErrorMappingKt;
import app.storage.ObservableExtensionsKt;
import app.storage.ResponseLogKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import arrow.core.Either;
import arrow.core.EitherKt;

public final class AliasIdentityPublisher {

    private final IdentifyApi api;
    private final List<AliasProvider> aliasProviders;
    /**
     * Read for every request and overwritten with the user id that a successful reply returns.
     */
    private final SessionDataProvider userIdStorage;
    private final JsonAdapter<RequestError> errorAdapter;
    private final ProfileDbStore dao;
    private final NetworkErrorHandler networkErrorHandler;
    private final Logger logger;

    public AliasIdentityPublisher(IdentifyApi api, List<? extends AliasProvider> aliasProviders, SessionDataProvider userIdStorage, JsonAdapter<RequestError> errorAdapter, ProfileDbStore dao, NetworkErrorHandler networkErrorHandler, Logger logger) {
        Intrinsics.checkNotNullParameter(api, "api");
        Intrinsics.checkNotNullParameter(aliasProviders, "aliasProviders");
        Intrinsics.checkNotNullParameter(userIdStorage, "userIdStorage");
        Intrinsics.checkNotNullParameter(errorAdapter, "errorAdapter");
        Intrinsics.checkNotNullParameter(dao, "dao");
        Intrinsics.checkNotNullParameter(networkErrorHandler, "networkErrorHandler");
        Intrinsics.checkNotNullParameter(logger, "logger");
        this.api = api;
        this.aliasProviders = (List<AliasProvider>) aliasProviders;
        this.userIdStorage = userIdStorage;
        this.errorAdapter = errorAdapter;
        this.dao = dao;
        this.networkErrorHandler = networkErrorHandler;
        this.logger = logger;
    }

    /**
     * Returns a Completable that publishes each later, distinct, non-empty alias list the store
     * emits; initial only serves as the baseline to compare against. Example: initial [a] and
     * store emissions [a], [a,b], [a,b] give one request, for [a,b].
     */
    public final io.reactivex.Completable publishAliases(List<AliasRecord> initial) {
        Intrinsics.checkNotNullParameter(initial, "initial");
        // Skips the initial emission and only passes on non-empty alias lists.
        io.reactivex.Flowable<List<AliasRecord>> aliasesToPublish = dao.aliases().startWith(initial).distinctUntilChanged().skip(1L).filter(it -> {
            Intrinsics.checkNotNullParameter(it, "it");
            return !it.isEmpty();
        });
        Intrinsics.checkNotNullExpressionValue(aliasesToPublish, "dao.aliases()\n          \u2026ilter { it.isNotEmpty() }");
        io.reactivex.Completable published = ObservableExtensionsKt.logSingleList(aliasesToPublish, logger, "Attempting to publish aliases").toObservable().flatMapSingle(aliases -> {
            Intrinsics.checkNotNullParameter(aliases, "aliases");
            // Each list gets its own request with the user id read at that moment; request
            // failures arrive as Left values rather than errors, and ignoreElements drops every
            // Either.
            return identifyUser(userIdStorage.getUserId(), aliases).compose(networkErrorHandler.applyDefaultObservableErrorHandling());
        }).ignoreElements();
        Intrinsics.checkNotNullExpressionValue(published, "dao.aliases()\n          \u2026        .ignoreElements()");
        return published;
    }

    /**
     * Looks up the stored aliases once and identifies them. An empty store gives no network call
     * and returns CollectionsKt.emptyList() directly.
     */
    public final Single<List<AliasRecord>> fetchAliases() {
        // Any error from the store or the lookup is replaced by CollectionsKt.emptyList(), the same value as for an
        // empty store. The caller never sees a failed single.
        Single result = dao.aliases().flatMapSingle(aliases -> {
            Intrinsics.checkNotNullParameter(aliases, "aliases");
            return aliases.isEmpty() ? Single.just(CollectionsKt.emptyList()) : identifyUser(userIdStorage.getUserId(), aliases).map(it -> {
                Intrinsics.checkNotNullParameter(it, "it");
                final class AliasesOnSuccess extends Lambda<List<? extends AliasRecord>> implements Function1<String, List<? extends AliasRecord>> {
                    AliasesOnSuccess() {
                        super(1);
                    }

                    @Override
                    public final List<AliasRecord> invoke(String userId) {
                        Intrinsics.checkNotNullParameter(userId, "it");
                        // The returned user id is ignored; the result is the list of records that
                        // were sent.
                        return aliases;
                    }
                }
                // A success outcome is mapped to the sent aliases. Any other outcome falls back to
                // EmptyAliasesSupplier. The Either is passed raw, as Java does not see the variance
                // that Kotlin declares on its Kind supertype.
                return EitherKt.getOrElse((Either) it.map(new AliasesOnSuccess()), EmptyAliasesSupplier.INSTANCE);
            });
        }).first(CollectionsKt.emptyList()).onErrorReturn(it -> {
            Intrinsics.checkNotNullParameter(it, "it");
            return CollectionsKt.emptyList();
        });
        Intrinsics.checkNotNullExpressionValue(result, "dao.aliases()\n          \u2026rorReturn { emptyList() }");
        return result;
    }

    /**
     * Builds the request from userId and the aliases, logs the outcome and yields a Single that
     * succeeds with an Either instead of failing; on Right the side effects store the returned id
     * and log it.
     */
    private final Single<Either<Throwable, String>> identifyUser(final String userId, final List<AliasRecord> aliases) {
        final class CannotIdentifyMessage extends Lambda<String> implements Function0<String> {
            CannotIdentifyMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "Cannot identify aliases (userId: " + userId + ", aliases: " + aliases;
            }
        }
        // The request body carries the given user id and the stored plus provider aliases with
        // their priority numbers.
        Single<IdentifyResponse> identifySingle = this.api.identify(new IdentifyBody(userId, toAliasIdentities(aliases))).compose(networkErrorHandler.applyCompletableErrorHandling(false, new CannotIdentifyMessage()));
        Intrinsics.checkNotNullExpressionValue(identifySingle, "userId: String,\n        \u2026Id, aliases: $aliases\" })");
        final class IdentifiedUserMessage extends Lambda<String> implements Function1<IdentifyResponse, String> {
            IdentifiedUserMessage() {
                super(1);
            }

            @Override
            public final String invoke(IdentifyResponse response) {
                // Names only the stored records' tags, joined by commas with no limit (-1), so
                // provider aliases do not appear in this message.
                return "Identified user with aliases: " + CollectionsKt.joinToString(aliases, ", ", "", "", -1, "...", AliasTagSelector.INSTANCE);
            }
        }
        Single identified = ResponseLogKt.logOnSuccess(ResponseLogKt.logErrors(identifySingle, this.logger, "setting identity"), this.logger, new IdentifiedUserMessage()).map(it -> {
            Intrinsics.checkNotNullParameter(it, "it");
            // Right carries the user id taken from the reply.
            return Either.Companion.right(it.getUserId());
        }).onErrorReturn(it -> {
            Intrinsics.checkNotNullParameter(it, "it");
            // Any error before this point, the request's included, becomes a Left holding the
            // mapped error, so the returned Single does not fail on a request error.
            return Either.Companion.left(ErrorMappingKt.toPermutiveError(it, errorAdapter));
        }).doOnSuccess(outcome -> {
            // This first step stores the id before the second step logs the outcome, and both run
            // before a subscriber receives the value, so the new id is already saved when it
            // arrives.
            if (outcome instanceof Either.Right) {
                final String alias = (String) ((Either.Right) outcome).getB();
                final class IdentifiedAliasMessage extends Lambda<String> implements Function0<String> {
                    IdentifiedAliasMessage() {
                        super(0);
                    }

                    @Override
                    public final String invoke() {
                        return "Identified alias: " + alias;
                    }
                }
                Logger.DefaultImpls.debug$default(logger, null, new IdentifiedAliasMessage(), 1, null);
                // Later requests from either public method send this returned id.
                userIdStorage.setUserId(alias);
            } else if (outcome instanceof Either.Left) {
                // A failure keeps the stored user id; the next step logs it.
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }).doOnSuccess(outcome -> {
            if (outcome instanceof Either.Right) {
                final String alias = (String) ((Either.Right) outcome).getB();
                final class AliasPublishedMessage extends Lambda<String> implements Function0<String> {
                    AliasPublishedMessage() {
                        super(0);
                    }

                    @Override
                    public final String invoke() {
                        return "Alias published: " + alias;
                    }
                }
                Logger.DefaultImpls.debug$default(logger, null, new AliasPublishedMessage(), 1, null);
            } else if (outcome instanceof Either.Left) {
                // A Left is logged with its error and the fixed text from PublishErrorMessage.
                Throwable error = (Throwable) ((Either.Left) outcome).getA();
                logger.error(error, PublishErrorMessage.INSTANCE);
            } else {
                throw new NoWhenBranchMatchedException();
            }
        });
        Intrinsics.checkNotNullExpressionValue(identified, "userId: String,\n        \u2026          )\n            }");
        return identified;
    }

    /**
     * Converts records one to one into tag and identity entries, keeping their order.
     */
    private final List<AliasEntry> toEntries(List<AliasRecord> records) {
        Collection entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(records, 10));
        for (AliasRecord item : records) {
            entries.add(new AliasEntry(item.getTag(), item.getIdentity()));
        }
        return (List) entries;
    }

    /**
     * Numbers the entries from 0 upward in list order. Example: two stored records and one
     * provider entry give priorities 0, 1 and 2, with the provider entry last.
     */
    private final List<AliasIdentity> toAliasIdentities(List<AliasRecord> records) {
        // Stored aliases first, followed by the entries from the providers; the position becomes the priority.
        Iterable allEntries = CollectionsKt.plus(toEntries(records), providerEntries(records));
        Collection identities = new ArrayList(CollectionsKt.collectionSizeOrDefault(allEntries, 10));
        Iterator iterator = allEntries.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            int i = index++;
            // The index turns negative only after an int overflow, which throws instead of sending
            // a wrong priority.
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            AliasEntry entry = (AliasEntry) iterator.next();
            AliasIdentity identity = new AliasIdentity(entry.getIdentity(), entry.getTag(), i);
            identities.add(identity);
        }
        return (List) identities;
    }

    /**
     * Keeps providers whose tag matches no stored record, in provider order, and turns each into
     * an entry; providers without an identity are dropped. Example: stored tags [email] and
     * provider tags [email, appId], with appId holding an identity, give one entry, for appId.
     */
    private final List<AliasEntry> providerEntries(final List<AliasRecord> records) {
        final class TagAmongRecords extends Lambda<Boolean> implements Function1<AliasProvider, Boolean> {
            TagAmongRecords() {
                super(1);
            }

            @Override
            public final Boolean invoke(AliasProvider provider) {
                Intrinsics.checkNotNullParameter(provider, "provider");
                boolean matched = false;
                if (!(records instanceof Collection) || !records.isEmpty()) {
                    Iterator<AliasRecord> iterator = records.iterator();
                    // Returns true at the first record carrying the provider's tag, and false when
                    // none matches or the list is empty.
                    do {
                        if (!iterator.hasNext()) {
                            return matched;
                        }
                    } while (!Intrinsics.areEqual(iterator.next().getTag(), provider.getTag()));
                    matched = true;
                }
                return matched;
            }
        }
        return SequencesKt.toList(SequencesKt.mapNotNull(SequencesKt.filterNot(CollectionsKt.asSequence(this.aliasProviders), new TagAmongRecords()), ProviderToEntry.INSTANCE));
    }

    /**
     * Non-null tag and identity pair, the common form of stored and provider aliases before
     * priorities are added.
     */
    static final class AliasEntry {

        private final String tag;
        private final String identity;

        public AliasEntry(String tag, String identity) {
            Intrinsics.checkNotNullParameter(tag, "tag");
            Intrinsics.checkNotNullParameter(identity, "identity");
            this.tag = tag;
            this.identity = identity;
        }

        public final String getIdentity() {
            return identity;
        }

        public final String getTag() {
            return tag;
        }

        /**
         * Entries are equal when both tag and identity are equal, which matches hashCode below.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof AliasEntry)) {
                return false;
            }
            AliasEntry aliasEntry = (AliasEntry)obj;
            if (!Intrinsics.areEqual(tag, aliasEntry.tag)) {
                return false;
            }
            if (!Intrinsics.areEqual(identity, aliasEntry.identity)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int result = tag.hashCode();
            result = 31 * result + identity.hashCode();
            return result;
        }

        public String toString() {
            return "AliasEntry(tag=" + tag + ", identity=" + identity + ")";
        }
    }

}
